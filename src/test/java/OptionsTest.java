import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    /** Opens the options screen from wherever the game is and selects the given line. */
    private static SharkGameScreen openOption(int line) {
        if (Emulator.current() instanceof GameScreen) {
            GameScreen game = Emulator.game();
            if (!(Boolean) Emulator.get(game, "paused")) {
                Emulator.press(Emulator.RIGHT_SOFT);
                Emulator.waitFor("the pause", () -> (Boolean) Emulator.get(game, "paused"));
            }
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor("the menu", () -> Emulator.current() instanceof SharkGameScreen);
        }
        SharkGameScreen menu = Emulator.menu();
        if (Emulator.screen() == 0) {
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor("the main menu", () -> Emulator.screen() == 1);
        }
        if (Emulator.screen() == 1) {
            Emulator.press(Emulator.key(Canvas.DOWN));
            Emulator.waitFor("OPTIONS", () -> Emulator.getInt(menu, "menuSelection") == 1);
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor("the options", () -> Emulator.screen() == 2);
        }
        while (Emulator.getInt(menu, "optionSelection") != line) {
            int selection = Emulator.getInt(menu, "optionSelection");
            Emulator.press(Emulator.key(Canvas.DOWN));
            Emulator.waitFor("the selection to move", () -> Emulator.getInt(menu, "optionSelection") != selection);
        }
        return menu;
    }

    private static void resume(GameScreen game) {
        if ((Boolean) Emulator.get(game, "paused")) {
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitFor("the game to go on", () -> !(Boolean) Emulator.get(game, "paused"));
        }
    }

    private static boolean toggle(SharkGameScreen menu, String option) {
        boolean before = (Boolean) Emulator.get(menu, option);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(option, () -> (Boolean) Emulator.get(menu, option) != before);
        return !before;
    }

    @Test
    public void soundFxSwitchesTheSoundAndPlaysTheBombSound() throws Exception {
        SharkGameScreen menu = openOption(0);
        assertTrue(toggle(menu, "soundFxOn"));
        assertTrue((Boolean) Emulator.get(Sound.class, "enabled"));
        SoundClip bombSound = ((SoundClip[]) Emulator.get(Sound.class, "clips"))[3];
        Emulator.waitFor("the bomb sound", () -> Emulator.get(Sound.class, "current") == bombSound);
        assertNotNull(Emulator.get(bombSound, "player"));
        assertFalse(toggle(menu, "soundFxOn"));
        Emulator.waitFor("the sound to stop", () -> Emulator.get(bombSound, "player") == null);
        assertFalse((Boolean) Emulator.get(Sound.class, "enabled"));
    }

    @Test
    public void vibrationSwitches() {
        SharkGameScreen menu = openOption(1);
        assertTrue(toggle(menu, "vibrationOn"));
        assertFalse(toggle(menu, "vibrationOn"));
    }

    @Test
    public void autoFireShootsWithoutTheKey() {
        SharkGameScreen menu = openOption(2);
        assertTrue(toggle(menu, "autoFireOn"));
        GameScreen game = Emulator.play();
        assertTrue(game.fireHeld);
        resume(game);
        Sprite shot = ((Stage) Emulator.get(game, "sprites")).shots[0];
        Emulator.waitFor("a shot", shot::isVisible);
        assertFalse(toggle(openOption(2), "autoFireOn"));
    }

    @Test
    public void resetGameAsksFirstAndThenStartsAfresh() {
        GameScreen game = Emulator.play();
        resume(game);
        Emulator.waitFor("progress", () -> Emulator.getInt(game, "distance") > 20);
        SharkGameScreen menu = openOption(3);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("ARE YOU SURE?", () -> (Boolean) Emulator.get(menu, "confirmingReset"));
        assertFalse((Boolean) Emulator.get(menu, "resetChoiceYes"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the question to close", () -> !(Boolean) Emulator.get(menu, "confirmingReset"));
        assertEquals(2, Emulator.screen());

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("ARE YOU SURE?", () -> (Boolean) Emulator.get(menu, "confirmingReset"));
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.waitFor("YES", () -> (Boolean) Emulator.get(menu, "resetChoiceYes"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("GAME STATE DELETED!", () -> (Boolean) Emulator.get(menu, "resetDone"));
        assertTrue(Emulator.midlet().needsInit);

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 1);
        Emulator.play();
        assertTrue((Boolean) Emulator.get(game, "introActive"));
        assertFalse((Boolean) Emulator.get(game, "paused"));
        assertTrue(Emulator.getInt(game, "distance") < 20);
    }
}
