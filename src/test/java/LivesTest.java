/*
 * Strikes the player three times with an enemy aimed at it and checks that lives fall to 2, 1 and
 * then 0, and that each restart resumes at a checkpoint. It also checks that game over drops early
 * keys and then returns to the menu, where PLAY starts a fresh game with score 0 and 3 lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LivesTest {
    private static boolean playing(GameScreen game) {
        // Play has resumed once the player sprite is shown again and the restart flag levelEnded
        // is off.
        return ((Stage) Emulator.get(game, "sprites")).player.isVisible() && !(Boolean) Emulator.get(game, "levelEnded");
    }

    @Test
    public void aHitCostsALifeAndTheLastOneEndsTheGame() {
        Emulator.start();
        GameScreen game = Emulator.playPastIntro();

        Emulator.strike(game);
        Emulator.waitFor("the hit", () -> Emulator.getInt(game, "lives") == 2);
        Emulator.waitFor("the restart", () -> (Boolean) Emulator.get(game, "levelEnded"));
        Emulator.waitFor("play", () -> playing(game));
        int stage = Emulator.getInt(game, "stage");
        int distance = Emulator.getInt(game, "distance");
        assertEquals(1, stage);
        // Checkpoints sit at multiples of 512; at stage 1, play resumes at 512 and may have run on
        // to 531 before this read.
        assertTrue(distance + " from the checkpoint", distance >= 512 * stage && distance < 512 * stage + 20);
        assertEquals(2, Emulator.getInt(game, "lives"));

        Emulator.strike(game);
        Emulator.waitFor("the hit", () -> Emulator.getInt(game, "lives") == 1);
        Emulator.waitFor("the restart", () -> (Boolean) Emulator.get(game, "levelEnded"));
        Emulator.waitFor("play", () -> playing(game));
        Emulator.strike(game);
        Emulator.waitFor("game over", () -> (Boolean) Emulator.get(game, "gameOver"));
        assertEquals(0, Emulator.getInt(game, "lives"));

        // A key within the first 220 frames of the box is dropped.
        Emulator.press(Emulator.key(Canvas.FIRE));
        // A gameOverTimer above 230 is past the 220 frames of dropped keys, so the second FIRE is
        // taken.
        Emulator.waitFor("the wait", () -> Emulator.getInt(game, "gameOverTimer") > 230);
        assertTrue((Boolean) Emulator.get(game, "gameOver"));
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor("the menu", () -> Emulator.current() instanceof SharkGameScreen);
        assertTrue(Emulator.midlet().needsInit);

        Emulator.play();
        assertEquals(0, Emulator.getInt(game, "score"));
        assertEquals(3, Emulator.getInt(game, "lives"));
        assertTrue((Boolean) Emulator.get(game, "introActive"));
    }
}
