/*
 * Checks that starting the emulator shows a SharkGameScreen on screen 0, with the high score at
 * its 30000 default.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheTitleScreen() {
        Emulator.start();
        assertTrue(Emulator.current() instanceof SharkGameScreen);
        assertEquals(0, Emulator.screen());
        assertEquals(30000, Emulator.game().highScore);
    }
}
