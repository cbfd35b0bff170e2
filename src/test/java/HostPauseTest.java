/*
 * Checks how the game reacts to the host. Covering the game screen with another displayable pauses
 * it and stops its loop, and once the game is shown again, the right soft key resumes it. pauseApp
 * from the MIDlet side then stops the loop without changing the current screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostPauseTest {
    private static boolean running(GameScreen game) {
        return (Boolean) Emulator.get(game, "running");
    }

    @Test
    public void hidingTheGamePausesItAndPauseAppStopsTheLoop() throws InterruptedException {
        FiringShark midlet = Emulator.start();
        GameScreen game = Emulator.play();
        Emulator.waitFor("distance", () -> Emulator.getInt(game, "distance") > 0);

        // Another screen, such as an incoming call, covers the game.
        Emulator.display().setCurrent(new Canvas() {
            protected void paint(Graphics graphics) {
            }
        });
        // Both conditions are needed: paused alone would not show that the loop has ended.
        Emulator.waitFor("the pause", () -> (Boolean) Emulator.get(game, "paused") && !running(game));
        Emulator.display().setCurrent(game);
        Emulator.waitFor("the game screen", () -> Emulator.current() == game);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the game to go on", () -> running(game));

        Thread loop = (Thread) Emulator.get(game, "thread");
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertFalse(running(game));
        // Joining the captured loop thread before sampling distance ensures no last frame moves it
        // during the 200 ms check.
        loop.join();
        int distance = Emulator.getInt(game, "distance");
        Emulator.sleep(200);
        assertEquals(distance, Emulator.getInt(game, "distance"));
        assertTrue(Emulator.current() == game);
    }
}
