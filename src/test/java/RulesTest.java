/*
 * Checks game rules on one game started for the whole class and taken past the intro. Each test
 * halts the loop, sets fields or launches sprites directly, runs the loop with runUntil until a
 * condition holds, and then reads the outcome while halted. Before each test, the loop is halted
 * and distance is set back to 10. Spawn tables are byte index arrays alongside arrays of short
 * trigger distances, and spendSpawns moves every index past the end of its table, so that later
 * jumps in distance spawn nothing. Several tests hide or reset what they launched at the end,
 * since all of them share the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game loop rests on, checked on a running game whose loop is stopped between steps. */
public class RulesTest {
    /**
     * Static, so every test in the class works on this one game and its sprites.
     */
    private static GameScreen game;
    private static Stage sprites;

    @BeforeClass
    public static void start() {
        Emulator.start();
        game = Emulator.playPastIntro();
        sprites = (Stage) Emulator.get(game, "sprites");
    }

    /** Early in the level, before the first wave, so that nothing else moves in. */
    @Before
    public void stopEarly() {
        // halt joins the loop thread, so the distance written next is not overwritten by a frame
        // in flight.
        Emulator.halt(game);
        Emulator.set(game, "distance", 10);
    }

    private static void runUntil(String what, Emulator.Condition condition) {
        // Every runUntil ends halted, so each next step of a test starts with the loop stopped.
        game.startLoop();
        Emulator.waitFor(what, condition);
        Emulator.halt(game);
    }

    private static int value(String field) {
        return Emulator.getInt(game, field);
    }

    @Test
    public void restartRewindsTheSpawnTablesToTheCheckpoint() {
        // stage is saved and restored because updateSpawnIndexes reads it as the checkpoint to
        // rewind to; stage 6 stands for a restart at 6 * 512 = 3072.
        byte stage = (byte) value("stage");
        byte[] turrets = (byte[]) Emulator.get(game, "turretSpawnIndexes");
        byte[] bombers = (byte[]) Emulator.get(game, "bomberSpawnIndexes");
        turrets[0] = 2;
        turrets[1] = 1;
        turrets[2] = 0;
        bombers[0] = 0;
        // A Byte must be passed, since stage is a byte field.
        Emulator.set(game, "stage", (byte) 6);
        Emulator.call(game, "updateSpawnIndexes");
        Emulator.set(game, "stage", stage);
        // 3680 comes back after a restart at 3072, 2864 and 2896 stay spent.
        assertEquals(1, turrets[0]);
        assertEquals(1, turrets[1]);
        // 3072 is not passed yet; 832 is, and it is skipped.
        assertEquals(0, turrets[2]);
        assertEquals(1, bombers[0]);
    }

    @Test
    public void everyThirtyThousandPointsGiveOneExtraLife() {
        int lives = value("lives");
        // 29999 is one short of the threshold, so no life is added over the next frames; 30000
        // then adds one and moves nextLifeScore on to 60000.
        Emulator.set(game, "score", 29999);
        runUntil("a few frames", () -> value("distance") > 15);
        assertEquals(lives, value("lives"));
        Emulator.set(game, "score", 30000);
        runUntil("the extra life", () -> value("lives") > lives);
        // distance is pulled back to 10 to run more frames, showing the life is given once and not
        // on every frame while score stays at 30000.
        Emulator.set(game, "distance", 10);
        runUntil("a few frames", () -> value("distance") > 15);
        assertEquals(lives + 1, value("lives"));
        assertEquals(60000, value("nextLifeScore"));
    }

    @Test
    public void pickupsRaiseTheWeaponOrGiveALife() {
        Missile missile = (Missile) Emulator.get(game, "missile");
        int weapon = value("weaponLevel");
        int lives = value("lives");
        // Launched 8 pixels right of the player so it meets the player straight away; kind 0
        // raises weaponLevel, and kind 1 adds a life.
        missile.launch(value("playerX") + 8, value("playerY"), (byte) 0, 3, false);
        runUntil("the power-up", () -> !missile.isVisible());
        assertEquals(weapon + 1, value("weaponLevel"));
        assertEquals(lives, value("lives"));
        missile.launch(value("playerX") + 8, value("playerY"), (byte) 1, 3, false);
        runUntil("the extra life", () -> !missile.isVisible());
        assertEquals(weapon + 1, value("weaponLevel"));
        assertEquals(lives + 1, value("lives"));
    }

