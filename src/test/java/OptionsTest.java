/*
 * Tests the four options lines on an emulator started once for the class. Sound effects, vibration
 * and auto-fire each switch on and back off, and reset game asks for confirmation before clearing
 * progress. Each test opens the options through Emulator.openOption from wherever the previous
 * test left the game. Each test also switches off any option it turned on, so later tests find
 * them off.
 */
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

    private static void resume(GameScreen game) {
        // play can return a game still paused from an earlier visit to the menu, and the right
        // soft key resumes it.
        if ((Boolean) Emulator.get(game, "paused")) {
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitFor("the game to go on", () -> !(Boolean) Emulator.get(game, "paused"));
        }
    }

    @Test
    public void soundFxSwitchesTheSoundAndPlaysTheBombSound() throws Exception {
        SharkGameScreen menu = Emulator.openOption(0);
        assertTrue(Emulator.toggle(menu, "soundFxOn"));
        assertTrue((Boolean) Emulator.get(Sound.class, "enabled"));
        // Clip 3 is taken as the bomb sound, which turning sound on is expected to play.
        SoundClip bombSound = ((SoundClip[]) Emulator.get(Sound.class, "clips"))[3];
        Emulator.waitFor("the bomb sound", () -> Emulator.get(Sound.class, "current") == bombSound);
        assertNotNull(Emulator.get(bombSound, "player"));
        assertFalse(Emulator.toggle(menu, "soundFxOn"));
        // Turning sound off releases the clip's player, leaving the field null.
        Emulator.waitFor("the sound to stop", () -> Emulator.get(bombSound, "player") == null);
        assertFalse((Boolean) Emulator.get(Sound.class, "enabled"));
    }

    @Test
    public void vibrationSwitches() {
        SharkGameScreen menu = Emulator.openOption(1);
        assertTrue(Emulator.toggle(menu, "vibrationOn"));
        assertFalse(Emulator.toggle(menu, "vibrationOn"));
    }

    @Test
    public void autoFireShootsWithoutTheKey() {
        SharkGameScreen menu = Emulator.openOption(2);
        assertTrue(Emulator.toggle(menu, "autoFireOn"));
        GameScreen game = Emulator.play();
        assertTrue(game.autoFireOn);
        resume(game);
        // With auto-fire on, the first shot appears without the fire key being pressed.
        Sprite shot = ((Stage) Emulator.get(game, "sprites")).shots[0];
        Emulator.waitFor("a shot", shot::isVisible);
        assertFalse(Emulator.toggle(Emulator.openOption(2), "autoFireOn"));
    }

    @Test
    public void resetGameAsksFirstAndThenStartsAfresh() {
        GameScreen game = Emulator.play();
        resume(game);
        // Progress past 20 gives the reset something to undo, and the final check expects distance
        // back under 20.
        Emulator.waitFor("progress", () -> Emulator.getInt(game, "distance") > 20);
        SharkGameScreen menu = Emulator.openOption(3);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("ARE YOU SURE?", () -> (Boolean) Emulator.get(menu, "confirmingReset"));
        // The question opens with NO selected, so the right soft key closes it and stays on
        // options (screen 2).
        assertFalse((Boolean) Emulator.get(menu, "resetChoiceYes"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the question to close", () -> !(Boolean) Emulator.get(menu, "confirmingReset"));
        assertEquals(2, Emulator.screen());

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("ARE YOU SURE?", () -> (Boolean) Emulator.get(menu, "confirmingReset"));
        // DOWN moves the choice to YES, and the left soft key then confirms it.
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
