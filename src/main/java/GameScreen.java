/*
 * Runs one level of a vertically scrolling shooter on a 240x320 GameCanvas. Once resetVariables
 * and startLevel have built the state and layers, startLoop starts run on its own thread. Each 20
 * ms frame, run polls keys, moves the player, advances distance, spawns enemies from
 * distance-keyed tables and timed waves, resolves collisions, updates score and lives, then calls
 * render to draw and flush. keyPressed, hideNotify and showNotify run on the event thread, where
 * they pause, resume or leave the game by stopping and restarting the loop. Once levelEnded is
 * set, run plays a corner fade and then restarts at the checkpoint or returns to the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing and hit coordinates are fixed numbers for a 240 by 320 screen: x 120 is the centre, 320
 * is the bottom edge, and every flush covers 0,0 to 240,320.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Read by run: when true, spawnBullets is called every playing frame whether or not fire is
     * held.
     */
    protected boolean autoFireOn;
    private final Graphics graphics;
    /**
     * Gates only the 120 ms vibration on losing a life; the 48 ms pulse when a bomb bursts in
     * render does not test it.
     */
    protected boolean vibrateOn;
    /**
     * Starts at 30000 or the value from Settings, and run raises it to score whenever score passes
     * it, so the HUD shows the best score including the running game.
     */
    protected int highScore;

    /**
     * Handles the keys that GameCanvas(true) still reports as events; movement and fire are polled
     * with getKeyStates in run. Key -7 toggles pause. Key -6 drops a bomb, or returns to the menu
     * while paused. Canvas keys 0, * and # also drop a bomb. All keys are ignored
     * after game over.
     */
    public final void keyPressed(int key) {
        if (gameOver) {
            return;
        }
        if (key == -7) {
            // Pause toggling is ignored while levelEnded is set, so it cannot cut into the fade or
            // the level-complete tally.
            if (!levelEnded) {
                if (paused) {
                    // resume from pause
                    startLoop();
                    // paused is cleared after startLoop, so hideNotify still reads the game as
                    // paused until the new thread has been started.
                    paused = false;
                }
                else
                    showPause();
            }
        }
        else if (key == -6) {
            if (paused) {
                // The loop was already stopped by showPause, so leaving for the menu here needs no
                // stopLoop.
                game.showMenu();
                game.clearMenuFlag();
            }
            else
                fire();
        }
        else if (key == KEY_NUM0)
            fire();
        else if (key == KEY_STAR)
            fire();
        else if (key == KEY_POUND) {
            fire();
        }
    }

    /**
     * Owning object used to show the menu, clear its flag, set needsInit and vibrate.
     */
    private FiringShark game;
    /**
     * run compares this with the current thread each pass, so replacing or nulling it makes an
     * older loop thread exit.
     */
    private Thread thread;
    private boolean running;
    private LayerManager layers;
    /**
     * Holds the tile layers, player, shadow, shot and bomb sprites, explosions and images used
     * here.
     */
    private Stage sprites;
    /**
     * Key state bits from the latest getKeyStates poll in run.
     */
    private int lastKeys;
    private int score;
    /**
     * playerX and playerY are copied back from the player sprite after each frame's moves;
     * spawnBullets, fire, render and the enemies' target calls read these copies.
     */
    private int playerX;
    private int playerY;
    /**
     * When true, run skips play and draws the corner fade instead; startLevel clears it.
     */
    private boolean levelEnded;
    private boolean gameOver;
    /**
     * Counts frames on the game-over box; on the level-complete screen it holds the bonus points
     * still to be added to score.
     */
    private short gameOverTimer;
    private byte lives;
    /**
     * Next score at which a life is added; it goes up by 30000 after each award.
     */
    private int nextLifeScore;
    /**
     * Passed to Stage.loadLevel and raised by one when the level-complete tally ends.
     */
    private byte level;
    /**
     * Checkpoint in 512-unit steps of distance: startLevel restarts at distance stage * 512, and
     * run raises it (up to 6) as the player passes each multiple of 512 alive.
     */
    private byte stage;
    private byte bombs;
    /**
     * Horizontal pan of the view, kept between -80 and 0 by the movement code and centred at -40
     * at each start.
     */
    private int scrollX;
    /**
     * Vertical position of both tile layers; startLevel sets it to distance - 4192, and run
     * increments it together with distance.
     */
    private int scrollY;
    /**
     * Progress through the level, one unit per playing frame from stage * 512 up to 4192; all
     * spawn tables, waves and end events are keyed on it.
     */
    private int distance;
    /**
     * Direction code from the keys: 0 none, 1 up, 2 left, 5 right, 6 down; only 2 and 5 are
     * compared to decide whether a bank sequence must restart.
     */
    private byte animState;
    /**
     * Bank animation timer, 0 to 21, moved by advanceAnim and retreatAnim.
     */
    private byte animTimer;
    /**
     * Byte frame clock: run wraps it from 60 back to 0, so it cycles 0 to 59 in play; the intro
     * starts it at -128 and counts up to 59 first.
     */
    private byte frameCounter;
    private boolean introActive;
    private boolean paused;
    /**
     * Set from distance 3904 on: input is ignored, the player is steered to the centre, and hits
     * are cleared.
     */
    private boolean bossPhase;
    private boolean popupVisible;
    /**
     * Equal to the formation variant whose clear raised the popup; render picks the drawn shape
     * from it.
     */
    private byte popupKind;
    /**
     * Steps of the popup's upward drift; it is hidden after the sixteenth step.
     */
    private byte popupTimer;
    private int popupX;
    private int popupY;
    private boolean flashActive;
    /**
     * Flash animation step 0 to 5 drawn at targetX, targetY.
     */
    private byte flashFrame;
    /**
     * Four volleys: volley i lights shots i, i+4, i+8, i+12 and i+16 as the weapon level needs, so
     * a shot index mod 4 gives its volley, and the slot frees when shots[i] is destroyed.
     */
    private boolean shotFired[] = new boolean[4];
    /**
     * Frames since volley i was fired, counted while shots[i] is on screen; the next volley may
     * fire once this passes 15, and the value also picks the shot's frame.
     */
    private short shotTimers[] = new short[4];
    /**
     * Shot pattern 1 to 4: 1 fires two shots, 2 three, 3 four and 4 five per volley; startLevel
     * resets it to 1 and a collected missile of kind 0 raises it.
     */
    private byte weaponLevel;
    // shared scratch value: loop index, tile value read by the target checks, drawShot frame
    private int counter;
    // shared scratch index for inner loops and the fade-out transition
    private byte subCounter;
    // fade-out size; also reused as a random pick and as the bonus bomb tally
    private int fadeStep;
    // tile column of a shot; also reused as the bonus tally timer at the end of a level
    private int tileCol;
    /**
     * Tile row of a shot or bomb, set before checkLeftTarget or checkRightTarget is called.
     */
    private int tileRow;
    private boolean bombActive;
    /**
     * Bomb timeline driven by render: 0 to 32 the bomb image rises, 33 to 81 the blast sprites are
     * placed, then it returns to 0; run tests blast collisions while it is above 32.
     */
    private byte bombFrame;
    /**
     * bombX and bombY are the bomb's screen position; during the intro they instead hold the
     * shadow's offset from the player, starting at 6 and 7.
     */
    private int bombX;
    private int bombY;
    /**
     * Set by any collision during a frame; run turns it into a lost life and the big explosion,
     * except in the boss phase where it is cleared.
     */
    private boolean playerHit;
    private boolean rightTargetExploding;
    private boolean leftTargetExploding;
    /**
     * Hits taken by the left ground target; once it explodes the same counter counts explosion
     * cycles.
     */
    private byte leftTargetCount;
    private byte rightTargetCount;
    /**
     * targetX and targetY place the hit flash; from distance 4000 in the boss phase they are
     * reused as the shadow's offset from the player.
     */
    private int targetX;
    private int targetY;
    /**
     * Random 0, 16 or 32 pixel offsets applied to the target explosion sprites each explosion
     * cycle.
     */
    private byte centerOffsetX;
    private byte centerOffsetY;
    /**
     * Holds the frame start time, then is reused as the milliseconds left to sleep.
     */
    private long frameStart;
    private EnemyManager enemyWave;
    private boolean enemyWaveActive;
    private boolean formationActive;
    private EnemyFormation formation;
    /**
     * Mode argument passed to EnemyFormation.spawn, chosen anew for each formation.
     */
    private byte spawnMode;
    /**
     * Index 0 to 7 of the last formation pattern, kept so the next pattern differs; during the
     * boss phase it holds the bomb count saved for the level-complete tally.
     */
    private byte lastSpawnIndex;
    private Missile missile;
    private Boss boss;
    private Enemy2 fighters[] = new Enemy2[1];
    private Turret turrets[] = new Turret[4];
    private Bomber bombers[] = new Bomber[1];
    private Boat boats[] = new Boat[2];
    private Mine mines[] = new Mine[12];
    /**
     * Passed to each fighter's launch call.
     */
    private byte fighterBulletSpeed = 3;
    /**
     * Spawn tables hold one row per pool slot, so the row count must equal the pool size. Each row
     * lists, in ascending order, the distances at which that slot spawns. Parallel arrays give the
     * map x (plus scrollX) and the other spawn arguments, and each SpawnIndexes
     * array holds its slots' next entries.
     */
    private short fighterSpawnTimes[][] = {
        {
            2304
        }
    };
    private short fighterSpawnXs[][] = {
        {
            192
        }
    };
    private byte fighterVariants[][] = {
        {
            1
        }
    };
    private boolean fighterMovesUp[][] = {
        {
            true
        }
    };
    private byte fighterSpawnIndexes[] = new byte[fighters.length];
    /**
     * Turret slot 0 spawns twice, at 2864 and at 3680; slots 1 to 3 spawn once.
     */
    private short turretSpawnTimes[][] = {
        {
            2864, 3680
        }, {
            2896
        }, {
            3072
        }, {
            3104
        }
    };
    private short turretSpawnXs[][] = {
        {
            96, 240
        }, {
            128
        }, {
            176
        }, {
            144
        }
    };
    private byte turretSpawnIndexes[] = new byte[turrets.length];
    private short bomberSpawnTimes[][] = {
        {
            832
        }
    };
    private short bomberSpawnXs[][] = {
        {
            154
        }
    };
    private byte bomberSpawnIndexes[] = new byte[bombers.length];
    private short boatSpawnTimes[][] = {
        {
            1140, 1688
        }, {
            690, 1716
        }
    };
    private short boatSpawnXs[][] = {
        {
            320, 320
        }, {
            100, 360
        }
    };
    /**
     * boatDirections and boatPathEnds supply the third and fourth Boat.spawn arguments for the
     * matching entry.
     */
    private byte boatDirections[][] = {
        {
            4, 4
        }, {
            2, 4
        }
    };
    private short boatPathEnds[][] = {
        {
            1392, 1872
        }, {
            910, 1952
        }
    };
    private byte boatSpawnIndexes[] = new byte[boats.length];
    /**
     * Twelve rows, one per mine slot. Each row lines up entry for entry with mineSpawnXs,
     * mineSpawnYs and mineRoutes, which must keep the same lengths.
     */
    private short mineSpawnTimes[][] = {
        {
            244, 710, 1268, 1946, 2420
        }, {
            244, 710, 1316, 1912, 2420
        }, {
            594, 1176, 1736, 2298, 3182
        }, {
            636, 1232, 1764, 2116, 3540
        }, {
            836, 1292, 1764, 2116, 3580
        }, {
            876, 1348, 1856, 2182, 3620
        }, {
            876, 1504, 1856, 2182, 3612
        }, {
            1350, 1946, 2298, 3072
        }, {
            1398, 1946, 2298, 3182
        }, {
            1024, 1524, 2000, 2420, 3652
        }, {
            1566, 2000, 2500, 3692
        }, {
            1608, 2048, 2552, 3206
        }
    };
    private short mineSpawnXs[][] = {
        {
            -32, 142, 124, 230, 142
        }, {
            -74, 172, 140, 278, 206
        }, {
            332, 24, 44, 266, 112
        }, {
            332, 110, 320, 24, -42
        }, {
            -36, -32, 364, 72, -42
        }, {
            -42, -46, 64, 174, -42
        }, {
            -82, 80, 44, 126, 316
        }, {
            82, 174, -30, 160
        }, {
            82, 126, -84, 206
        }, {
            38, -30, 174, 78, 316
        }, {
            -30, 126, -30, 316
        }, {
            -30, -30, 332, 160
        }
    };
    private short mineSpawnYs[][] = {
        {
            -30, -30, -30, -30, -30
        }, {
            -30, -30, -30, -32, -30
        }, {
            -30, -30, -32, 12, 60
        }, {
            12, -30, -32, -30, -30
        }, {
            -16, -32, -32, -30, 10
        }, {
            24, 26, 60, 56, 50
        }, {
            24, -32, -32, 56, -30
        }, {
            -80, -30, -30, 158
        }, {
            -32, -30, -30, 60
        }, {
            64, -32, -30, -30, 10
        }, {
            10, -30, -28, 50
        }, {
            52, 78, -28, 134
        }
    };
    /**
     * Last argument of Mine.spawn for the matching entry.
     */
    private byte mineRoutes[][] = {
        {
            8, 10, 10, 22, 1
        }, {
            8, 10, 10, 13, 1
        }, {
            9, 13, 10, 7, 26
        }, {
            9, 14, 21, 22, 19
        }, {
            11, 15, 21, 22, 19
        }, {
            12, 17, 23, 22, 19
        }, {
            12, 5, 10, 22, 27
        }, {
            16, 22, 6, 25
        }, {
            16, 22, 6, 25
        }, {
            20, 18, 10, 1, 27
        }, {
            18, 10, 6, 27
        }, {
            19, 24, 7, 10
        }
    };
    private byte mineSpawnIndexes[] = new byte[mines.length];
    /**
     * Glyph code rows drawn by TextRenderer; by index: 1 pause box, 2 blinking label over the
     * score, 3 label over the high score, 4 and 5 left and right of the pause bar, 6 game-over
     * box, 7 to 9 the bomb bonus lines, 10 heading and 11 to 13 the lines below it on the
     * level-complete screen.
     */
    private static final byte messages[][] = {
        {
            70, 80, 83, 58
        }, {
            80, 32, 65, 32, 85, 32, 83, 32, 69
        }, {
            49, 85, 80
        }, {
            72, 73, 71, 72, 32, 83, 67, 79, 82, 69
        }, {
            77, 69, 78, 85
        }, {
            82, 69, 83, 85, 77, 69
        }, {
            71, 65, 77, 69, 32, 79, 86, 69, 82
        }, {
            32, 32, 61, 32, 51, 48, 48, 48, 32, 80, 79, 73, 78, 84, 83
        }, {
            66, 79, 78, 85, 83
        }, {
            80, 79, 73, 78, 84, 83
        }, {
            68, 69, 77, 79, 32, 79, 86, 69, 82
        }, {
            73, 102, 32, 121, 111, 117, 32, 101, 110, 106, 111, 121, 101, 100,
            32, 116, 104, 105, 115, 32, 102, 114, 101, 101, 32, 100, 101, 109, 
            111, 44
        }, {
            112, 108, 101, 97, 115, 101, 32, 103, 111, 32, 116, 111, 32, 78, 
            111, 107, 105, 97, 32, 83, 116, 111, 114, 101, 32, 97, 110, 100
        }, {
            98, 117, 121, 32, 99, 111, 111, 108, 32, 103, 97, 109, 101, 115, 
            32, 98, 121, 32, 71, 82, 80, 32, 33, 33, 33
        }
    };

    public GameScreen(FiringShark game) {
        // GameCanvas(true) stops game-key events, so movement and fire are read by polling
        // getKeyStates in run.
        super(true);
        this.game = game;
        setFullScreenMode(true);
        // One off-screen Graphics is used for all drawing, and nothing appears until
        // flushGraphics.
        graphics = getGraphics();
        sprites = new Stage();
        missile = new Missile();
        boss = new Boss();
        // Every enemy pool object is built once here and reused across levels; startLevel only
        // deactivates them.
        for (int n = 0; n < fighters.length; n++) {
            fighters[n] = new Enemy2();
        }

        for (int n = 0; n < turrets.length; n++) {
            turrets[n] = new Turret();
        }

        for (int n = 0; n < bombers.length; n++) {
            bombers[n] = new Bomber();
        }

        for (int n = 0; n < boats.length; n++) {
            boats[n] = new Boat();
        }

        for (int n = 0; n < mines.length; n++) {
            mines[n] = new Mine();
        }

        enemyWave = new EnemyManager();
        formation = new EnemyFormation();
        // Static sprite references held in GameUtils are cleared whenever a new screen is built.
        GameUtils.enemy3Sprite = null;
        GameUtils.cannonSprite = null;
        GameUtils.bulletSprite = null;
        GameUtils.turretSprite = null;
        GameUtils.tankSprite = null;
        highScore = 30000;
        // The saved high score replaces the default only when Settings.load reports success.
        if (Settings.load()) {
            highScore = Settings.highScore;
        }
    }

    /**
     * Prepares a new game; startLevel must follow, since layers and sprites are not touched here.
     * introActive makes that startLevel play the intro, and zeroed spawn indexes make every table
     * entry pending again.
     */
    protected final void resetVariables() {
        gameOverTimer = 0;
        fadeStep = 0;
        stage = 0;
        score = 0;
        level = 1;
        lives = 3;
        nextLifeScore = 30000;
        bombs = 3;
        introActive = true;
        bossPhase = false;
        paused = false;
        gameOver = false;
        levelEnded = false;
        for (int i = 0; i < fighters.length; i++)
            fighterSpawnIndexes[i] = 0;

        for (int j = 0; j < turrets.length; j++)
            turretSpawnIndexes[j] = 0;

        for (int k = 0; k < bombers.length; k++)
            bomberSpawnIndexes[k] = 0;

        for (int l = 0; l < boats.length; l++)
            boatSpawnIndexes[l] = 0;

        for (int i = 0; i < mines.length; i++)
            mineSpawnIndexes[i] = 0;

    }

    private void clearScreen() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Rebuilds the level at the current checkpoint: every pool is cleared, the layers are reloaded
     * for level, and distance, scroll, player, weapon and bomb state are reset. It also runs after
     * each lost life, following updateSpawnIndexes.
     */
    protected final void startLevel() {
        GameUtils.spawnCount = 0;
        sprites.hideBombs();
        missile.reset();
        boss.deactivate();
        for (int i = 0; i < fighters.length; i++) {
            fighters[i].hide();
        }

        for (int j = 0; j < turrets.length; j++) {
            turrets[j].deactivate();
        }

        for (int k = 0; k < bombers.length; k++)
            bombers[k].deactivate();

        for (int l = 0; l < boats.length; l++) {
            boats[l].deactivate();
        }

        for (int i = 0; i < mines.length; i++) {
            mines[i].deactivate();
        }

        enemyWave.reset();
        formation.hideAll();
        enemyWaveActive = false;
        formationActive = false;
        // The old LayerManager and tile layers are released before loadLevel builds new ones, and
        // System.gc is called at the end.
        layers = null;
        sprites.backLayer = null;
        sprites.frontLayer = null;
        layers = new LayerManager();
        sprites.loadLevel(layers, level);
        // Checkpoint restart: stage 3 gives distance 1536 and scrollY -4192 + 1536 = -2656.
        distance = stage << 9;
        scrollX = -40;
        scrollY = -4192 + distance;
        // Non-zero start mode makes the first formation of a level use mode 0 while weaponLevel is
        // below 4.
        spawnMode = 2;
        lastSpawnIndex = -1;
        animTimer = 0;
        weaponLevel = 1;
        animState = 0;
        // Bombs are topped up to three but a larger stock is kept.
        if (bombs < 3) {
            bombs = 3;
        }
        bombFrame = 0;
        // Starting shadow offset for the intro; run moves it while the player climbs.
        bombX = 6;
        bombY = 7;
        bombActive = false;
        popupVisible = false;
        flashActive = false;
        playerHit = false;
        leftTargetCount = 0;
        rightTargetCount = 0;
        leftTargetExploding = false;
        rightTargetExploding = false;
        sprites.explosion.setVisible(false);
        sprites.explosionCopy.setVisible(false);
        sprites.backLayer.setPosition(scrollX, scrollY);
        sprites.frontLayer.setPosition(scrollX, scrollY);
        // Centres the player horizontally: 120 minus half the sprite width.
        playerX = 120 - sprites.playerWidth / 2;
        if (introActive) {
            // The intro starts the frame clock at -128 and raises stage after distance was
            // computed, so the first run starts at distance 0 but the first restart point is 512.
            frameCounter = -128;
            stage++;
            // The intro player starts at the bottom edge and is inserted just above the last two
            // layers; run moves it forward at the end of the intro. LayerManager.insert removes a
            // layer already present before inserting it.
            playerY = 320;
            sprites.player.setFrameSequence(Stage.climbFrames);
            layers.insert(sprites.player, layers.getSize() - 2);
        }
        else {
            frameCounter = 0;
            playerY = 220;
            sprites.player.setFrameSequence(Stage.steadyFrames);
        }
        sprites.player.setPosition(playerX, playerY);
        sprites.player.setVisible(true);
        sprites.shadow.setFrameSequence(Stage.steadyFrames);
        sprites.shadow.setVisible(false);
        sprites.bigExplosion.setVisible(false);
        // Only the first four shots own volley state; the rest are just hidden.
        for (int i = 0; i < sprites.shots.length; i++) {
            if (i < 4) {
                shotFired[i] = false;
                shotTimers[i] = 0;
            }
            sprites.shots[i].setVisible(false);
        }

        // On level 1 at stage 6 (restart distance 3072), turret slots 0 and 1 would normally have
        // spawned at 2864 and 2896, so they are placed here directly.
        if (level == 1 && stage == 6) {
            turrets[0].spawn(layers, 0, 1, 3);
            turrets[0].setPosition(128 + scrollX, 144);
            turrets[1].spawn(layers, 0, 1, 3);
            turrets[1].setPosition(96 + scrollX, 176);
        }
        // Reading the key state clears presses latched before the level started.
        getKeyStates();
        clearScreen();
        System.gc();
        levelEnded = false;
    }

    /**
     * Starts a new game thread each time. stopLoop only clears the flag, so the old thread ends
     * after its current pass, as it does once a newer thread has replaced it.
     */
    public final void startLoop() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clears the flag and the thread reference; the running thread still finishes its current pass
     * before the loop test fails.
     */
    public final void stopLoop() {
        running = false;
        thread = null;
    }

    /**
     * Ground target hit test. The caller must set counter to the front-layer cell under a shot or
     * bomb and tileRow to its row. Only cells 491 to 498 in rows 66 to 69 count, and only once
     * turrets 2 and 3 are dead. Every counted hit starts the flash and returns true so the caller
     * spends the shot. The sixteenth hit (leftTargetCount > 15) starts the destruction: 500 points
     * and the explosion sprite.
     */
    private boolean checkLeftTarget() {
        if (!leftTargetExploding && counter > 490 && counter < 499 && turrets[2].dying && turrets[3].dying && tileRow > 65 && tileRow < 70) {
            leftTargetCount++;
            if (leftTargetCount > 15) {
                leftTargetExploding = true;
                score += 500;
                sprites.explosion.setVisible(true);
                centerOffsetX = (byte)(GameUtils.randomBelow(3) << 4);
                centerOffsetY = (byte)(GameUtils.randomBelow(3) << 4);
                sprites.explosion.setPosition(144 + scrollX + centerOffsetX, distance - 3136 + centerOffsetY);
                // leftTargetCount restarts at 0 because the run loop reuses it to count explosion
                // cycles, and the target is finished after four of them.
                leftTargetCount = 0;
            }
            flashActive = true;
            flashFrame = 0;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Mirror of checkLeftTarget for the right target: same cell range 491 to 498, rows 79 to 82,
     * requires turrets 0 and 1 dying, and explodes on the sixteenth hit at map x 96, 2928 units
     * above distance. Its row range does not overlap the left one, so one cell passes at most one
     * of the two checks.
     */
    private boolean checkRightTarget() {
        if (!rightTargetExploding && counter > 490 && counter < 499 && turrets[0].dying && turrets[1].dying && tileRow > 78 && tileRow < 83) {
            rightTargetCount++;
            if (rightTargetCount > 15) {
                rightTargetExploding = true;
                score += 500;
                sprites.explosionCopy.setVisible(true);
                centerOffsetX = (byte)(GameUtils.randomBelow(3) << 4);
                centerOffsetY = (byte)(GameUtils.randomBelow(3) << 4);
                sprites.explosionCopy.setPosition(96 + scrollX + centerOffsetX, distance - 2928 + centerOffsetY);
                rightTargetCount = 0;
            }
            flashActive = true;
            flashFrame = 0;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Repositions each spawn slot's next index around counter = 512 * stage before a restart, so
     * entries before the checkpoint count as spawned. Each call moves an index by at most one:
     * from 0 it rises when the first entry is below counter; otherwise it falls when the current
     * and previous entries are both at or above counter. Example: mine slot 0 at 0 with stage 3
     * (counter 1536) rises to 1 since 244 < 1536; boat slot 0 at 2 with stage 2 (counter 1024)
     * falls to 1 since 1688 >= 1024. run then spawns every entry below the current distance.
     */
    private void updateSpawnIndexes() {
        counter = 512 * stage;
        for (subCounter = 0; subCounter < fighters.length; subCounter++) {
            if (fighterSpawnIndexes[subCounter] < fighterSpawnTimes[subCounter].length) {
                if (fighterSpawnIndexes[subCounter] > 0) {
                    if (fighterSpawnTimes[subCounter][fighterSpawnIndexes[subCounter]] >= counter && fighterSpawnTimes[subCounter][fighterSpawnIndexes[subCounter] - 1] >= counter) {
                        fighterSpawnIndexes[subCounter]--;
                    }
                }
                else
                if (fighterSpawnTimes[subCounter][fighterSpawnIndexes[subCounter]] < counter) {
                    fighterSpawnIndexes[subCounter]++;
                }
            }
            else
            if (fighterSpawnTimes[subCounter][fighterSpawnIndexes[subCounter] - 1] >= counter) {
                fighterSpawnIndexes[subCounter]--;
            }
        }
        for (subCounter = 0; subCounter < turrets.length; subCounter++) {
            if (turretSpawnIndexes[subCounter] < turretSpawnTimes[subCounter].length) {
                if (turretSpawnIndexes[subCounter] > 0) {
                    if (turretSpawnTimes[subCounter][turretSpawnIndexes[subCounter]] >= counter && turretSpawnTimes[subCounter][turretSpawnIndexes[subCounter] - 1] >= counter) {
                        turretSpawnIndexes[subCounter]--;
                    }
                }
                else
                if (turretSpawnTimes[subCounter][turretSpawnIndexes[subCounter]] < counter) {
                    turretSpawnIndexes[subCounter]++;
                }
            }
            else
            if (turretSpawnTimes[subCounter][turretSpawnIndexes[subCounter] - 1] >= counter) {
                turretSpawnIndexes[subCounter]--;
            }
        }
        for (subCounter = 0; subCounter < bombers.length; subCounter++) {
            if (bomberSpawnIndexes[subCounter] < bomberSpawnTimes[subCounter].length) {
                if (bomberSpawnIndexes[subCounter] > 0) {
                    if (bomberSpawnTimes[subCounter][bomberSpawnIndexes[subCounter]] >= counter && bomberSpawnTimes[subCounter][bomberSpawnIndexes[subCounter] - 1] >= counter) {
                        bomberSpawnIndexes[subCounter]--;
                    }
                }
                else
                if (bomberSpawnTimes[subCounter][bomberSpawnIndexes[subCounter]] < counter) {
                    bomberSpawnIndexes[subCounter]++;
                }
            }
            else
            if (bomberSpawnTimes[subCounter][bomberSpawnIndexes[subCounter] - 1] >= counter) {
                bomberSpawnIndexes[subCounter]--;
            }
        }
        for (subCounter = 0; subCounter < boats.length; subCounter++) {
            if (boatSpawnIndexes[subCounter] < boatSpawnTimes[subCounter].length) {
                if (boatSpawnIndexes[subCounter] > 0) {
                    if (boatSpawnTimes[subCounter][boatSpawnIndexes[subCounter]] >= counter && boatSpawnTimes[subCounter][boatSpawnIndexes[subCounter] - 1] >= counter) {
                        boatSpawnIndexes[subCounter]--;
                    }
                }
                else
                if (boatSpawnTimes[subCounter][boatSpawnIndexes[subCounter]] < counter) {
                    boatSpawnIndexes[subCounter]++;
                }
            }
            else
            if (boatSpawnTimes[subCounter][boatSpawnIndexes[subCounter] - 1] >= counter) {
                boatSpawnIndexes[subCounter]--;
            }
        }
        for (subCounter = 0; subCounter < mines.length; subCounter++) {
            if (mineSpawnIndexes[subCounter] < mineSpawnTimes[subCounter].length) {
                if (mineSpawnIndexes[subCounter] > 0) {
                    if (mineSpawnTimes[subCounter][mineSpawnIndexes[subCounter]] >= counter && mineSpawnTimes[subCounter][mineSpawnIndexes[subCounter] - 1] >= counter) {
                        mineSpawnIndexes[subCounter]--;
                    }
                }
                else
                if (mineSpawnTimes[subCounter][mineSpawnIndexes[subCounter]] < counter) {
                    mineSpawnIndexes[subCounter]++;
                }
            }
            else
            if (mineSpawnTimes[subCounter][mineSpawnIndexes[subCounter] - 1] >= counter) {
                mineSpawnIndexes[subCounter]--;
            }
        }
    }

    /**
     * Hides shot index and adds points; a leading shot (index below 4) also frees its volley and
     * resets its timer, which lets spawnBullets fire that volley again.
     */
    private void destroySprite(int index, int points) {
        if (index < 4) {
            shotFired[index] = false;
            shotTimers[index] = 0;
        }
        sprites.shots[index].setVisible(false);
        score += points;
    }

    /**
     * Shifts everything in world coordinates by one pixel opposite to the pan, so it stays fixed
     * on the map while scrollX changes. left is true when scrollX decreases (player moving right),
     * which moves things one pixel left.
     */
    private void scrollWorld(boolean left) {
        for (int i = 0; i < sprites.shots.length; i++) {
            if (sprites.shots[i].isVisible()) {
                if (!left)
                    sprites.shots[i].move(1, 0);
                else
                sprites.shots[i].move(-1, 0);
            }
        }

        if (sprites.bigExplosion.isVisible()) {
            if (!left)
                sprites.bigExplosion.move(1, 0);
            else
            sprites.bigExplosion.move(-1, 0);
        }
        if (boss.isAlive()) {
            boss.moveHorizontal(left);
        }
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].isActive()) {
                fighters[i].scroll(left);
            }
        }

        for (int i = 0; i < turrets.length; i++) {
            if (turrets[i].isActive()) {
                turrets[i].scroll(left);
            }
        }

        for (int i = 0; i < bombers.length; i++) {
            if (bombers[i].isActive()) {
                bombers[i].scroll(left);
            }
        }

        for (int i = 0; i < boats.length; i++) {
            if (boats[i].isAlive()) {
                boats[i].moveSideways(left);
            }
        }

        for (int i = 0; i < mines.length; i++) {
            if (mines[i].isActive()) {
                mines[i].scroll(left);
            }
        }

        if (enemyWaveActive) {
            enemyWave.scroll(left);
        }
    }

    /**
     * Fires volleys in a chain: volley 0 when slots 0 and 1 are both free, and volley k (1 to 3)
     * once volley k-1 has been on screen more than 15 frames. Shots start 4 px below the player's
     * top at x playerX + 11 plus offsets; for example weaponLevel 3 places shots 0, 4, 8 and 12 at
     * -2, +2, -8 and +8.
     */
    private void spawnBullets() {
        if (!shotFired[0] && !shotFired[1]) {
            shotFired[0] = true;
            // Even weapon levels add a centre shot, which is the volley's leading shot.
            if (weaponLevel % 2 == 0) {
                sprites.shots[0].setVisible(true);
                sprites.shots[0].setPosition(playerX + 11, playerY + 4);
            }
            if (weaponLevel == 1) {
                sprites.shots[0].setVisible(true);
                sprites.shots[4].setVisible(true);
                sprites.shots[0].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[4].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 2) {
                sprites.shots[4].setVisible(true);
                sprites.shots[8].setVisible(true);
                sprites.shots[4].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[8].setPosition(playerX + 11 - 8, playerY + 4);
            }
            else
            if (weaponLevel == 3) {
                sprites.shots[0].setVisible(true);
                sprites.shots[4].setVisible(true);
                sprites.shots[8].setVisible(true);
                sprites.shots[12].setVisible(true);
                sprites.shots[0].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[4].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[8].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[12].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 4) {
                sprites.shots[4].setVisible(true);
                sprites.shots[8].setVisible(true);
                sprites.shots[12].setVisible(true);
                sprites.shots[16].setVisible(true);
                sprites.shots[4].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[8].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[12].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[16].setPosition(playerX + 11 - 8, playerY + 4);
            }
        }
        // The three blocks below repeat the volley-0 layout for volleys 1, 2 and 3, with every
        // shot index raised by the volley number.
        if (!shotFired[1] && shotTimers[0] > 15) {
            shotFired[1] = true;
            if (weaponLevel % 2 == 0) {
                sprites.shots[1].setVisible(true);
                sprites.shots[1].setPosition(playerX + 11, playerY + 4);
            }
            if (weaponLevel == 1) {
                sprites.shots[1].setVisible(true);
                sprites.shots[5].setVisible(true);
                sprites.shots[1].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[5].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 2) {
                sprites.shots[5].setVisible(true);
                sprites.shots[9].setVisible(true);
                sprites.shots[5].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[9].setPosition(playerX + 11 - 8, playerY + 4);
            }
            else
            if (weaponLevel == 3) {
                sprites.shots[1].setVisible(true);
                sprites.shots[5].setVisible(true);
                sprites.shots[9].setVisible(true);
                sprites.shots[13].setVisible(true);
                sprites.shots[1].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[5].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[9].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[13].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 4) {
                sprites.shots[5].setVisible(true);
                sprites.shots[9].setVisible(true);
                sprites.shots[13].setVisible(true);
                sprites.shots[17].setVisible(true);
                sprites.shots[5].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[9].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[13].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[17].setPosition(playerX + 11 - 8, playerY + 4);
            }
        }
        if (!shotFired[2] && shotTimers[1] > 15) {
            shotFired[2] = true;
            if (weaponLevel % 2 == 0) {
                sprites.shots[2].setVisible(true);
                sprites.shots[2].setPosition(playerX + 11, playerY + 4);
            }
            if (weaponLevel == 1) {
                sprites.shots[2].setVisible(true);
                sprites.shots[6].setVisible(true);
                sprites.shots[2].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[6].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 2) {
                sprites.shots[6].setVisible(true);
                sprites.shots[10].setVisible(true);
                sprites.shots[6].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[10].setPosition(playerX + 11 - 8, playerY + 4);
            }
            else
            if (weaponLevel == 3) {
                sprites.shots[2].setVisible(true);
                sprites.shots[6].setVisible(true);
                sprites.shots[10].setVisible(true);
                sprites.shots[14].setVisible(true);
                sprites.shots[2].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[6].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[10].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[14].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 4) {
                sprites.shots[6].setVisible(true);
                sprites.shots[10].setVisible(true);
                sprites.shots[14].setVisible(true);
                sprites.shots[18].setVisible(true);
                sprites.shots[6].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[10].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[14].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[18].setPosition(playerX + 11 - 8, playerY + 4);
            }
        }
        if (!shotFired[3] && shotTimers[2] > 15) {
            shotFired[3] = true;
            if (weaponLevel % 2 == 0) {
                sprites.shots[3].setVisible(true);
                sprites.shots[3].setPosition(playerX + 11, playerY + 4);
            }
            if (weaponLevel == 1) {
                sprites.shots[3].setVisible(true);
                sprites.shots[7].setVisible(true);
                sprites.shots[3].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[7].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 2) {
                sprites.shots[7].setVisible(true);
                sprites.shots[11].setVisible(true);
                sprites.shots[7].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[11].setPosition(playerX + 11 - 8, playerY + 4);
            }
            else
            if (weaponLevel == 3) {
                sprites.shots[3].setVisible(true);
                sprites.shots[7].setVisible(true);
                sprites.shots[11].setVisible(true);
                sprites.shots[15].setVisible(true);
                sprites.shots[3].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[7].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[11].setPosition(playerX + 11 - 8, playerY + 4);
                sprites.shots[15].setPosition(playerX + 11 + 8, playerY + 4);
            }
            else
            if (weaponLevel == 4) {
                sprites.shots[7].setVisible(true);
                sprites.shots[11].setVisible(true);
                sprites.shots[15].setVisible(true);
                sprites.shots[19].setVisible(true);
                sprites.shots[7].setPosition(playerX + 11 + 2, playerY + 4);
                sprites.shots[11].setPosition(playerX + 11 - 2, playerY + 4);
                sprites.shots[15].setPosition(playerX + 11 + 8, playerY + 4);
                sprites.shots[19].setPosition(playerX + 11 - 8, playerY + 4);
            }
        }
    }

    /**
     * Bank ramp: frame 1 at timer 10, frame 2 at 20, and the timer stops at 21 so the held bank
     * stays on frame 2.
     */
    private void advanceAnim() {
        animTimer++;
        if (animTimer == 10) {
            sprites.player.setFrame(1);
            sprites.shadow.setFrame(1);
        }
        else
        if (animTimer == 20) {
            sprites.player.setFrame(2);
            sprites.shadow.setFrame(2);
        }
        if (animTimer > 21) {
            animTimer = 21;
        }
    }

    /**
     * Unwinds the bank: frame 1 when the timer reaches 9 and the steady sequence at 0. From 21 it
     * takes 12 frames to reach frame 1 and 21 to return to steady.
     */
    private void retreatAnim() {
        if (animTimer > 0) {
            animTimer--;
            if (animTimer == 9) {
                sprites.player.setFrame(1);
                sprites.shadow.setFrame(1);
            }
            else
            if (animTimer == 0) {
                sprites.player.setFrameSequence(Stage.steadyFrames);
                sprites.shadow.setFrameSequence(Stage.steadyFrames);
            }
        }
    }

    /**
     * Outline of a 5 by 9 pixel box with its top-left corner at x, y; the score popups are built
     * from these and single lines.
     */
    private void drawBracket(int x, int y) {
        graphics.drawLine(x, y, x, y + 8);
        graphics.drawLine(x, y + 8, x + 4, y + 8);
        graphics.drawLine(x + 4, y, x + 4, y + 8);
        graphics.drawLine(x, y, x + 4, y);
    }

    /**
     * Draws one frame over the painted layers: player marker, flash, bomb, enemy extras, HUD,
     * popup, life and bomb icons, then the game-over or level-complete screens. It changes state
     * as it goes: it steps the flash, bomb and popup, counts game-over frames and the bonus tally,
     * and can end the level.
     */
    private void render() {
        layers.paint(graphics, 0, 0);
        // This block runs on one frame in four, so fighter extras and the player's marker line
        // flicker.
        if (frameCounter % 4 == 0) {
            for (int i = 0; i < fighters.length; i++) {
                if (fighters[i].isVisible()) {
                    fighters[i].draw(graphics);
                }
            }

            graphics.setColor(239, 239, 239);
            // In the boss phase the marker is the straight line before distance 4000 and the
            // frame-shifted drawShot line between 4001 and 4191.
            if (!playerHit) {
                if (!introActive && !bossPhase) {
                    graphics.drawLine(playerX + 12, playerY + 1, playerX + 19, playerY + 1);
                }
                else
                if (introActive) {
                    if (playerY < 220) {
                        drawShot();
                    }
                }
                else
                if (bossPhase) {
                    if (distance < 4000) {
                        graphics.drawLine(playerX + 12, playerY + 1, playerX + 19, playerY + 1);
                    }
                    if (distance > 4000 && distance < 4192) {
                        drawShot();
                    }
                }
            }
        }
        if (flashActive) {
            // Six flash frames, each image cell shown for two of them: flashFrame / 2 * 20 gives x
            // 0, 0, 20, 20, 40, 40 in a 20 px strip.
            graphics.drawRegion(sprites.bumpImage, flashFrame / 2 * 20, 0, 20, 20, Sprite.TRANS_NONE, targetX, targetY, Graphics.TOP | Graphics.LEFT);
            flashFrame++;
            if (flashFrame == 6) {
                flashActive = false;
            }
        }
        if (bombActive) {
            // Rising phase: the image cell steps every 8 frames through an 8 px wide strip (x 0,
            // 8, 16, 24), and the bomb climbs 3 px per frame, 99 px over frames 0 to 32.
            if (bombFrame < 33) {
                if (bombFrame == 0) {
                    Sound.play(3);
                }
                int frame;
                if (bombFrame < 8) {
                    frame = 0;
                }
                else
                if (bombFrame < 16) {
                    frame = 1;
                }
                else
                if (bombFrame < 24) {
                    frame = 2;
                }
                else {
                    frame = 3;
                }
                graphics.drawRegion(sprites.bombImage, frame << 3, 0, 8, 14, Sprite.TRANS_NONE, bombX, bombY, Graphics.TOP | Graphics.LEFT);
                bombY -= 3;
                // At frame 32 the bomb bursts with sound and a 48 ms vibration; this vibration
                // does not check vibrateOn.
                if (bombFrame == 32) {
                    Sound.play(1);
                    FiringShark.vibrate(48);
                }
            }
            else if (bombFrame < 82) {
                sprites.arrangeBombs(bombX, bombY, bombFrame);
            }
            else {
                bombActive = false;
                // Set to -1 so the increment below leaves it at 0 for the next bomb.
                bombFrame = -1;
            }
            bombFrame++;
        }
        if (enemyWaveActive) {
            enemyWave.draw(graphics);
        }
        if (formationActive) {
            formation.draw(graphics);
        }
        // The label over the score shows for frames below 46, so it is hidden for 14 of every 60
        // frames and shown throughout the negative intro frames.
        if (frameCounter < 46) {
            TextRenderer.drawGlyphs(graphics, messages[2], 8, 0);
        }
        // Score and high score are drawn with seven digits at y 8.
        TextRenderer.drawNumber(graphics, score, 7, 8, 8);
        TextRenderer.drawGlyphs(graphics, messages[3], 80, 0);
        TextRenderer.drawNumber(graphics, highScore, 7, 104, 8);
        if (popupVisible) {
            int x = popupX;
            int y = popupY;
            // The popup colour is chosen at random each frame from the upper half of each channel.
            graphics.setColor(GameUtils.randomRange(127, 255), GameUtils.randomRange(127, 255), GameUtils.randomRange(127, 255));
            // popupKind equals the formation variant, so each shape goes with that variant's
            // award: 0 gave 500, 1 gave 250 and 2 gave 1000.
            if (popupKind == 0) {
                graphics.drawLine(x, y, x + 4, y);
                graphics.drawLine(x, y, x, y + 4);
                graphics.drawLine(x, y + 4, x + 4, y + 4);
                graphics.drawLine(x + 4, y + 4, x + 4, y + 8);
                graphics.drawLine(x, y + 8, x + 4, y + 8);
                drawBracket(x + 7, y);
                drawBracket(x + 14, y);
            }
            else
            if (popupKind == 1) {
                graphics.drawLine(x, y, x + 4, y);
                graphics.drawLine(x + 4, y, x + 4, y + 4);
                graphics.drawLine(x, y + 4, x + 4, y + 4);
                graphics.drawLine(x, y + 4, x, y + 8);
                graphics.drawLine(x, y + 8, x + 4, y + 8);
                graphics.drawLine(x + 7, y, x + 11, y);
                graphics.drawLine(x + 7, y, x + 7, y + 4);
                graphics.drawLine(x + 7, y + 4, x + 11, y + 4);
                graphics.drawLine(x + 11, y + 4, x + 11, y + 8);
                graphics.drawLine(x + 7, y + 8, x + 11, y + 8);
                drawBracket(x + 14, y);
            }
            else
            if (popupKind == 2) {
                graphics.drawLine(x, y, x, y + 8);
                graphics.drawLine(x, y, x - 2, y + 2);
                drawBracket(x + 3, y);
                drawBracket(x + 10, y);
                drawBracket(x + 17, y);
            }
            // One step on each frame divisible by 6 (ten per 60-frame cycle): the popup rises a
            // pixel, and after 16 steps, about 96 frames, it is hidden.
            if (frameCounter % 6 == 0) {
                popupY--;
                popupTimer++;
                if (popupTimer > 15) {
                    popupVisible = false;
                    popupTimer = 0;
                }
            }
        }
        for (int id = 0; id < lives; id++) {
            // Life icons stack leftward from the right edge: icon id sits at 240 - (glyphWidth +
            // 1) * (id + 1).
            TextRenderer.drawGlyph(graphics, 128, 240 - (TextRenderer.glyphWidth + 1) * (id + 1), 320 - TextRenderer.glyphHeight);
        }

        for (int id = 0; id < bombs; id++) {
            // Bomb icons run rightward from x 0 along the bottom row.
            TextRenderer.drawGlyph(graphics, 129, (TextRenderer.glyphWidth + 1) * id, 320 - TextRenderer.glyphHeight);
        }

        if (gameOver) {
            gameOverTimer++;
            // The main loop stops advancing distance once the game is lost, so it is counted here.
            distance++;
            graphics.setColor(0, 0, 0);
            // The box's corner arc follows |30 - frameCounter| * 3, so it swings between 0 and 90
            // over each 60-frame cycle.
            graphics.fillRoundRect(70, 142, 100, 36, Math.abs(30 - frameCounter) * 3, Math.abs(30 - frameCounter) * 3);
            graphics.setColor(255, 255, 0);
            graphics.drawRoundRect(70, 142, 100, 36, Math.abs(30 - frameCounter) * 3, Math.abs(30 - frameCounter) * 3);
            // Text is centred at x 120 by subtracting half of glyphWidth times the row length.
            TextRenderer.drawGlyphs(graphics, messages[6], 120 - TextRenderer.glyphWidth * messages[6].length / 2, 160 - TextRenderer.glyphHeight / 2);
            if (gameOverTimer >= 220) {
                // Key input is ignored for the first 220 frames; the read at 220 clears earlier
                // presses, so only a key held or pressed later, or frame 800, ends the screen.
                if (gameOverTimer == 220) {
                    getKeyStates();
                }
                if (gameOverTimer == 800 || getKeyStates() != 0) {
                    gameOverTimer = 0;
                    fadeStep = 0;
                    // With gameOver set, the fade that follows in run returns to the menu instead
                    // of restarting.
                    levelEnded = true;
                }
            }
        }
        // level complete: remaining bombs are converted into bonus points
        if (!gameOver && distance == 4192) {
            // tileCol, zeroed when the boss phase began, counts frames here, and fadeStep counts
            // the bomb icons already converted.
            tileCol++;
            if (frameCounter > 11) {
                TextRenderer.drawGlyphs(graphics, messages[10], 120 - TextRenderer.glyphWidth * messages[10].length / 2, 32);
            }
            for (subCounter = 11; subCounter < 14; subCounter++) {
                TextRenderer.drawGlyphs(graphics, messages[subCounter], 120 - TextRenderer.glyphWidth * messages[subCounter].length / 2, 48 + (subCounter - 11 << 3));
            }

            TextRenderer.drawGlyphs(graphics, messages[7], 120 - TextRenderer.glyphWidth * messages[7].length / 2, 88);
            TextRenderer.drawGlyph(graphics, 129, 120 - TextRenderer.glyphWidth * messages[7].length / 2, 88);
            TextRenderer.drawGlyphs(graphics, messages[8], 120 - TextRenderer.glyphWidth * messages[7].length / 2 + (TextRenderer.glyphWidth << 2), 104);
            TextRenderer.drawNumber(graphics, gameOverTimer, 5, 120 - TextRenderer.glyphWidth * messages[7].length / 2 + (TextRenderer.glyphWidth << 1), 120);
            TextRenderer.drawGlyphs(graphics, messages[9], 120 - TextRenderer.glyphWidth * messages[7].length / 2 + (TextRenderer.glyphWidth << 3), 120);
            // Every 30 frames one bomb becomes 3000 bonus points. Example with two bombs: at 30
            // frames the tally is 3000, at 30 more 6000 and bombs 0; from frame 65 of that count,
            // 100 moves from tally to score each frame, taking 60 frames.
            if (tileCol % 30 == 0 && bombs > 0) {
                gameOverTimer += 3000;
                bombs--;
                fadeStep++;
                tileCol = 0;
                Sound.play(3);
            }
            for (int l = 0; l < fadeStep; l++)
                TextRenderer.drawGlyph(graphics, 129, 120 - TextRenderer.glyphWidth * messages[7].length / 2 + (l * TextRenderer.glyphWidth << 1), 136);

            if (gameOverTimer > 0 && bombs == 0 && tileCol > 64) {
                score += 100;
                gameOverTimer -= 100;
            }
            // After 513 counted frames since the last conversion the level ends. Bombs come back
            // from lastSpawnIndex, where they were saved when the boss phase began, and level
            // advances before the menu is shown.
            if (tileCol > 512) {
                bombs = lastSpawnIndex;
                stopLoop();
                clearScreen();
                level++;
                levelEnded = true;
                game.needsInit = true;
                game.showMenu();
                game.clearMenuFlag();
            }
        }
        flushGraphics(0, 0, 240, 320);
    }

    /**
     * Launches a bomb 10 px above the player's top; one bomb at a time, and not during the intro,
     * the boss phase or a death.
     */
    private void fire() {
        if (!bombActive && !introActive && !bossPhase && !playerHit && bombs > 0) {
            bombActive = true;
            bombs--;
            bombFrame = 0;
            bombX = playerX + 12;
            bombY = playerY - 10;
        }
    }

    /**
     * The marker line rises by the player's current frame index (0 to 2), following the climb
     * frames; counter is overwritten with that index.
     */
    private void drawShot() {
        counter = sprites.player.getFrame();
        graphics.drawLine(playerX + 12, playerY + 4 - counter, playerX + 19, playerY + 4 - counter);
    }

    /**
     * Leaving the screen mid-play pauses the game; the loop is stopped here only when the level
     * has ended or the game is over. showNotify restarts it only in those cases, so a paused game
     * waits for key -7.
     */
    public final void hideNotify() {
        if (!gameOver && !paused && !levelEnded) {
            showPause();
        }
        if (levelEnded || gameOver) {
            stopLoop();
        }
    }

    public final void showNotify() {
        if (levelEnded || gameOver) {
            startLoop();
        }
    }

    /**
     * Animates the pause overlay in 21 steps of 30 ms on the calling thread: a bar grows from 1 to
     * 21 px at the bottom while its colour darkens, and the box's corner arc shrinks from 58 to
     * 18. stopLoop only clears the flag, so the game thread may still finish the frame it is
     * drawing.
     */
    private void showPause() {
        paused = true;
        stopLoop();
        for (int i = 1; i < 22; i++) {
            graphics.setColor(255 - i * 12, 255 - i * 7, 0);
            graphics.fillRect(0, 320 - i, 240, i);
            graphics.setColor(0, 0, 0);
            graphics.drawLine(0, 319 - i, 239, 319 - i);
            TextRenderer.drawGlyphs(graphics, messages[4], 8, 327 - i);
            TextRenderer.drawGlyphs(graphics, messages[5], 184, 327 - i);
            graphics.setColor(0, 0, 0);
            graphics.fillRoundRect(70, 142, 100, 36, 60 - (i << 1), 60 - (i << 1));
            graphics.setColor(255, 255, 0);
            graphics.drawRoundRect(70, 142, 100, 36, 60 - (i << 1), 60 - (i << 1));
            TextRenderer.drawGlyphs(graphics, messages[1], 120 - TextRenderer.glyphWidth * messages[1].length / 2, 160 - TextRenderer.glyphHeight / 2);
            delay(30);
            flushGraphics(0, 0, 240, 320);
        }

    }

    /**
     * Busy-waits on the clock instead of sleeping, holding the calling thread for the whole time.
     */
    private static void delay(int millis) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < millis)
            ;
    }

    // Main game loop - runs while game is active and handles all updates and rendering per frame
    public final void run() {
        // The identity test lets an older thread left running by startLoop end on its next pass.
        while (running && thread == Thread.currentThread()) {
            frameStart = System.currentTimeMillis();
            if (!levelEnded) {
                // During the intro the clock climbs from -128 and is not wrapped until it reaches
                // 60.
                frameCounter++;
                if (frameCounter == 60) {
                    frameCounter = 0;
                }
                if (!playerHit) {
                    if (!introActive && !bossPhase) {
                        lastKeys = getKeyStates();
                        // Left and right are exclusive. Moving left shifts the player 2 px; while
                        // scrollX is below 0 the view also pans 1 px, scrollWorld shifts the world
                        // with it, and the bank animation advances. At the left edge the bank
                        // unwinds instead.
                        if ((lastKeys & LEFT_PRESSED) != 0) {
                            if (playerX > 0) {
                                sprites.player.move(-2, 0);
                                if (scrollX < 0) {
                                    if (animState != 2) {
                                        animTimer = 0;
                                        animState = 2;
                                        sprites.player.setFrameSequence(Stage.bankLeftFrames);
                                        sprites.shadow.setFrameSequence(Stage.bankLeftFrames);
                                    }
                                    advanceAnim();
                                    scrollX++;
                                    scrollWorld(false);
                                }
                            }
                            else {
                                retreatAnim();
                            }
                        }
                        else
                        if ((lastKeys & RIGHT_PRESSED) != 0) {
                            if (playerX + sprites.playerWidth < 240) {
                                sprites.player.move(2, 0);
                                if (scrollX > -80) {
                                    if (animState != 5) {
                                        animTimer = 0;
                                        animState = 5;
                                        sprites.player.setFrameSequence(Stage.bankRightFrames);
                                        sprites.shadow.setFrameSequence(Stage.bankRightFrames);
                                    }
                                    advanceAnim();
                                    scrollX--;
                                    scrollWorld(true);
                                }
                            }
                            else {
                                retreatAnim();
                            }
                        }
                        // Up and down are tested separately from left and right and call
                        // retreatAnim. A held diagonal keeps the player unbanked: the direction
                        // code becomes 1 or 6, so the next left or right frame restarts the bank
                        // at timer 0, and retreatAnim brings it straight back to 0 and the steady
                        // sequence.
                        if ((lastKeys & UP_PRESSED) != 0) {
                            if (animState != 1) {
                                animState = 1;
                            }
                            retreatAnim();
                            // The player may not rise above y 16, where the score rows are drawn.
                            if (playerY > 16) {
                                sprites.player.move(0, -2);
                            }
                        }
                        else
                        if ((lastKeys & DOWN_PRESSED) != 0) {
                            if (animState != 6) {
                                animState = 6;
                            }
                            retreatAnim();
                            if (playerY + sprites.playerHeight < 320) {
                                sprites.player.move(0, 2);
                            }
                        }
                        // When autoFireOn is set, spawnBullets runs every frame without the key, and
                        // this test prevents a second call in the same frame.
                        if ((lastKeys & FIRE_PRESSED) != 0 && !autoFireOn) {
                            spawnBullets();
                        }
                        // No keys at all also unwinds the bank.
                        if (lastKeys == 0) {
                            animState = 0;
                            retreatAnim();
                        }
                        if (autoFireOn)
                            spawnBullets();
                    }
                }
                // Distance stays still during the early intro (frameCounter -128 to -17) and
                // stops at 4192, the level end. After game over render counts it.
                if (!gameOver && frameCounter > -17 && distance < 4192) {
                    distance++;
                }
                if (introActive) {
                    // The player climbs 2 px per frame while the clock is below -18: values -127
                    // to -19, 109 frames, take it from y 320 to 102.
                    if (frameCounter < -18) {
                        sprites.player.move(0, -2);
                    }
                    if (frameCounter == 6) {
                        sprites.player.setFrame(1);
                    }
                    if (frameCounter == 30) {
                        sprites.player.setFrame(2);
                    }
                    // The intro ends when the clock first reaches 59: the player moves up to 38
                    // layers from the end so it draws above most layers, and latched keys are
                    // cleared before control starts.
                    if (frameCounter == 59) {
                        sprites.player.setFrameSequence(Stage.steadyFrames);
                        introActive = false;
                        layers.insert(sprites.player, layers.getSize() - 38);
                        getKeyStates();
                    }
                }
                if (!bossPhase) {
                    // The boss phase starts at distance 3904 unless the player is dying. The bomb
                    // count is saved for the level-complete tally, which spends bombs, and the
                    // tally's counters are zeroed.
                    if (!playerHit && distance > 3903) {
                        bossPhase = true;
                        lastSpawnIndex = bombs;
                        tileCol = 0;
                        fadeStep = 0;
                    }
                }
                else {
                    // Each boss-phase frame steers the player 2 px toward x-centre 120 and y 192,
                    // and pans scrollX back toward -40 through scrollWorld.
                    if (playerX + sprites.playerWidth / 2 < 120) {
                        sprites.player.move(2, 0);
                    }
                    if (playerX + sprites.playerWidth / 2 > 120) {
                        sprites.player.move(-2, 0);
                    }
                    if (playerY > 192) {
                        sprites.player.move(0, -2);
                    }
                    if (playerY < 192) {
                        sprites.player.move(0, 2);
                    }
                    if (scrollX < -40) {
                        scrollX++;
                        scrollWorld(false);
                    }
                    if (scrollX > -40) {
                        scrollX--;
                        scrollWorld(true);
                    }
                    retreatAnim();
                    // From distance 4000 the climb frames play backwards (2, then 1 at 4032, then
                    // 0 at 4064), and the shadow offset restarts at 29, 27.
                    if (distance == 4000) {
                        sprites.player.setFrameSequence(Stage.climbFrames);
                        sprites.player.setFrame(2);
                        targetX = 29;
                        targetY = 27;
                    }
                    if (distance == 4032) {
                        sprites.player.setFrame(1);
                    }
                    if (distance == 4064) {
                        sprites.player.setFrame(0);
                    }
                }
                // All moves for the frame are done, so the sprite's position becomes the player's
                // position for collisions and drawing.
                playerX = sprites.player.getX();
                playerY = sprites.player.getY();
                // The layers are reset to the stored scroll and then moved one pixel down with
                // scrollY under the same test as distance, so the map scrolls one pixel per
                // distance unit.
                sprites.backLayer.setPosition(scrollX, scrollY);
                sprites.frontLayer.setPosition(scrollX, scrollY);
                if (frameCounter > -17 && distance < 4192) {
                    sprites.backLayer.move(0, 1);
                    sprites.frontLayer.move(0, 1);
                    scrollY++;
                }
                // Every shot rises 6 px per frame; the weapon level adds sideways drift by index
                // group. At level 4 shots 4 to 7 drift +1, 8 to 11 -1, 12 to 15 +2 and 16 to 19
                // -2, so the pattern fans out from the +2, -2, +8 and -8 start offsets.
                for (counter = 0; counter < sprites.shots.length; counter++) {
                    if (sprites.shots[counter].isVisible()) {
                        if (weaponLevel < 2) {
                            sprites.shots[counter].move(0, -6);
                        }
                        else
                        if (weaponLevel == 2) {
                            if (counter < 4) {
                                sprites.shots[counter].move(0, -6);
                            }
                            else
                            if (counter < 8) {
                                sprites.shots[counter].move(1, -6);
                            }
                            else {
                                sprites.shots[counter].move(-1, -6);
                            }
                        }
                        else
                        if (weaponLevel == 3) {
                            if (counter < 4) {
                                // At level 3 the two inner columns bend outward by 2 px on frames
                                // divisible by 5, while the outer pair drift 1 px per frame.
                                if (frameCounter % 5 == 0) {
                                    sprites.shots[counter].move(-2, 0);
                                }
                                sprites.shots[counter].move(0, -6);
                            }
                            else
                            if (counter < 8) {
                                if (frameCounter % 5 == 0) {
                                    sprites.shots[counter].move(2, 0);
                                }
                                sprites.shots[counter].move(0, -6);
                            }
                            else
                            if (counter < 12) {
                                sprites.shots[counter].move(-1, -6);
                            }
                            else {
                                sprites.shots[counter].move(1, -6);
                            }
                        }
                        else
                        if (weaponLevel == 4) {
                            if (counter < 4) {
                                sprites.shots[counter].move(0, -6);
                            }
                            else
                            if (counter < 8) {
                                sprites.shots[counter].move(1, -6);
                            }
                            else
                            if (counter < 12) {
                                sprites.shots[counter].move(-1, -6);
                            }
                            else
                            if (counter < 16) {
                                sprites.shots[counter].move(2, -6);
                            }
                            else {
                                sprites.shots[counter].move(-2, -6);
                            }
                        }
                        // Picks the volley whose index matches this shot mod 4 and sets the frame
                        // from that volley's timer: 2 on launch, 1 at 6 frames, 0 at 12.
                        for (subCounter = 0; subCounter < 4; subCounter++) {
                            if ((counter - subCounter) % 4 == 0) {
                                if (shotTimers[subCounter] == 0) {
                                    sprites.shots[counter].setFrame(2);
                                }
                                else
                                if (shotTimers[subCounter] == 6) {
                                    sprites.shots[counter].setFrame(1);
                                }
                                else
                                if (shotTimers[subCounter] == 12) {
                                    sprites.shots[counter].setFrame(0);
                                }
                            }
                        }

                        // Only leading shots advance the volley timers that spawnBullets and the
                        // frame choice read.
                        if (counter < 4) {
                            shotTimers[counter]++;
                        }
                        // A shot is removed once its bottom (y + 9) has left the top of the
                        // screen.
                        if (sprites.shots[counter].getY() + 9 < 0) {
                            destroySprite(counter, 0);
                        }
                    }
                }

                if (sprites.player.isVisible()) {
                    if (!introActive && !bossPhase) {
                        // The shadow sits 29 px right and 27 px below the player and shows only on
                        // even frames, so it flickers.
                        sprites.shadow.setPosition(playerX + 29, playerY + 27);
                    }
                    if (bossPhase) {
                        if (distance < 4000) {
                            sprites.shadow.setPosition(playerX + 29, playerY + 27);
                        }
                        if (distance > 4000 && distance < 4192) {
                            // Between 4001 and 4191 the shadow offset shrinks by one in x every 8
                            // units, and in y too after 4008, drawing it toward the player.
                            sprites.shadow.setPosition(playerX + targetX, playerY + targetY);
                            if (distance % 8 == 0) {
                                targetX--;
                                if (distance > 4008) {
                                    targetY--;
                                }
                            }
                        }
                    }
                    if (frameCounter % 2 == 0) {
                        sprites.shadow.setVisible(true);
                    }
                    else {
                        sprites.shadow.setVisible(false);
                    }
                    // Intro shadow: hidden while the player is below y 202; its offset grows one
                    // px in x every 6 frames after -84 and in y after -66.
                    if (introActive) {
                        if (playerY > 202) {
                            sprites.shadow.setVisible(false);
                        }
                        sprites.shadow.setPosition(playerX + bombX, playerY + bombY);
                        if (frameCounter > -84 && frameCounter % 6 == 0) {
                            bombX++;
                            if (frameCounter > -66) {
                                bombY++;
                            }
                        }
                    }
                }
                // The death explosion steps every 6 frames; when it wraps to frame 0 it is hidden
                // and, unless the game is over, levelEnded starts the fade to the checkpoint
                // restart.
                if (sprites.bigExplosion.isVisible() && frameCounter % 6 == 0) {
                    sprites.bigExplosion.nextFrame();
                    if (sprites.bigExplosion.getFrame() == 0) {
                        if (!gameOver) {
                            fadeStep = 0;
                            levelEnded = true;
                        }
                        sprites.bigExplosion.setVisible(false);
                    }
                }
                // Formations come at distances 672, 1184, 1696, 2208 and 2720. Below weaponLevel 4
                // the mode alternates between 0 and 2, or 1 on a 1-in-24 draw when no missile is
                // showing; from weaponLevel 4 it is 2 or 1 each time. The pattern index is drawn
                // from 0 to 7 until it differs from the previous one.
                if (distance >= 672 && distance <= 2720 && (distance - 160) % 512 == 0) {
                    if (spawnMode == 0) {
                        spawnMode = 2;
                        if (!missile.isVisible() && GameUtils.randomBelow(24) == 0) {
                            spawnMode = 1;
                        }
                    }
                    else
                    if (weaponLevel < 4) {
                        spawnMode = 0;
                    }
                    else {
                        spawnMode = 2;
                        if (!missile.isVisible() && GameUtils.randomBelow(24) == 0) {
                            spawnMode = 1;
                        }
                    }
                    do {
                        fadeStep = GameUtils.randomBelow(8);
                    } while (fadeStep == lastSpawnIndex);
                    lastSpawnIndex = (byte) fadeStep;
                    formation.spawn(layers, lastSpawnIndex, spawnMode);
                    formationActive = true;
                }
                if (formation.anyAlive()) {
                    formation.update();
                    for (counter = 0; counter < sprites.shots.length; counter++) {
                        // Each shot that hits a formation member is spent and scores 200.
                        if (formation.checkHit(sprites.shots[counter])) {
                            destroySprite(counter, 200);
                        }
                    }

                    if (formation.checkHit(sprites.player)) {
                        playerHit = true;
                    }
                    // enemiesLeft reaching 0 means the whole formation was downed; it is set back
                    // to 6 for the next one and the variant's award, popup and missile follow.
                    if (formation.enemiesLeft == 0) {
                        formation.enemiesLeft = 6;
                        // score popup where the last formation member fell
                        popupX = formation.lastX - 3;
                        popupY = formation.lastY + 3;
                        // The popup is kept between x 1 and 216 and at or below y 16, so it stays
                        // on screen and clear of the score rows.
                        if (popupX <= 0) {
                            popupX = 1;
                        }
                        if (popupX > 216) {
                            popupX = 216;
                        }
                        if (popupY < 16) {
                            popupY = 16;
                        }
                        switch (formation.variant) {
                            case 0:
                                score += 500;
                                break;
                            case 1:
                                score += 250;
                                break;
                            case 2:
                                score += 1000;
                                break;
                        }
                        popupKind = formation.variant;
                        popupVisible = true;
                        popupTimer = 0;
                        // Variants 0 and 1 release the missile from the last member's position
                        // with a count of 3 or 5; the last flag is true when that member was in
                        // the right half (lastX + 7 at or past 120).
                        if (formation.variant != 2) {
                            if (formation.variant == 0) {
                                counter = 3;
                            }
                            else {
                                counter = 5;
                            }
                            if (formation.lastX + 7 < 120) {
                                missile.launch(formation.lastX, formation.lastY, formation.variant, counter, false);
                            }
                            else {
                                missile.launch(formation.lastX, formation.lastY, formation.variant, counter, true);
                            }
                            // Inserted at index 1 so the missile draws above nearly every layer.
                            layers.insert(missile, 1);
                        }
                    }
                    // During the blast each bomb sprite that checkHit reports scores 200, tested
                    // again every blast frame.
                    if (bombFrame > 32) {
                        for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                            if (formation.checkHit(sprites.bombs[subCounter])) {
                                score += 200;
                            }
                        }

                    }
                    formationActive = true;
                }
                else {
                    formationActive = false;
                }
                // EnemyManager waves come every 212 units from 80 (80, 292, 504 and so on) up to 3880.
                // The last argument rises from 2 to 6 in 800-unit bands; for example, distance
                // 2200 gives 4.
                if (distance > 0 && distance < 3880 && (distance - 80) % 212 == 0) {
                    // The player position is passed before spawning and again each update, so new
                    // and running wave members aim at the current spot.
                    enemyWave.setPlayerPosition(playerX, playerY);
                    if (distance < 800) {
                        enemyWave.spawn(layers, 1, 2);
                    }
                    else
                    if (distance < 1600) {
                        enemyWave.spawn(layers, 1, 3);
                    }
                    else
                    if (distance < 2400) {
                        enemyWave.spawn(layers, 1, 4);
                    }
                    else
                    if (distance < 3200) {
                        enemyWave.spawn(layers, 1, 5);
                    }
                    else
                    if (distance < 4000) {
                        enemyWave.spawn(layers, 1, 6);
                    }
                }
                if (enemyWave.anyVisible()) {
                    enemyWave.setPlayerPosition(playerX, playerY);
                    enemyWave.update();
                    if (enemyWave.playerHit) {
                        playerHit = true;
                    }
                    for (counter = 0; counter < sprites.shots.length; counter++) {
                        if (enemyWave.collidesWithAny(sprites.shots[counter])) {
                            destroySprite(counter, 200);
                        }
                    }

                    if (enemyWave.collidesWithAny(sprites.player)) {
                        playerHit = true;
                    }
                    // Blast sprites first remove wave bullets they overlap, then score 200 for
                    // each wave enemy they touch.
                    if (bombFrame > 32) {
                        for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                            enemyWave.clearBulletsHitting(sprites.bombs[subCounter]);
                            if (enemyWave.collidesWithAny(sprites.bombs[subCounter])) {
                                score += 200;
                            }
                        }

                    }
                    enemyWaveActive = true;
                }
                else {
                    enemyWaveActive = false;
                }
                if (missile.isVisible()) {
                    missile.update();
                    // Touching the missile collects it: kind 0 raises weaponLevel, kind 1 adds a
                    // life, and any other kind only removes it.
                    if (missile.collidesWith(sprites.player, false)) {
                        switch (missile.kind) {
                            case 0:
                                weaponLevel++;
                                break;
                            case 1:
                                lives++;
                                break;
                        }
                        missile.reset();
                        Sound.play(2);
                    }
                }
                // The boss appears once at distance 3352, at map x 136 shifted by the current pan.
                if (distance == 3352) {
                    boss.spawn(layers, 136 + scrollX, 3);
                }
                if (boss.isAlive()) {
                    boss.setTarget(playerX, playerY);
                    boss.update();
                    if (boss.playerHit) {
                        playerHit = true;
                    }
                    for (counter = 0; counter < sprites.shots.length; counter++) {
                        if (boss.takeHit(sprites.shots[counter])) {
                            destroySprite(counter, 50);
                            if (boss.dead) {
                                // The boss pays 50 per hit plus 950 on the killing hit.
                                score += 950;
                            }
                        }
                    }

                    // Blast sprites score like shots on the boss: 50 per hit and 950 more on the
                    // killing hit.
                    if (bombFrame > 32) {
                        for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                            boss.clearShotsHitBy(sprites.bombs[subCounter]);
                            if (boss.takeHit(sprites.bombs[subCounter])) {
                                score += 50;
                                if (boss.dead) {
                                    score += 950;
                                }
                            }
                        }

                    }
                }
                for (counter = 0; counter < fighters.length; counter++) {
                    // A slot spawns its next entry once distance passes it, with the table x
                    // shifted by scrollX so it lands at the same map position whatever the pan;
                    // the index then moves to the following entry.
                    if (fighterSpawnIndexes[counter] < fighterSpawnTimes[counter].length && distance > fighterSpawnTimes[counter][fighterSpawnIndexes[counter]]) {
                        fighters[counter].launch(layers, fighterSpawnXs[counter][fighterSpawnIndexes[counter]] + scrollX, fighterVariants[counter][fighterSpawnIndexes[counter]], fighterBulletSpeed, fighterMovesUp[counter][fighterSpawnIndexes[counter]]);
                        fighterSpawnIndexes[counter]++;
                    }
                    if (fighters[counter].isActive()) {
                        fighters[counter].setTarget(playerX, playerY);
                        fighters[counter].update();
                        if (fighters[counter].hitPlayer) {
                            playerHit = true;
                        }
                        for (subCounter = 0; subCounter < sprites.shots.length; subCounter++) {
                            // Fighters pay 30 per hit and 470 more when the hit kills, 500 in all.
                            if (fighters[counter].checkHit(sprites.shots[subCounter])) {
                                destroySprite(subCounter, 30);
                                if (fighters[counter].dead) {
                                    score += 470;
                                }
                            }
                        }

                        if (bombFrame > 32) {
                            for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                                fighters[counter].removeBulletsHitting(sprites.bombs[subCounter]);
                                if (fighters[counter].checkHit(sprites.bombs[subCounter])) {
                                    score += 30;
                                    if (fighters[counter].dead) {
                                        score += 470;
                                    }
                                }
                            }

                        }
                        // Contact with a live fighter kills the player, and the fighter is told
                        // through hitPlayer.
                        if (!fighters[counter].dead && fighters[counter].collidesWith(sprites.player, true)) {
                            playerHit = true;
                            fighters[counter].hitPlayer = playerHit;
                        }
                    }
                }

                for (counter = 0; counter < turrets.length; counter++) {
                    if (turretSpawnIndexes[counter] < turretSpawnTimes[counter].length && distance > turretSpawnTimes[counter][turretSpawnIndexes[counter]]) {
                        turrets[counter].spawn(layers, turretSpawnXs[counter][turretSpawnIndexes[counter]] + scrollX, 1, 3);
                        turretSpawnIndexes[counter]++;
                    }
                    if (turrets[counter].isActive()) {
                        turrets[counter].setTarget(playerX, playerY);
                        turrets[counter].update();
                        if (turrets[counter].playerKilled) {
                            playerHit = true;
                        }
                        for (subCounter = 0; subCounter < sprites.shots.length; subCounter++) {
                            if (turrets[counter].takeHit(sprites.shots[subCounter])) {
                                destroySprite(subCounter, 20);
                                // Turrets pay 20 per hit and 300 more when the hit leaves them
                                // dying; dying turrets 0 to 3 also unlock the ground targets.
                                if (turrets[counter].dying) {
                                    score += 300;
                                }
                            }
                        }

                        if (bombFrame > 32) {
                            for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                                turrets[counter].hideMissilesHitBy(sprites.bombs[subCounter]);
                                if (turrets[counter].takeHit(sprites.bombs[subCounter])) {
                                    score += 20;
                                    if (turrets[counter].dying) {
                                        score += 300;
                                    }
                                }
                            }

                        }
                    }
                }

                for (counter = 0; counter < boats.length; counter++) {
                    if (boatSpawnIndexes[counter] < boatSpawnTimes[counter].length && distance > boatSpawnTimes[counter][boatSpawnIndexes[counter]]) {
                        boats[counter].spawn(layers, boatSpawnXs[counter][boatSpawnIndexes[counter]] + scrollX, boatDirections[counter][boatSpawnIndexes[counter]], boatPathEnds[counter][boatSpawnIndexes[counter]]);
                        boatSpawnIndexes[counter]++;
                    }
                    if (boats[counter].isAlive()) {
                        boats[counter].setTarget(playerX, playerY, distance);
                        boats[counter].update();
                        // A boat marked finished, whether by its own update or here because the
                        // player was already hit, sets playerHit.
                        if (playerHit) {
                            boats[counter].finished = true;
                        }
                        if (boats[counter].finished) {
                            playerHit = true;
                        }
                        for (subCounter = 0; subCounter < sprites.shots.length; subCounter++) {
                            // Boats pay 120 per hit and 60 more when the hit sets exploding.
                            if (boats[counter].hit(sprites.shots[subCounter])) {
                                destroySprite(subCounter, 120);
                                if (boats[counter].exploding) {
                                    score += 60;
                                }
                            }
                        }

                        if (bombFrame > 32) {
                            for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                                boats[counter].clearBulletsHitting(sprites.bombs[subCounter]);
                                if (boats[counter].hit(sprites.bombs[subCounter])) {
                                    score += 120;
                                    if (boats[counter].exploding) {
                                        score += 60;
                                    }
                                }
                            }

                        }
                    }
                }

                // Mine slots are walked from the last down to the first.
                for (counter = mines.length - 1; counter >= 0; counter--) {
                    if (mineSpawnIndexes[counter] < mineSpawnTimes[counter].length && distance > mineSpawnTimes[counter][mineSpawnIndexes[counter]]) {
                        mines[counter].spawn(layers, mineSpawnXs[counter][mineSpawnIndexes[counter]] + scrollX, mineSpawnYs[counter][mineSpawnIndexes[counter]], mineRoutes[counter][mineSpawnIndexes[counter]]);
                        mineSpawnIndexes[counter]++;
                    }
                    if (mines[counter].isActive()) {
                        mines[counter].setTarget(playerX, playerY);
                        mines[counter].update();
                        if (mines[counter].hitPlayer) {
                            playerHit = true;
                        }
                        for (subCounter = 0; subCounter < sprites.shots.length; subCounter++) {
                            if (mines[counter].onHit(sprites.shots[subCounter])) {
                                destroySprite(subCounter, 160);
                                // A destroyed mine pays 80 on top of the 160 per hit, and its
                                // extra sprites are added to the layers.
                                if (mines[counter].destroyed) {
                                    score += 80;
                                    mines[counter].addLayers(layers);
                                }
                            }
                        }

                        if (bombFrame > 32) {
                            for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                                mines[counter].clearBulletsHitting(sprites.bombs[subCounter]);
                                if (mines[counter].onHit(sprites.bombs[subCounter])) {
                                    score += 160;
                                    if (mines[counter].destroyed) {
                                        score += 80;
                                        mines[counter].addLayers(layers);
                                    }
                                }
                            }

                        }
                    }
                }

                for (counter = 0; counter < bombers.length; counter++) {
                    if (bomberSpawnIndexes[counter] < bomberSpawnTimes[counter].length && distance > bomberSpawnTimes[counter][bomberSpawnIndexes[counter]]) {
                        bombers[counter].spawn(layers, bomberSpawnXs[counter][bomberSpawnIndexes[counter]] + scrollX, 3);
                        bomberSpawnIndexes[counter]++;
                    }
                    if (bombers[counter].isActive()) {
                        bombers[counter].setPlayerPosition(playerX, playerY);
                        bombers[counter].update();
                        if (bombers[counter].hitPlayer) {
                            playerHit = true;
                        }
                        for (subCounter = 0; subCounter < sprites.shots.length; subCounter++) {
                            if (bombers[counter].checkHit(sprites.shots[subCounter])) {
                                // Bombers pay 10 per shot hit and 190 more on the kill; the blast
                                // pays only on the kill, 200.
                                destroySprite(subCounter, 10);
                                if (bombers[counter].dead) {
                                    score += 190;
                                }
                            }
                        }

                        if (bombFrame > 32) {
                            for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                                bombers[counter].clearBulletsHitting(sprites.bombs[subCounter]);
                                if (bombers[counter].checkHit(sprites.bombs[subCounter]) && bombers[counter].dead) {
                                    score += 200;
                                }
                            }

                        }
                    }
                }

                // shots hitting the ground targets under the front tile layer
                for (subCounter = 0; subCounter < sprites.shots.length; subCounter++) {
                    if (sprites.shots[subCounter].isVisible()) {
                        // Shot to front-layer cell: column (x - scrollX + 4) / 16 and row (y -
                        // scrollY + 3) / 16. Example: a shot at x 100, y 50 with scrollX -40 and
                        // scrollY -1000 reads cell 9, 65. Only columns 0 to 19 are read.
                        tileCol = (sprites.shots[subCounter].getX() - scrollX + 4) / 16;
                        tileRow = (sprites.shots[subCounter].getY() - scrollY + 3) / 16;
                        if (tileCol >= 0 && tileCol < 20) {
                            counter = sprites.frontLayer.getCell(tileCol, tileRow);
                            if (checkLeftTarget()) {
                                // The flash is drawn 5 px left of the shot, and the shot is spent
                                // for 20 points.
                                targetX = sprites.shots[subCounter].getX() - 5;
                                targetY = sprites.shots[subCounter].getY();
                                destroySprite(subCounter, 20);
                            }
                            if (checkRightTarget()) {
                                targetX = sprites.shots[subCounter].getX() - 5;
                                targetY = sprites.shots[subCounter].getY();
                                destroySprite(subCounter, 20);
                            }
                        }
                    }
                }

                if (bombFrame > 32) {
                    for (subCounter = 0; subCounter < sprites.bombs.length; subCounter++) {
                        if (sprites.bombs[subCounter].isVisible() && sprites.bombs[subCounter].getY() > 0) {
                            // Blast sprites use a 12 px offset on both axes and are tested only
                            // below the top edge; each frame of overlap with a counted target cell
                            // scores 20.
                            tileCol = (sprites.bombs[subCounter].getX() - scrollX + 12) / 16;
                            tileRow = (sprites.bombs[subCounter].getY() - scrollY + 12) / 16;
                            if (tileCol >= 0 && tileCol < 20) {
                                counter = sprites.frontLayer.getCell(tileCol, tileRow);
                            }
                            if (checkLeftTarget()) {
                                targetX = sprites.bombs[subCounter].getX() + 6;
                                targetY = sprites.bombs[subCounter].getY() + 6;
                                score += 20;
                            }
                            if (checkRightTarget()) {
                                targetX = sprites.bombs[subCounter].getX() + 6;
                                targetY = sprites.bombs[subCounter].getY() + 6;
                                score += 20;
                            }
                        }
                    }

                }
                // Target explosion: the frame steps every other frame, each wrap counts a cycle
                // and moves the centre, and after four cycles the tiles are repainted at 8, 65,
                // turrets 2 and 3 are hidden, and four mines appear around the spot unless the
                // player is hit.
                if (leftTargetExploding) {
                    if (frameCounter % 2 == 0) {
                        sprites.explosion.nextFrame();
                        if (sprites.explosion.getFrame() == 0) {
                            leftTargetCount++;
                            centerOffsetX = (byte) (GameUtils.randomBelow(3) << 4);
                            centerOffsetY = (byte) (GameUtils.randomBelow(3) << 4);
                            if (leftTargetCount > 3) {
                                sprites.explosion.setVisible(false);
                                sprites.paintPanel(8, 65);
                                turrets[2].setVisible(false);
                                turrets[3].setVisible(false);
                                leftTargetExploding = false;
                                if (!playerHit) {
                                    mines[3].spawn(layers, 144 + scrollX + 2, distance - 3136, 1);
                                    mines[4].spawn(layers, 176 + scrollX - 2, distance - 3136, 1);
                                    mines[5].spawn(layers, 144 + scrollX + 2, distance - 3104, 1);
                                    mines[6].spawn(layers, 176 + scrollX - 2, distance - 3104, 1);
                                }
                            }
                        }
                    }
                    // The explosion is placed from distance every frame, so it scrolls with the
                    // map.
                    sprites.explosion.setPosition(144 + scrollX + centerOffsetX, distance - 3136 + centerOffsetY);
                }
                if (rightTargetExploding) {
                    if (frameCounter % 2 == 0) {
                        sprites.explosionCopy.nextFrame();
                        if (sprites.explosionCopy.getFrame() == 0) {
                            rightTargetCount++;
                            centerOffsetX = (byte) (GameUtils.randomBelow(3) << 4);
                            centerOffsetY = (byte) (GameUtils.randomBelow(3) << 4);
                            if (rightTargetCount > 3) {
                                sprites.explosionCopy.setVisible(false);
                                sprites.paintPanel(5, 78);
                                turrets[0].setVisible(false);
                                turrets[1].setVisible(false);
                                rightTargetExploding = false;
                                if (!playerHit) {
                                    mines[0].spawn(layers, 96 + scrollX + 2, distance - 2928, 1);
                                    mines[1].spawn(layers, 128 + scrollX - 2, distance - 2928, 1);
                                    mines[9].spawn(layers, 96 + scrollX + 2, distance - 2896, 1);
                                    mines[10].spawn(layers, 128 + scrollX - 2, distance - 2896, 1);
                                }
                            }
                        }
                    }
                    sprites.explosionCopy.setPosition(96 + scrollX + centerOffsetX, distance - 2928 + centerOffsetY);
                }
                if (score > highScore) {
                    highScore = score;
                }
                // One extra life per 30000 points, at most one per frame.
                if (score >= nextLifeScore) {
                    lives++;
                    nextLifeScore += 30000;
                }
                // The checkpoint advances at each multiple of 512 past the current one while
                // alive, up to stage 6; for example distance 1536 with stage 2 gives stage 3.
                if (distance % 512 == 0 && !playerHit && distance > 512 * stage && stage < 6) {
                    stage++;
                }
                // Hits during the boss phase are dropped, so the player cannot die there.
                if (bossPhase && playerHit) {
                    playerHit = false;
                }
                if (playerHit) {
                    // Only the first hit frame acts, while the player is still visible: the sprite
                    // is replaced by the big explosion, a life is lost, and at zero lives the
                    // game-over screen starts.
                    if (sprites.player.isVisible()) {
                        sprites.player.setVisible(false);
                        sprites.shadow.setVisible(false);
                        sprites.bigExplosion.setVisible(true);
                        sprites.bigExplosion.setPosition(playerX - 7, playerY - 12);
                        lives--;
                        if (lives <= 0) {
                            gameOver = true;
                            gameOverTimer = 0;
                        }
                        Sound.play(1);
                        if (vibrateOn) {
                            FiringShark.vibrate(120);
                        }
                    }
                }
                render();
            }
            else {
                // Fade: four black corner rectangles grow by 3 px in width and 4 px in height per
                // frame. After 41 frames fadeStep passes 120 with height 160, so the corners cover
                // the 240 by 320 screen; then the game restarts at the checkpoint or, after game
                // over, returns to the menu.
                if (fadeStep == 0) {
                    subCounter = 0;
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, fadeStep, fadeStep + subCounter);
                graphics.fillRect(240 - fadeStep, 0, fadeStep, fadeStep + subCounter);
                graphics.fillRect(0, 320 - fadeStep - subCounter, fadeStep, fadeStep + subCounter);
                graphics.fillRect(240 - fadeStep, 320 - fadeStep - subCounter, fadeStep, fadeStep + subCounter);
                flushGraphics(0, 0, 240, 320);
                delay(10);
                fadeStep += 3;
                subCounter++;
                if (fadeStep > 120) {
                    if (!gameOver) {
                        // Spawn indexes are re-aligned with the checkpoint before startLevel
                        // resets distance to it.
                        updateSpawnIndexes();
                        startLevel();
                    }
                    else {
                        stopLoop();
                        game.needsInit = true;
                        game.showMenu();
                        game.clearMenuFlag();
                    }
                }
            }
            // Pacing: sleeps the rest of a 20 ms frame, or not at all when the frame ran long, for
            // at most 50 frames per second.
            frameStart = 20 - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(frameStart < 0L ? 0L : frameStart);
            }
            catch (InterruptedException ex) {
            }
        }
    }

}