    @Test
    public void downingAWholeFormationPaysItsVariantsBonus() {
        EnemyFormation formation = (EnemyFormation) Emulator.get(game, "formation");
        Missile missile = (Missile) Emulator.get(game, "missile");
        // Bonus by variant: 0 pays 500, 1 pays 250 and 2 pays 1000, each on top of 200 for the
        // last enemy itself.
        int[] bonus = {500, 250, 1000};
        for (int variant = 0; variant < 3; variant++) {
            Emulator.set(game, "distance", 10);
            formation.spawn((LayerManager) Emulator.get(game, "layers"), 4, variant);
            // Five are down already; a shot meets the last one.
            formation.enemiesLeft = 1;
            ((Enemy[]) Emulator.get(formation, "enemies"))[0].launch(100, 150, 3, 270, false);
            Sprite shot = sprites.shots[0];
            // Placed 6 right of and 20 below the enemy launched at (100, 150), so the two meet on
            // the next frame.
            shot.setPosition(106, 170);
            shot.setVisible(true);
            int score = value("score");
            // The shot hides when it hits, which is what ends the run.
            runUntil("the hit", () -> !shot.isVisible());
            assertEquals(score + 200 + bonus[variant], value("score"));
            // Variants 0 and 1 leave a power-up or an extra life of the same kind, 2 leaves none.
            assertEquals(variant != 2, missile.isVisible());
            if (variant != 2) {
                assertEquals(variant, missile.kind);
            }
            // The formation and the dropped missile are cleared before the next variant spawns.
            formation.hideAll();
            missile.reset();
        }
    }

    @Test
    public void aMineLosesItsBombToTheFirstHitAndExplodesOnTheSecond() {
        // Every spawn table is spent first, so that nothing else comes in while the mine test
        // runs.
        spendSpawns();
        Mine mine = ((Mine[]) Emulator.get(game, "mines"))[0];
        mine.spawn((LayerManager) Emulator.get(game, "layers"), 100, 150, 0);
        int score = value("score");
        Sprite shot = sprites.shots[0];
        // The shot at (110, 175) is inside the mine spawned at (100, 150); the first hit pays 160
        // and leaves the mine standing.
        shot.setPosition(110, 175);
        shot.setVisible(true);
        runUntil("the first hit", () -> !shot.isVisible());
        assertEquals(score + 160, value("score"));
        assertFalse(mine.destroyed);

        // The mine may have moved since the first hit, so the second shot is aimed from its
        // current y.
        shot.setPosition(110, mine.getY() + 25);
        shot.setVisible(true);
        runUntil("the second hit", () -> !shot.isVisible());
        // The second hit pays 160 again, plus 80 for the destruction, making 400 in all.
        assertEquals(score + 160 + 160 + 80, value("score"));
        assertTrue(mine.destroyed);
        int distance = value("distance");
        // Ten more units of distance let the explosion play before the mine is deactivated.
        runUntil("the explosion to play", () -> value("distance") > distance + 10);
        mine.deactivate();
    }

    private static void fireAtTheLeftTarget(int from, int to) {
        // Map row 66, column 9 of the structure at (8, 65) is tile 497 on the front layer.
        Emulator.set(game, "distance", 3200);
        Emulator.set(game, "scrollY", 3200 - 4192);
        for (int i = from; i < to; i++) {
            // Each shot from index from up to, but not including, to is placed at (106, 75) on the
            // target.
            sprites.shots[i].setPosition(106, 75);
            sprites.shots[i].setVisible(true);
        }
    }

    /** Marks every spawn table entry as spent, so that a jump in distance brings nothing in. */
    private static void spendSpawns() {
        for (String pool : new String[] {"fighter", "turret", "bomber", "boat", "mine"}) {
            byte[] indices = (byte[]) Emulator.get(game, pool + "SpawnIndexes");
            Object[] times = (Object[]) Emulator.get(game, pool + "SpawnTimes");
            for (int slot = 0; slot < indices.length; slot++) {
                // Setting each index to its table's length marks every entry as spent; a table of
                // 4 distances gets index 4.
                indices[slot] = (byte) ((short[]) times[slot]).length;
            }
        }
    }

