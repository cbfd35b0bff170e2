/*
 * Sets up the sprites and tile layers of one playfield and scripts a ring of bombs around a moving
 * point. The constructor loads every image and builds the player, shadow, explosions, twenty shots
 * and twelve bombs. loadLevel then reads both tile layers from resources, stamps structures into
 * the front layer and appends everything to a LayerManager, whose order fixes what is drawn on
 * top. paintPanel writes into the front layer, so it needs loadLevel to have created that layer
 * first. arrangeBombs is driven one step at a time and relies on earlier steps for visibility and
 * frames; it shares the bombs array with setBombFrames and hideBombs.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Because the class is final, its protected constructor and members are reachable only from this
 * class and from code in the same package.
 */
public final class Stage {

    /**
     * loadLevel creates both layers for level 1; paintStructure and paintPanel write into
     * frontLayer alone, which is drawn over backLayer.
     */
    protected TiledLayer backLayer, frontLayer;

    /**
     * Plain images rather than sprites, loaded once by the constructor and never appended to the
     * LayerManager by loadLevel.
     */
    protected Image bumpImage, bombImage;

    /**
     * explosion and explosionCopy start hidden, while player, shadow and bigExplosion start
     * visible at (0, 0), the default for a new Sprite.
     */
    protected Sprite player, shadow, explosion, explosionCopy, bigExplosion;
    /**
     * Handled in groups of four (0-3, 4-7, 8-11) by arrangeBombs and setBombFrames; each is built
     * from bombs[0], so all share its image and start with a copy of its collision rectangle.
     */
    protected Sprite[] bombs = new Sprite[12];
    /**
     * Each shot is built from shots[0], so all share shot.png and start with its 8 by 7 collision
     * rectangle.
     */
    protected Sprite[] shots = new Sprite[20];

    /**
     * Cached once loading is done, before any transform, so they hold the frame size passed to the
     * player's Sprite: 32 by 22.
     */
    protected int playerWidth, playerHeight;

    /**
     * Frame index sequences. Every index must be below the raw frame count of the sprite it is
     * given to, so climbFrames needs at least eight frames.
     */
    protected static final int[] steadyFrames = {0};
    protected static final int[] bankRightFrames = {0, 1, 2};
    protected static final int[] bankLeftFrames = {0, 3, 4};
    protected static final int[] climbFrames = {5, 6, 7};


    /**
     * Order matters wherever a sprite is copied, because the copy constructor duplicates position,
     * visibility, frame and collision rectangle; each source is configured before its copies are
     * made. Every image must be an exact multiple of the frame size given beside it, or Sprite
     * throws IllegalArgumentException.
     */
    protected Stage() {

        shadow = new Sprite(GameUtils.loadImage("/sombra.png"), 22, 13);

        // A byte counter is enough for 20 entries; index 0 loads the image and the rest copy it.
        for (byte i = 0; i < shots.length; i++) {
            if (i == 0) {
                shots[i] = new Sprite(
                        GameUtils.loadImage("/shot.png"), 10, 9);
                // Trims one pixel from each side of the 10 by 9 frame (1 + 8 + 1 = 10, 1 + 7 + 1 =
                // 9); it must come before the copies so they inherit it.
                shots[i].defineCollisionRectangle(1, 1, 8, 7);
            } else {
                shots[i] = new Sprite(shots[0]);
            }
        }

        explosion = new Sprite(GameUtils.loadImage("/xplod.png"), 32, 32);
        // Hidden before copying so explosionCopy also starts hidden; bigExplosion below is never
        // hidden here and starts visible.
        explosion.setVisible(false);
        explosionCopy = new Sprite(explosion);

        bigExplosion = new Sprite(GameUtils.loadImage("/xplosion.png"), 46, 46);

        player = new Sprite(GameUtils.loadImage("/player.png"), 32, 22);
        // Insets the collision area 3 pixels on every side of the 32 by 22 frame: 3 + 26 + 3 = 32
        // and 3 + 16 + 3 = 22.
        player.defineCollisionRectangle(3, 3, 26, 16);

        bombImage = GameUtils.loadImage("/bomba.png");
        bumpImage = GameUtils.loadImage("/bump.png");

        // The bombs are not hidden here, so all twelve start visible at (0, 0) until hideBombs or
        // arrangeBombs changes them.
        for (byte i = 0; i < bombs.length; i++) {
            if (i == 0) {
                bombs[i] = new Sprite(
                        GameUtils.loadImage("/bomb.png"), 32, 32);
                // Only the central 8 by 8 square of each 32 by 32 bomb collides, 12 pixels in from
                // every edge; it is set before the copies so all twelve get it.
                bombs[i].defineCollisionRectangle(12, 12, 8, 8);
            } else {
                bombs[i] = new Sprite(bombs[0]);
            }
        }

        playerWidth = player.getWidth();
        playerHeight = player.getHeight();

    }

