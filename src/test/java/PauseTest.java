/*
 * Checks pause and resume. The right soft key pauses the game, stops its loop and freezes
 * distance, and pressing it again resumes play. The left soft key from pause goes to the main
 * menu, from which PLAY returns the same game, still paused at the same distance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    private static boolean running(GameScreen game) {
        return (Boolean) Emulator.get(game, "running");
    }

    private static void pause(GameScreen game) throws InterruptedException {
        // Captured before pausing so the join below waits for that loop's last pass, leaving
        // distance steady when the caller samples it.
        Thread loop = (Thread) Emulator.get(game, "thread");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the pause", () -> (Boolean) Emulator.get(game, "paused") && !running(game));
        loop.join();
    }

    @Test
    public void rightSoftKeyPausesAndResumesAndLeftSoftKeyLeavesForTheMenu() throws InterruptedException {
        Emulator.start();
        GameScreen game = Emulator.play();
        Emulator.waitFor("distance", () -> Emulator.getInt(game, "distance") > 0);
        pause(game);
        int distance = Emulator.getInt(game, "distance");
        // 300 ms with no change in distance shows the loop is stopped.
        Emulator.sleep(300);
        assertEquals(distance, Emulator.getInt(game, "distance"));

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the game to go on", () -> Emulator.getInt(game, "distance") > distance);

        pause(game);
        int pausedAt = Emulator.getInt(game, "distance");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the menu", () -> Emulator.current() instanceof SharkGameScreen);
        assertEquals(1, Emulator.screen());

        assertTrue(Emulator.play() == game);
        assertTrue((Boolean) Emulator.get(game, "paused"));
        assertEquals(pausedAt, Emulator.getInt(game, "distance"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the game to go on", () -> Emulator.getInt(game, "distance") > pausedAt);
    }
}