    private static boolean inLayers(Object layer) {
        LayerManager layers = (LayerManager) Emulator.get(game, "layers");
        // Tells whether the layer is among those the LayerManager paints, compared by identity.
        for (int i = 0; i < layers.getSize(); i++) {
            if (layers.getLayerAt(i) == layer) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRestartBringsTheBomberBackOnScreen() {
        spendSpawns();
        byte[] bombers = (byte[]) Emulator.get(game, "bomberSpawnIndexes");
        Bomber bomber = ((Bomber[]) Emulator.get(game, "bombers"))[0];
        // Only bomber slot 0 is rewound to its first entry, and the other slots stay spent.
        bombers[0] = 0;
        // The bomber comes at 832, then the player is hit and play restarts at 512.
        Emulator.set(game, "distance", 830);
        runUntil("the bomber", () -> value("distance") > 833);
        assertTrue(inLayers(bomber));
        Emulator.strike(game);
        Emulator.waitFor("the restart", () -> (Boolean) Emulator.get(game, "levelEnded"));
        Emulator.waitFor("play", () -> !(Boolean) Emulator.get(game, "levelEnded"));
        Emulator.halt(game);
        // The restart put bomber index 0 back to 0, since its spawn at 832 lies past the 512
        // checkpoint.
        assertEquals(0, bombers[0]);
        Emulator.set(game, "distance", 830);
        runUntil("the bomber again", () -> value("distance") > 833);
        // The bomber comes back alive rather than still marked dead from before the restart.
        assertFalse(bomber.dead);
        assertTrue(inLayers(bomber));
        // startLevel is called to leave a fresh level for the tests that follow.
        game.startLevel();
    }

    @Test
    public void aFighterGoneOffTheTopStaysStillAndUnseenWhileItsBulletFlies() {
        spendSpawns();
        Enemy2 fighter = ((Enemy2[]) Emulator.get(game, "fighters"))[0];
        fighter.launch((LayerManager) Emulator.get(game, "layers"), 100, 0, 3, true);
        // Placed at y -39, so it leaves the screen within a few frames.
        fighter.setPosition(100, -39);
        // A slow bullet across the top keeps the fighter in play.
        ((Bullet[]) Emulator.get(fighter, "bullets"))[0].launch(10, 10, 230, 10, 1);
        runUntil("the fighter to leave", () -> !fighter.isVisible());
        int y = fighter.getY();
        int distance = value("distance");
        runUntil("a few frames", () -> value("distance") > distance + 5);
        assertTrue(fighter.isActive());
        // Its y does not change over those frames, so the fighter stays still off-screen while its
        // bullet is active.
        assertEquals(y, fighter.getY());
        for (int i = 0; i < 2; i++) {
            // Calling update by hand twice checks that the shadow stays hidden on each call.
            fighter.update();
            assertFalse(((Sprite) Emulator.get(fighter, "shadow")).isVisible());
        }
        fighter.hide();
    }

    @Test
    public void groundTargetFallsToSixteenHitsOnceItsTurretsAreDown() {
        spendSpawns();
        Turret[] turrets = (Turret[]) Emulator.get(game, "turrets");
        int score = value("score");
        fireAtTheLeftTarget(0, 1);
        runUntil("a frame", () -> value("distance") > 3201);
        // With turrets 2 and 3 still up, the shot passes through unscored and stays visible.
        assertTrue(sprites.shots[0].isVisible());
        assertEquals(score, value("score"));

        // Marking the two turrets as dying is enough for the target to start taking hits.
        turrets[2].dying = true;
        turrets[3].dying = true;
        fireAtTheLeftTarget(0, 15);
        // Each of the fifteen hits pays 20, so score rises by 300 and the target has not exploded
        // yet.
        runUntil("fifteen hits", () -> value("leftTargetCount") == 15);
        assertEquals(score + 15 * 20, value("score"));
        assertFalse((Boolean) Emulator.get(game, "leftTargetExploding"));

        fireAtTheLeftTarget(15, 16);
        runUntil("the sixteenth hit", () -> (Boolean) Emulator.get(game, "leftTargetExploding"));
        // The sixteenth hit pays 20 more plus 500 for the destruction, so 16 * 20 + 500 = 820 over
        // the starting score.
        assertEquals(score + 16 * 20 + 500, value("score"));
        assertTrue(sprites.explosion.isVisible());
    }
}