    /**
     * Builds the tile layers for the given level, then appends every sprite and both layers to
     * manager. Only level 1 has a case; any other level loads nothing and appends whatever
     * backLayer and frontLayer already hold.
     */
    protected final void loadLevel(LayerManager manager, int level) {

        // An IOException, such as EOFException when a file holds too few shorts, is caught and
        // ignored: loading stops there, cells not yet set keep tile 0 (empty), and the appends
        // below still run.
        try {

            switch (level) {

                case 1:

                    Image tiledImage = GameUtils.loadImage("/tiled1.png");

                    // 20 columns by 282 rows of 16-pixel tiles make a 320 by 4512 pixel layer;
                    // tiled1.png must divide into whole 16 by 16 tiles.
                    backLayer = new TiledLayer(20, 282, tiledImage, 16, 16);
                    // The relative resource name is b plus the level, so level 1 reads b1,
                    // resolved against this class's package.
                    DataInputStream backData = new DataInputStream(
                            getClass().getResourceAsStream("b" + level));

                    // Rows are the outer loop and columns the inner, so the file is row-major: 282
                    // × 20 = 5640 big-endian shorts, or 11280 bytes. Each value goes straight to
                    // setCell, so it must be 0 (empty) or an existing tile index, or setCell
                    // throws.
                    for (short i = 0; i < 282; i++) {
                        for (byte j = 0; j < 20; j++) {
                            backLayer.setCell(j, i, backData.readShort());
                        }
                    }

                    backData.close();

                    // Uses the same image and grid as backLayer, so the two layers line up cell
                    // for cell; its data comes from f plus the level.
                    frontLayer = new TiledLayer(20, 282, tiledImage, 16, 16);
                    DataInputStream frontData = new DataInputStream(
                            getClass().getResourceAsStream("f" + level));
                    for (short i = 0; i < 282; i++) {
                        for (byte j = 0; j < 20; j++) {
                            frontLayer.setCell(j, i, frontData.readShort());
                        }
                    }
                    frontData.close();

                    // Stamped after the front file is read so these tiles replace what the file
                    // put in those cells; the first call touches columns 7 to 14 and rows 65 to
                    // 71, the second columns 5 to 11 and rows 78 to 83.
                    paintStructure(8, 65, true);
                    paintStructure(5, 78, false);

                    break;

            }

        } catch (IOException ex) {
        }

        // LayerManager draws index 0 on top and append adds at the bottom, so the player is drawn
        // over everything, then bigExplosion, bombs, shots, shadow and the two small explosions,
        // with frontLayer over backLayer beneath all sprites. append first removes a layer already
        // present, so a second loadLevel call reorders layers instead of duplicating them.
        manager.append(player);
        manager.append(bigExplosion);

        for (byte i = 0; i < bombs.length; i++) {
            manager.append(bombs[i]);
        }

        for (byte i = 0; i < shots.length; i++) {
            manager.append(shots[i]);
        }
        manager.append(shadow);
        manager.append(explosion);
        manager.append(explosionCopy);

        manager.append(frontLayer);
        manager.append(backLayer);

    }

    /**
     * Stamps a fixed 6 by 6 tile block into frontLayer with its top-left cell at column x, row y,
     * plus two cells at column x + 6; hasLights adds two cells at column x - 1 and two below the
     * block at row y + 6. For (8, 65, true) the block spans columns 8-13 and rows 65-70, and the
     * extras land at column 14 rows 67-68, column 7 rows 67-68 and row 71 columns 10-11. Every
     * touched cell must lie in the 20 by 282 grid or setCell throws IndexOutOfBoundsException.
     */
    private void paintStructure(int x, int y, boolean hasLights) {

        // Row i of the table goes to grid row y + i and column j to x + j; rows 3 and 4 hold the
        // inner tiles of rows 1 and 2 with their left and right pairs swapped. The method uses
        // indices up to 524, so tiled1.png must hold at least that many tiles.
        short[][] tiles = new short[][]{
            {491, 492, 493, 494, 495, 496},
            {511, 497, 498, 499, 500, 515},
            {512, 501, 502, 503, 504, 516},
            {513, 499, 500, 497, 498, 517},
            {514, 503, 504, 501, 502, 518},
            {505, 506, 507, 508, 509, 510}
        };

        for (byte i = 0; i < 6; i++) {
            for (byte j = 0; j < 6; j++) {
                frontLayer.setCell(x + j, y + i, tiles[i][j]);
            }
        }

        // These two cells sit just right of the block, beside its two middle rows, whether or not
        // hasLights is set.
        frontLayer.setCell(x + 6, y + 2, 521);
        frontLayer.setCell(x + 6, y + 3, 522);

        // The lit variant adds a pair left of the middle rows and a pair under the block's two
        // centre columns.
        if (hasLights) {

            frontLayer.setCell(x - 1, y + 2, 519);
            frontLayer.setCell(x - 1, y + 3, 520);

            frontLayer.setCell(x + 2, y + 6, 523);
            frontLayer.setCell(x + 3, y + 6, 524);

        }
    }

