/*
 * Puts a game just short of distance 4192, the level end here, and checks the results. The three
 * unused bombs turn into 9000 points, which is 3000 each. After the return to the menu, the bomb
 * count is back to 3 and the MIDlet needs init.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void remainingBombsBecomeBonusPointsAndTheGameReturnsToTheMenu() {
        Emulator.start();
        GameScreen game = Emulator.playPastIntro();
        Emulator.halt(game);
        // Just short of the level end, with the three bombs unused.
        Emulator.set(game, "distance", 4150);
        // scrollY runs as distance minus 4192, here -42, so both are moved together.
        Emulator.set(game, "scrollY", 4150 - 4192);
        int score = Emulator.getInt(game, "score");
        game.startLoop();

        Emulator.waitFor("the level end", () -> Emulator.getInt(game, "distance") == 4192);
        Emulator.waitFor("the bombs to be turned in", () -> Emulator.getInt(game, "bombs") == 0);
        Emulator.waitFor("the menu", () -> Emulator.current() instanceof SharkGameScreen);
        assertEquals(score + 9000, Emulator.getInt(game, "score"));
        assertEquals(3, Emulator.getInt(game, "bombs"));
        assertTrue(Emulator.midlet().needsInit);
    }
}
