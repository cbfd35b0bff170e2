/*
 * Plays the start of a level. It checks the first painted frame and that no enemies are on screen,
 * then drops a bomb and moves the player right and up. It then waits for enemies past distance 80,
 * and shoots an enemy launched above the player for at least 200 points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class PlayTest {
    private static boolean anyShotVisible(GameScreen game) {
        // Any one of the shot sprites being visible counts as a shot in flight.
        for (Sprite shot : ((Stage) Emulator.get(game, "sprites")).shots) {
            if (shot.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playerMovesShootsBombsAndScoresOnEnemies() {
        Emulator.start();
        GameScreen game = Emulator.playPastIntro();
        EnemyManager enemies = (EnemyManager) Emulator.get(game, "enemyWave");
        Emulator.halt(game);
        // The screen shows the map's back layer (the placeholder tile colour) around the player.
        Image screen = Image.createImage(240, 320);
        // Painting onto an off-screen 240x320 image lets the test read pixel (4, 300) without
        // going through the emulator's display.
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 4, 300, 1, 1);
        // The mask drops the alpha byte, so only the RGB value is compared.
        assertEquals(0x00466E, pixel[0] & 0xFFFFFF);
        assertFalse(enemies.anyVisible());
        assertTrue(Emulator.getInt(game, "distance") < 80);
        game.startLoop();

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("a bomb", () -> (Boolean) Emulator.get(game, "bombActive"));
        // The game starts with three bombs, and the left soft key spent one.
        assertEquals(2, Emulator.getInt(game, "bombs"));

        int x = Emulator.getInt(game, "playerX");
        // hold keeps the direction key down for 100 ms while frames run, which a bare press may
        // not span.
        Emulator.hold(Emulator.key(Canvas.RIGHT), 100);
        Emulator.waitFor("the player to move right", () -> Emulator.getInt(game, "playerX") > x);
        int y = Emulator.getInt(game, "playerY");
        Emulator.hold(Emulator.key(Canvas.UP), 100);
        Emulator.waitFor("the player to move up", () -> Emulator.getInt(game, "playerY") < y);

        Emulator.waitFor("enemies", enemies::anyVisible);
        assertTrue(Emulator.getInt(game, "distance") >= 80);

        // Once the bomb is spent, one enemy heads down at the player, and fire shoots it.
        Emulator.waitFor("the bomb to end", () -> !(Boolean) Emulator.get(game, "bombActive"));
        Emulator.halt(game);
        int score = Emulator.getInt(game, "score");
        Enemy enemy = ((Enemy[]) Emulator.get(enemies, "enemies"))[0];
        // Launched 40 pixels above the player. The fire key is pressed before the loop restarts,
        // so shots begin at once, and it is released only after the hit.
        enemy.launch(Emulator.getInt(game, "playerX"), Emulator.getInt(game, "playerY") - 40, 3, 270, false);
        Emulator.display().keyPressed(Emulator.key(Canvas.FIRE));
        game.startLoop();
        Emulator.waitFor("a shot", () -> anyShotVisible(game));
        Emulator.waitFor("the hit", enemy::isExploding);
        Emulator.display().keyReleased(Emulator.key(Canvas.FIRE));
        // At least, not exactly, 200, since other points can come in while the loop runs.
        assertTrue(Emulator.getInt(game, "score") >= score + 200);
    }
}