    /**
     * Overwrites a 4-wide by 5-high area of frontLayer whose top-left cell is column x + 1, row y
     * + 1; for example, (2, 10) covers columns 3 to 6 and rows 11 to 15. It needs frontLayer from
     * loadLevel, and x at most 15 and y at most 276 to stay inside the grid.
     */
    protected final void paintPanel(int x, int y) {

        // The zeros set the six interior cells to empty, so whatever frontLayer held there is
        // cleared and backLayer shows through.
        short[][] tiles = new short[][]{
            {525, 526, 527, 528},
            {529, 0, 0, 530},
            {531, 0, 0, 532},
            {533, 0, 0, 534},
            {506, 535, 536, 509}
        };

        for (byte i = 0; i < 5; i++) {
            for (byte j = 0; j < 4; j++) {
                // i walks the five table rows down the grid and j the four columns across.
                frontLayer.setCell(x + j + 1, y + i + 1, tiles[i][j]);
            }
        }

    }

    /**
     * Places the twelve bombs around (moveX, moveY) for one step, 33 to 81; any other value
     * changes nothing. Bombs move in groups of four: 8-11 appear at 33, 4-7 at 35 and 0-3 at 37,
     * then 8-11 hide at 77, 0-3 at 79 and 4-7 at 81. A step that does not call setBombFrames keeps
     * the frames of the last step that did, and a step that does not position a bomb leaves it
     * where it was. Each step therefore assumes the ones before it have run, in increasing order.
     */
    protected final void arrangeBombs(int moveX, int moveY, int step) {

        // Each step matches at most one branch. Several later branches serve more than one step:
        // 58-63 and 68-73 replay 52-57, 64-67 replay 48-51, and 74-76 replay 52-54, so after step
        // 51 the formation cycles instead of moving outward.
        if (step == 33) {

            bombs[11].setVisible(true);
            bombs[10].setVisible(true);
            bombs[9].setVisible(true);
            bombs[8].setVisible(true);

            // Offsets give each bomb's top-left corner; with moveX 100 and moveY 200, bomb 11 goes
            // to (72, 196) and its 8 by 8 collision square covers x 84-91 and y 208-215.
            bombs[11].setPosition(moveX - 28, moveY - 4);
            bombs[10].setPosition(moveX - 6, moveY + 6);
            bombs[9].setPosition(moveX + 3, moveY - 16);
            bombs[8].setPosition(moveX - 19, moveY - 25);

            // This is the only frame assignment group 8-11 ever gets, so it keeps frames 0, 2, 4
            // and 6 until it is hidden.
            setBombFrames(8, true);

        } else if (step == 34) {

            // Step 34 shows nothing and sets no frames; it depends on step 33 having made group
            // 8-11 visible.
            bombs[11].setPosition(moveX - 34, moveY - 9);
            bombs[10].setPosition(moveX - 10, moveY + 10);
            bombs[9].setPosition(moveX + 9, moveY - 13);
            bombs[8].setPosition(moveX - 15, moveY - 30);

        } else if (step == 35) {

            bombs[7].setVisible(true);
            bombs[6].setVisible(true);
            bombs[5].setVisible(true);
            bombs[4].setVisible(true);

            // Group 8-11 reuses step 33's offsets here and at step 37, and step 38 reuses step
            // 34's, so it rocks between nearly fixed spots until step 39.
            bombs[11].setPosition(moveX - 28, moveY - 4);
            bombs[10].setPosition(moveX - 6, moveY + 6);
            bombs[9].setPosition(moveX + 3, moveY - 16);
            bombs[8].setPosition(moveX - 19, moveY - 25);

            bombs[7].setPosition(moveX - 37, moveY - 18);
            bombs[6].setPosition(moveX - 17, moveY + 13);
            bombs[5].setPosition(moveX + 12, moveY - 8);
            bombs[4].setPosition(moveX - 8, moveY - 37);

            // Group 4-7 flips between even and odd frames at steps 35 to 38, then holds odd frames
            // from step 38 until step 80.
            setBombFrames(4, true);

        } else if (step == 36) {

            bombs[11].setPosition(moveX - 34, moveY - 8);
            bombs[10].setPosition(moveX - 10, moveY + 11);
            bombs[9].setPosition(moveX + 9, moveY - 12);
            bombs[8].setPosition(moveX - 15, moveY - 30);

            bombs[7].setPosition(moveX - 38, moveY - 26);
            bombs[6].setPosition(moveX - 26, moveY + 14);
            bombs[5].setPosition(moveX + 13, moveY);
            bombs[4].setPosition(moveX + 1, moveY - 39);

            setBombFrames(4, false);

        } else if (step == 37) {

            bombs[3].setVisible(true);
            bombs[2].setVisible(true);
            bombs[1].setVisible(true);
            bombs[0].setVisible(true);

            bombs[11].setPosition(moveX - 28, moveY - 4);
            bombs[10].setPosition(moveX - 6, moveY + 6);
            bombs[9].setPosition(moveX + 3, moveY - 16);
            bombs[8].setPosition(moveX - 19, moveY - 25);

            bombs[7].setPosition(moveX - 37, moveY - 14);
            bombs[6].setPosition(moveX - 17, moveY + 17);
            bombs[5].setPosition(moveX + 12, moveY - 4);
            bombs[4].setPosition(moveX - 8, moveY - 33);

            bombs[3].setPosition(moveX - 37, moveY - 33);
            bombs[2].setPosition(moveX - 35, moveY + 15);
            bombs[1].setPosition(moveX + 11, moveY + 14);
            bombs[0].setPosition(moveX + 10, moveY - 34);

            // Two groups change in one step: 4-7 goes back to even frames and the newly shown 0-3
            // gets odd ones.
            setBombFrames(4, true);
            setBombFrames(0, false);

        } else if (step == 38) {

            bombs[11].setPosition(moveX - 34, moveY - 9);
            bombs[10].setPosition(moveX - 10, moveY + 10);
            bombs[9].setPosition(moveX + 9, moveY - 13);
            bombs[8].setPosition(moveX - 15, moveY - 30);

            bombs[7].setPosition(moveX - 38, moveY - 21);
            bombs[6].setPosition(moveX - 25, moveY + 18);
            bombs[5].setPosition(moveX + 14, moveY + 6);
            bombs[4].setPosition(moveX + 1, moveY - 35);

            bombs[3].setPosition(moveX - 30, moveY - 42);
            bombs[2].setPosition(moveX - 44, moveY + 11);
            bombs[1].setPosition(moveX + 6, moveY + 25);
            bombs[0].setPosition(moveX + 20, moveY - 25);

            setBombFrames(4, false);

        } else if (step == 39) {

            bombs[11].setPosition(moveX - 37, moveY - 14);
            bombs[10].setPosition(moveX - 17, moveY + 15);
            bombs[9].setPosition(moveX + 13, moveY - 5);
            bombs[8].setPosition(moveX - 7, moveY - 33);

            bombs[7].setPosition(moveX - 36, moveY - 33);
            bombs[6].setPosition(moveX - 35, moveY + 15);
            bombs[5].setPosition(moveX + 12, moveY + 14);
            bombs[4].setPosition(moveX + 11, moveY - 33);

            bombs[3].setPosition(moveX - 53, moveY);
            bombs[2].setPosition(moveX - 4, moveY + 33);
            bombs[1].setPosition(moveX + 29, moveY - 16);
            bombs[0].setPosition(moveX - 20, moveY - 48);

            // From here group 0-3 alternates between even and odd frames, but steps 41-43, 49-51
            // and 57 set none and keep the previous step's frames.
            setBombFrames(0, true);

        } else if (step == 40) {

            bombs[11].setPosition(moveX - 57, moveY - 11);
            bombs[10].setPosition(moveX - 16, moveY + 38);
            bombs[9].setPosition(moveX + 33, moveY - 2);
            bombs[8].setPosition(moveX - 7, moveY - 51);

            bombs[7].setPosition(moveX - 30, moveY - 41);
            bombs[6].setPosition(moveX - 44, moveY + 10);
            bombs[5].setPosition(moveX + 6, moveY + 24);
            bombs[4].setPosition(moveX + 20, moveY - 26);

            bombs[3].setPosition(moveX - 38, moveY - 22);
            bombs[2].setPosition(moveX - 25, moveY + 17);
            bombs[1].setPosition(moveX + 14, moveY + 5);
            bombs[0].setPosition(moveX + 1, moveY - 35);

            setBombFrames(0, false);

        } else if (step == 41) {

            bombs[11].setPosition(moveX - 53, moveY - 2);
            bombs[10].setPosition(moveX - 4, moveY + 31);
            bombs[9].setPosition(moveX + 29, moveY - 18);
            bombs[8].setPosition(moveX - 20, moveY - 50);

            bombs[7].setPosition(moveX - 58, moveY - 27);
            bombs[6].setPosition(moveX - 31, moveY + 37);
            bombs[5].setPosition(moveX + 33, moveY + 10);
            bombs[4].setPosition(moveX + 6, moveY - 54);

            bombs[3].setPosition(moveX - 36, moveY - 34);
            bombs[2].setPosition(moveX - 35, moveY + 13);
            bombs[1].setPosition(moveX + 12, moveY + 12);
            bombs[0].setPosition(moveX + 11, moveY - 35);

        } else if (step == 42) {

            bombs[11].setPosition(moveX - 57, moveY - 14);
            bombs[10].setPosition(moveX - 17, moveY + 35);
            bombs[9].setPosition(moveX + 33, moveY - 5);
            bombs[8].setPosition(moveX - 8, moveY - 54);

            bombs[7].setPosition(moveX - 53, moveY - 42);
            bombs[6].setPosition(moveX - 45, moveY + 32);
            bombs[5].setPosition(moveX + 29, moveY + 24);
            bombs[4].setPosition(moveX + 21, moveY - 50);

            bombs[3].setPosition(moveX - 30, moveY - 43);
            bombs[2].setPosition(moveX - 44, moveY + 7);
            bombs[1].setPosition(moveX + 6, moveY + 21);
            bombs[0].setPosition(moveX + 20, moveY - 29);

        } else if (step == 43) {

            bombs[11].setPosition(moveX - 53, moveY - 2);
            bombs[10].setPosition(moveX - 4, moveY + 31);
            bombs[9].setPosition(moveX + 29, moveY - 18);
            bombs[8].setPosition(moveX - 20, moveY - 50);

            bombs[7].setPosition(moveX - 44, moveY - 59);
            bombs[6].setPosition(moveX - 59, moveY + 24);
            bombs[5].setPosition(moveX + 20, moveY + 39);
            bombs[4].setPosition(moveX + 35, moveY - 44);

            bombs[3].setPosition(moveX - 58, moveY - 27);
            bombs[2].setPosition(moveX - 31, moveY + 37);
            bombs[1].setPosition(moveX + 34, moveY + 7);
            bombs[0].setPosition(moveX + 6, moveY - 54);

        } else if (step == 44) {

            bombs[11].setPosition(moveX - 71, moveY + 9);
            bombs[10].setPosition(moveX + 5, moveY + 51);
            bombs[9].setPosition(moveX + 46, moveY - 25);
            bombs[8].setPosition(moveX - 29, moveY - 70);

            bombs[7].setPosition(moveX - 53, moveY - 42);
            bombs[6].setPosition(moveX - 45, moveY + 32);
            bombs[5].setPosition(moveX + 29, moveY + 24);
            bombs[4].setPosition(moveX + 21, moveY - 50);

            bombs[3].setPosition(moveX - 57, moveY - 14);
            bombs[2].setPosition(moveX - 17, moveY + 35);
            bombs[1].setPosition(moveX + 33, moveY - 5);
            bombs[0].setPosition(moveX - 8, moveY - 54);

            setBombFrames(0, true);

        } else if (step == 45) {

            bombs[11].setPosition(moveX - 77, moveY - 8);
            bombs[10].setPosition(moveX - 12, moveY + 57);
            bombs[9].setPosition(moveX + 53, moveY - 8);
            bombs[8].setPosition(moveX - 12, moveY - 72);

            bombs[7].setPosition(moveX - 44, moveY - 56);
            bombs[6].setPosition(moveX - 59, moveY + 23);
            bombs[5].setPosition(moveX + 20, moveY + 38);
            bombs[4].setPosition(moveX + 35, moveY - 41);

            bombs[3].setPosition(moveX - 58, moveY - 28);
            bombs[2].setPosition(moveX - 31, moveY + 36);
            bombs[1].setPosition(moveX + 33, moveY + 9);
            bombs[0].setPosition(moveX + 6, moveY - 55);

            setBombFrames(0, false);

        } else if (step == 46) {

            bombs[11].setPosition(moveX - 80, moveY - 29);
            bombs[10].setPosition(moveX - 32, moveY + 57);
            bombs[9].setPosition(moveX + 56, moveY + 11);
            bombs[8].setPosition(moveX + 8, moveY - 74);

            bombs[7].setPosition(moveX - 53, moveY - 42);
            bombs[6].setPosition(moveX - 45, moveY + 32);
            bombs[5].setPosition(moveX + 29, moveY + 24);
            bombs[4].setPosition(moveX + 21, moveY - 50);

            bombs[3].setPosition(moveX - 71, moveY + 7);
            bombs[2].setPosition(moveX + 5, moveY + 49);
            bombs[1].setPosition(moveX + 48, moveY - 27);
            bombs[0].setPosition(moveX - 29, moveY - 67);

            setBombFrames(0, true);

        } else if (step == 47) {

            bombs[11].setPosition(moveX - 77, moveY - 10);
            bombs[10].setPosition(moveX - 12, moveY + 55);
            bombs[9].setPosition(moveX + 53, moveY - 10);
            bombs[8].setPosition(moveX - 12, moveY - 74);

            bombs[7].setPosition(moveX - 73, moveY - 49);
            bombs[6].setPosition(moveX - 52, moveY + 52);
            bombs[5].setPosition(moveX + 49, moveY + 31);
            bombs[4].setPosition(moveX + 28, moveY - 70);

            bombs[3].setPosition(moveX - 40, moveY - 51);
            bombs[2].setPosition(moveX - 52, moveY + 17);
            bombs[1].setPosition(moveX + 17, moveY + 29);
            bombs[0].setPosition(moveX + 28, moveY - 39);

            setBombFrames(0, false);

        } else if (step == 48 || step == 64) {

            bombs[11].setPosition(moveX - 74, moveY - 30);
            bombs[10].setPosition(moveX - 31, moveY + 53);
            bombs[9].setPosition(moveX + 50, moveY + 10);
            bombs[8].setPosition(moveX + 7, moveY - 72);

            bombs[7].setPosition(moveX - 61, moveY - 71);
            bombs[6].setPosition(moveX - 71, moveY + 37);
            bombs[5].setPosition(moveX + 37, moveY + 51);
            bombs[4].setPosition(moveX + 47, moveY - 57);

            bombs[3].setPosition(moveX - 59, moveY + 4);
            bombs[2].setPosition(moveX + 2, moveY + 37);
            bombs[1].setPosition(moveX + 35, moveY - 24);
            bombs[0].setPosition(moveX - 26, moveY - 56);

            setBombFrames(0, true);

        } else if (step == 49 || step == 65) {

            bombs[11].setPosition(moveX - 86, moveY + 25);
            bombs[10].setPosition(moveX + 19, moveY + 64);
            bombs[9].setPosition(moveX + 62, moveY - 45);
            bombs[8].setPosition(moveX - 43, moveY - 83);

            bombs[7].setPosition(moveX - 67, moveY - 48);
            bombs[6].setPosition(moveX - 47, moveY + 46);
            bombs[5].setPosition(moveX + 43, moveY + 28);
            bombs[4].setPosition(moveX + 23, moveY - 66);

            bombs[3].setPosition(moveX - 61, moveY - 10);
            bombs[2].setPosition(moveX - 12, moveY + 39);
            bombs[1].setPosition(moveX + 37, moveY - 10);
            bombs[0].setPosition(moveX - 12, moveY - 58);

        } else if (step == 50 || step == 66) {

            bombs[11].setPosition(moveX - 93, moveY - 1);
            bombs[10].setPosition(moveX - 4, moveY + 70);
            bombs[9].setPosition(moveX + 69, moveY - 19);
            bombs[8].setPosition(moveX - 20, moveY - 92);

            bombs[7].setPosition(moveX - 62, moveY - 54);
            bombs[6].setPosition(moveX - 62, moveY + 34);
            bombs[5].setPosition(moveX + 30, moveY + 42);
            bombs[4].setPosition(moveX + 38, moveY - 54);

            bombs[3].setPosition(moveX - 59, moveY - 24);
            bombs[2].setPosition(moveX - 25, moveY + 37);
            bombs[1].setPosition(moveX + 35, moveY + 4);
            bombs[0].setPosition(moveX + 1, moveY - 56);

        } else if (step == 51 || step == 67) {

            bombs[11].setPosition(moveX - 91, moveY - 23);
            bombs[10].setPosition(moveX - 27, moveY + 69);
            bombs[9].setPosition(moveX + 67, moveY + 3);
            bombs[8].setPosition(moveX + 3, moveY - 88);

            bombs[7].setPosition(moveX - 53, moveY - 35);
            bombs[6].setPosition(moveX - 38, moveY + 33);
            bombs[5].setPosition(moveX + 29, moveY + 19);
            bombs[4].setPosition(moveX + 14, moveY - 53);

            bombs[3].setPosition(moveX - 73, moveY + 15);
            bombs[2].setPosition(moveX + 12, moveY + 50);
            bombs[1].setPosition(moveX + 49, moveY - 35);
            bombs[0].setPosition(moveX - 36, moveY - 69);

        } else if (step == 52 || step == 58 || step == 68 || step == 74) {

            bombs[11].setPosition(moveX - 77, moveY - 12);
            bombs[10].setPosition(moveX - 16, moveY + 55);
            bombs[9].setPosition(moveX + 53, moveY - 8);
            bombs[8].setPosition(moveX - 8, moveY - 74);

            bombs[7].setPosition(moveX - 83, moveY - 52);
            bombs[6].setPosition(moveX - 49, moveY + 62);
            bombs[5].setPosition(moveX + 59, moveY + 32);
            bombs[4].setPosition(moveX + 25, moveY - 82);

            bombs[3].setPosition(moveX - 44, moveY - 45);
            bombs[2].setPosition(moveX - 49, moveY + 20);
            bombs[1].setPosition(moveX + 20, moveY + 25);
            bombs[0].setPosition(moveX + 25, moveY - 40);

            setBombFrames(0, false);

        } else if (step == 53 || step == 59 || step == 69 || step == 75) {

            bombs[11].setPosition(moveX - 77, moveY - 26);
            bombs[10].setPosition(moveX - 25, moveY + 57);
            bombs[9].setPosition(moveX + 53, moveY + 6);
            bombs[8].setPosition(moveX + 1, moveY - 76);

            bombs[7].setPosition(moveX - 70, moveY - 73);
            bombs[6].setPosition(moveX - 70, moveY + 54);
            bombs[5].setPosition(moveX + 46, moveY + 53);
            bombs[4].setPosition(moveX + 46, moveY - 74);

            bombs[3].setPosition(moveX - 57, moveY + 9);
            bombs[2].setPosition(moveX + 7, moveY + 35);
            bombs[1].setPosition(moveX + 33, moveY - 29);
            bombs[0].setPosition(moveX - 31, moveY - 54);

            setBombFrames(0, true);

        } else if (step == 54 || step == 60 || step == 70 || step == 76) {

            bombs[11].setPosition(moveX - 61, moveY - 5);
            bombs[10].setPosition(moveX - 7, moveY + 39);
            bombs[9].setPosition(moveX + 37, moveY - 15);
            bombs[8].setPosition(moveX - 17, moveY - 58);

            bombs[7].setPosition(moveX - 50, moveY - 84);
            bombs[6].setPosition(moveX - 82, moveY + 28);
            bombs[5].setPosition(moveX + 26, moveY + 64);
            bombs[4].setPosition(moveX + 58, moveY - 48);

            bombs[3].setPosition(moveX - 70, moveY - 42);
            bombs[2].setPosition(moveX - 42, moveY + 50);
            bombs[1].setPosition(moveX + 46, moveY + 22);
            bombs[0].setPosition(moveX + 18, moveY - 70);

            setBombFrames(0, false);

        } else if (step == 55 || step == 61 || step == 71) {

            bombs[11].setPosition(moveX - 92, moveY + 2);
            bombs[10].setPosition(moveX - 3, moveY + 75);
            bombs[9].setPosition(moveX + 68, moveY - 22);
            bombs[8].setPosition(moveX - 27, moveY - 94);

            bombs[7].setPosition(moveX - 58, moveY - 58);
            bombs[6].setPosition(moveX - 58, moveY + 34);
            bombs[5].setPosition(moveX + 34, moveY + 38);
            bombs[4].setPosition(moveX + 34, moveY - 54);

            bombs[3].setPosition(moveX - 61, moveY - 20);
            bombs[2].setPosition(moveX - 21, moveY + 38);
            bombs[1].setPosition(moveX + 37, moveY);
            bombs[0].setPosition(moveX - 3, moveY - 59);

            setBombFrames(0, true);

        } else if (step == 56 || step == 62 || step == 72) {

            bombs[11].setPosition(moveX - 92, moveY - 23);
            bombs[10].setPosition(moveX - 21, moveY + 70);
            bombs[9].setPosition(moveX + 68, moveY + 3);
            bombs[8].setPosition(moveX - 3, moveY - 89);

            bombs[7].setPosition(moveX - 43, moveY - 69);
            bombs[6].setPosition(moveX - 69, moveY + 19);
            bombs[5].setPosition(moveX + 19, moveY + 49);
            bombs[4].setPosition(moveX + 45, moveY - 39);

            bombs[3].setPosition(moveX - 55, moveY - 32);
            bombs[2].setPosition(moveX - 35, moveY + 34);
            bombs[1].setPosition(moveX + 31, moveY + 12);
            bombs[0].setPosition(moveX + 11, moveY - 54);

            setBombFrames(0, false);

        } else if (step == 57 || step == 63 || step == 73) {

            bombs[11].setPosition(moveX - 77, moveY + 3);
            bombs[10].setPosition(moveX, moveY + 54);
            bombs[9].setPosition(moveX + 53, moveY - 23);
            bombs[8].setPosition(moveX - 24, moveY - 73);

            bombs[7].setPosition(moveX - 87, moveY - 41);
            bombs[6].setPosition(moveX - 42, moveY + 65);
            bombs[5].setPosition(moveX + 63, moveY + 21);
            bombs[4].setPosition(moveX + 18, moveY - 85);

            bombs[3].setPosition(moveX - 48, moveY - 43);
            bombs[2].setPosition(moveX - 46, moveY + 26);
            bombs[1].setPosition(moveX + 24, moveY + 23);
            bombs[0].setPosition(moveX + 22, moveY - 46);

        } else if (step == 77) {

            // Group 8-11 is hidden and no longer positioned, so it keeps the offsets of step 76
            // and its frames while invisible.
            bombs[11].setVisible(false);
            bombs[10].setVisible(false);
            bombs[9].setVisible(false);
            bombs[8].setVisible(false);

            bombs[7].setPosition(moveX - 48, moveY - 64);
            bombs[6].setPosition(moveX - 66, moveY + 26);
            bombs[5].setPosition(moveX + 24, moveY + 44);
            bombs[4].setPosition(moveX + 42, moveY - 46);

            bombs[3].setPosition(moveX - 58, moveY - 28);
            bombs[2].setPosition(moveX - 30, moveY + 36);
            bombs[1].setPosition(moveX + 34, moveY + 8);
            bombs[0].setPosition(moveX + 6, moveY - 56);

        } else if (step == 78) {

            bombs[7].setPosition(moveX - 51, moveY - 40);
            bombs[6].setPosition(moveX - 42, moveY + 29);
            bombs[5].setPosition(moveX + 27, moveY + 20);
            bombs[4].setPosition(moveX + 18, moveY - 49);

            bombs[3].setPosition(moveX - 74, moveY + 8);
            bombs[2].setPosition(moveX + 6, moveY + 53);
            bombs[1].setPosition(moveX + 50, moveY - 28);
            bombs[0].setPosition(moveX - 30, moveY - 72);

            setBombFrames(0, true);

        } else if (step == 79) {

            // Group 0-3 is hidden one step after its last frame change at 78 and keeps its step-78
            // positions.
            bombs[3].setVisible(false);
            bombs[2].setVisible(false);
            bombs[1].setVisible(false);
            bombs[0].setVisible(false);

            bombs[7].setPosition(moveX - 40, moveY - 50);
            bombs[6].setPosition(moveX - 52, moveY + 18);
            bombs[5].setPosition(moveX + 16, moveY + 30);
            bombs[4].setPosition(moveX + 28, moveY - 38);

        } else if (step == 80) {

            bombs[7].setPosition(moveX - 59, moveY + 4);
            bombs[6].setPosition(moveX + 1, moveY + 37);
            bombs[5].setPosition(moveX + 35, moveY - 24);
            bombs[4].setPosition(moveX - 25, moveY - 56);

            // Group 4-7 is set to even frames again on the last step it is drawn.
            setBombFrames(4, true);

        } else if (step == 81) {

            // After this step every bomb is hidden with its position and frame left in place; a
            // later step 33 shows group 8-11 again.
            bombs[7].setVisible(false);
            bombs[6].setVisible(false);
            bombs[5].setVisible(false);
            bombs[4].setVisible(false);

        }


    }

    /**
     * Hides all twelve bombs at once, whatever step arrangeBombs last ran, without touching
     * positions or frames; arrangeBombs makes a group visible again only at step 33, 35 or 37.
     */
    protected final void hideBombs() {
        for (byte i = 0; i < bombs.length; i++) {
            bombs[i].setVisible(false);
        }
    }

    /**
     * Sets bombs first to first+3 to frames 0, 2, 4 and 6 when evenFrames is true, and to 1, 3, 5
     * and 7 when false, so bomb.png must hold at least eight 32x32 frames. first must be 0, 4 or 8
     * so the four bombs form one group; for example first 4 with evenFrames false gives bombs 4,
     * 5, 6 and 7 the frames 1, 3, 5 and 7.
     */
    private void setBombFrames(int first, boolean evenFrames) {

        byte position = 0;

        if (!evenFrames) {
            position = 1;
        }

        // setFrame picks an index in each bomb's frame sequence, which by default lists the raw
        // frames in order; an index past its end throws IndexOutOfBoundsException.
        for (int i = first; i <= first + 3; i++) {
            bombs[i].setFrame(position);
            position += 2;
        }
    }

}
