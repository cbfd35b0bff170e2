/*
 * Six Enemy sprites are driven through one of eight scripted formations. In each formations row,
 * column 0 is a mirror flag and columns 1 to 3 become launch arguments (times 90, shifted left by
 * 3, and shifted left by 3 minus 1). Entries from index 5 on are turns: 1 turns right, 2 turns
 * left, anything else goes straight. Enemies start 20 updates apart, and every 10 updates each
 * visible enemy reads its next entry. checkHit counts kills and records where the sixth one fell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class EnemyFormation {
	protected byte enemiesLeft;
	protected int lastX;
	protected int lastY;
	protected byte variant;
	private volatile Image image0;
	private volatile Image image1;
	private volatile Image image2;
	private byte tick;
	private Enemy[] enemies;
	private byte pattern;
	/**
	 * Loop counter kept as a field and shared by all methods.
	 */
	private byte slot;
	private byte[] steps;
	private static final byte[][] formations = new byte[][] {
		{1, 2, 30, 28, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 0, 2, 2, 2, 0},
		{1, 3, 25, -3, 0, 2, 0, 0, 0, 2, 2, 0, 1, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0},
		{1, 3, 13, -3, 0, 2, 2, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 2},
		{1, 0, -3, 4, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 0, 2, 2, 2, 0},
		{0, 3, 2, -3, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 1, 0},
		{1, 2, 30, 25, 2, 2, 2, 2, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0, 0, 2, 2},
		{0, 0, -3, 27, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0},
		{1, 3, 14, -3, 0, 2, 2, 0, 1, 1, 1, 1, 1, 0, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2, 2, 2, 2, 0, 1, 1, 1, 0, 1, 1, 0},
	};
	private short[] delays;
	
	protected EnemyFormation() {
		enemies = new Enemy[6];
		steps = new byte[6];
		delays = new short[6];
		image0 = GameUtils.loadImage("/enemy0.png");
		image1 = GameUtils.loadImage("/enemy1.png");
		image2 = GameUtils.loadImage("/enemy2.png");
		for (slot = 0; slot < 6; slot++) {
			enemies[slot] = new Enemy();
		}
	}
	
	protected final void update() {
		tick++;
		if (tick == 60) {
			tick = 0;
		}
		for (slot = 0; slot < 6; slot++) {
			if (enemies[slot].isVisible()) {
				delays[slot]++;
				// The index stops at the row's last entry, so from then on that entry is reread
				// every 10 updates.
				if ((delays[slot] == 10) && !enemies[slot].isExploding()) {
					if (steps[slot] < (formations[pattern].length - 1)) {
						steps[slot]++;
					}
					switch (formations[pattern][steps[slot]]) {
					case 1:
						enemies[slot].turnRight();
						break;
					case 2:
						enemies[slot].turnLeft();
						break;
					}
					delays[slot] = 0;
				}
				// A negative delay means the enemy's staggered start has not come yet, so it does
				// not move.
				if (delays[slot] >= 0) {
					enemies[slot].update();
				}
			}
		}
	}
	
	protected final void draw(Graphics g) {
		for (slot = 0; slot < 6; slot++) {
			if (enemies[slot].isVisible() && !enemies[slot].isExploding() && (delays[slot] >= 0)) {
				// The shadow is column angleIndex of a 16 px wide strip, drawn 22 px right of and
				// below the enemy.
				g.drawRegion(GameUtils.enemyShadowImage, enemies[slot].angleIndex * 16, 0, 16, 16, Sprite.TRANS_NONE, enemies[slot].getX() + 22, enemies[slot].getY() + 22, Graphics.TOP | Graphics.LEFT);
				// The direction marker blinks, drawn only on ticks divisible by 4.
				if ((tick % 4) == 0) {
					GameUtils.drawDirectionMarker(g, enemies[slot].getX(), enemies[slot].getY(), enemies[slot].getFrame(), enemies[slot].leftFacing);
				}
			}
		}
	}
	
	protected final boolean anyAlive() {
		for (slot = 0; slot < 6; slot++) {
			if (enemies[slot].isVisible()) {
				return true;
			}
		}
		// The kill counter is reset here once every enemy is hidden.
		enemiesLeft = 6;
		return false;
	}
	
	protected final boolean checkHit(final Sprite sprite) {
		for (slot = 0; slot < 6; slot++) {
			if (enemies[slot].hitBy(sprite)) {
				enemiesLeft--;
				if (enemiesLeft == 0) {
					// The sixth kill's position, offset 7 px into the sprite, is left for the
					// caller.
					lastX = enemies[slot].getX() + 7;
					lastY = enemies[slot].getY() + 7;
				}
				return true;
			}
		}
		return false;
	}
	
	protected final void spawn(LayerManager lm, int form, int var) {
		enemiesLeft = 6;
		tick = 0;
		pattern = (byte) form;
		boolean mirror = false;
		if (formations[form][0] == 1) {
			mirror = true;
		}
		for (slot = 0; slot < 6; slot++) {
			// The step index is incremented before it is read, so the first turn read is at index
			// 5.
			steps[slot] = 4;
			// Slot k starts at -20k, so slot 5 waits 100 updates before its first move.
			delays[slot] = (short) -(slot * 20);
			enemies[slot].launch(formations[form][2] << 3, (formations[form][3] << 3) - 1, 3, formations[form][1] * 90, mirror);
			// A var outside 0 to 2 leaves each enemy's previous image in place.
			switch (var) {
			case 0:
				enemies[slot].setImage(image0, 28, 28);
				break;
			case 1:
				enemies[slot].setImage(image1, 28, 28);
				break;
			case 2:
				enemies[slot].setImage(image2, 28, 28);
				break;
			}
			// Index 1 puts each enemy near the top of the draw order, under layer 0.
			lm.insert(enemies[slot], 1);
		}
		variant = (byte) var;
	}
	
	protected final void hideAll() {
		for (slot = 0; slot < 6; slot++) {
			enemies[slot].setVisible(false);
		}
	}
}
