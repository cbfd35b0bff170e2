/*
 * A boss sprite with three flame overlays and a pool of six shots advances one step per update
 * call. While alive it fires volleys aimed at the target and 96 px to either side, descends, then
 * alternates climbing and sinking phases; from age 478 on it only sinks until it leaves the
 * screen. Hits counted by takeHit shorten the volley interval and light the flames. The 41st hit
 * starts a dying phase that reuses damage as a counter up to 60, then plays the death frames and
 * hides. setTarget supplies the player position that update reads for aiming and for the
 * player-hit test.
 */
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Boss extends Sprite {
	private Sprite flameTop;
	private Sprite flameRight;
	private Sprite flameLeft;
	private Bullet[] shots;
	private int shotSpeed;
	private byte fireInterval;
	private int targetX;
	private int targetY;
	/**
	 * Ticks since the last volley; after death it also paces the death animation.
	 */
	private short shotTimer;
	private short age;
	/**
	 * Hit count while alive; on death it resets to 0 and counts the dying ticks, capped at 60.
	 */
	private byte damage;
	/**
	 * Loop counter kept as a field and shared by every method that walks the shot pool.
	 */
	private byte index;
	private boolean diving;
	/**
	 * Ticks within a diving phase: the boss climbs while this is below 32, then sinks, and a new
	 * phase is rolled once it passes 64.
	 */
	private byte phaseTick;
	private static final int[] idleFrames = new int[] {0, 1};
	private static final int[] deathFrames = new int[] {2, 3, 4, 5, 6, 7, 8, 9};
	protected boolean dead;
	protected boolean playerHit;
	
	protected Boss() {
		super(GameUtils.loadImage("/boss1.png"), 48, 64);
		defineCollisionRectangle(8, 24, 32, 20);
		shots = new Bullet[6];
		for (index = 0; index < shots.length; index++) {
			shots[index] = new Bullet();
		}
		flameTop = new Sprite(GameUtils.loadImage("/fire.png"), 13, 30);
		// The right and left flames are copies of flameTop and share its image and 13x30 frames.
		flameRight = new Sprite(flameTop);
		flameLeft = new Sprite(flameTop);
	}
	
	// Sets the player position for aiming shots
	protected final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}
	
	// Shifts the boss and its visible shots sideways
	protected final void moveHorizontal(boolean left) {
		for (index = 0; index < shots.length; index++) {
			if (shots[index].isVisible()) {
				shots[index].shift(left);
			}
		}
		if (isVisible()) {
			if (left) {
				move(-1, 0);
			} else {
				move(1, 0);
			}
		}
	}
	
	protected final void clearShotsHitBy(final Sprite sprite) {
		for (index = 0; index < shots.length; index++) {
			if (sprite.collidesWith(shots[index], false)) {
				shots[index].setVisible(false);
			}
		}
	}
	
	protected final void update() {
		shotTimer++;
		age++;
		if (!dead) {
			// A volley fires only after the interval has passed, only while the player has not
			// been hit, and only while y + 42 is above the target's y.
			if ((shotTimer > fireInterval) && !playerHit && ((getY() + 42) < targetY)) {
				shotTimer = 0;
				// Each of the three passes takes the first hidden shot in the pool. Pass 3 aims 96
				// px right of the target, pass 2 at it and pass 1 96 px left. If there are fewer
				// free shots than passes, the remaining passes fire nothing.
				for (byte shotIndex = 3; shotIndex > 0; shotIndex--) {
					for (index = 0; index < shots.length; index++) {
						if (!shots[index].isVisible()) {
							if (shotIndex == 3) {
								shots[index].launch(getX() + 20, getY() + 48, targetX + 16 + 96, targetY + 11, shotSpeed);
							} else if (shotIndex == 2) {
								shots[index].launch(getX() + 20, getY() + 48, targetX + 16, targetY + 11, shotSpeed);
							} else if (shotIndex == 1) {
								shots[index].launch(getX() + 20, getY() + 48, targetX + 16 - 96, targetY + 11, shotSpeed);
							}
							shots[index].setVisible(true);
							break;
						}
					}
				}
			}
			// Diving begins once the frame's bottom comes within 128 px of y 320; for the 64 px
			// tall frame that is from y 129.
			if (getY() + getHeight() + 128 > 320) {
				diving = true;
			}
			// Climbing above y 24 ends the phase and restarts its counter.
			if (getY() < 24) {
				diving = false;
				phaseTick = 0;
			}
			if (diving) {
				phaseTick += 1;
				if (age < 478) {
					// Because phaseTick is incremented first, the boss rises 2 px per tick for
					// ticks 1 to 31 and sinks 1 px from tick 32 until the counter passes 64.
					if (phaseTick < 32) {
						move(0, -2);
					} else {
						move(0, 1);
					}
					if (phaseTick > 64) {
						phaseTick = 0;
						if (GameUtils.randomBelow(3) == 0) { // One in three chance to leave this phase
							diving = false;
						}
					}
				} else { // From age 478 on it only moves down
					if (GameUtils.coinFlip()) {
						move(0, 2);
					} else {
						move(0, 1);
					}
				}
			} else {
				if ((age >= 26) && (age <= 88)) { // Slow timed descent
					move(0, 1);
				} else {
					move(0, 2); // Faster otherwise
				}
				// Age 88 ends the slow descent by forcing the first diving phase.
				if (age == 88) {
					diving = true;
				}
			}
			if (getY() > 320) { // If below screen, despawn
				setVisible(false);
				flameTop.setVisible(false);
				flameRight.setVisible(false);
				flameLeft.setVisible(false);
			}
			// The thresholds are tested from lowest to highest, so the highest one reached sets
			// the interval last. The interval drops from 64 to 54, 44 and then 34 ticks as damage
			// passes 12, 22 and 32.
			if (damage > 12) {
				if (!flameTop.isVisible()) {
					flameTop.setVisible(true);
				}
				fireInterval = 54;
			}
			if (damage > 22) {
				if (!flameRight.isVisible()) {
					flameRight.setVisible(true);
				}
				fireInterval = 44;
			}
			if (damage > 32) {
				if (!flameLeft.isVisible()) {
					flameLeft.setVisible(true);
				}
				fireInterval = 34;
			}
			// takeHit shows frame 1, and the next update puts frame 0 back.
			if (getFrame() == 1) {
				setFrame(0);
			}
		} else {
			// While dying, the boss flashes frame 0 when damage is a multiple of 6 and frame 1 on
			// the other multiples of 3. For example, 3 shows frame 1, 6 shows frame 0 and 9 shows
			// frame 1.
			move(0, 1);
			damage++;
			if (damage > 60) {
				damage = 60;
			} else {
				if ((damage % 6) == 0) {
					setFrame(0);
				} else if ((damage % 3) == 0) {
					setFrame(1);
				}
				// shotTimer is set to 1, so the next nextFrame call comes 5 updates later, when
				// the counter reaches 6.
				if (damage == 60) {
					setFrameSequence(deathFrames);
					flameTop.setVisible(false);
					flameRight.setVisible(false);
					flameLeft.setVisible(false);
					shotTimer = 1;
					Sound.play(1);
				}
			}
			if ((damage == 60) && ((shotTimer % 6) == 0)) {
				nextFrame();
				if (getFrame() == 0) {
					setVisible(false);
				}
			}
		}
		// Flames animate every 5 ticks and follow the boss every tick, even while hidden.
		if ((shotTimer % 5) == 0) {
			if (flameTop.isVisible()) {
				flameTop.nextFrame();
			}
			if (flameRight.isVisible()) {
				flameRight.nextFrame();
			}
			if (flameLeft.isVisible()) {
				flameLeft.nextFrame();
			}
		}
		flameTop.setPosition(getX() + 12, getY());
		flameRight.setPosition(getX() + 31, getY() + 20);
		flameLeft.setPosition(getX() + 7, getY() + 31);
		for (index = 0; index < shots.length; index++) {
			if (shots[index].isVisible()) {
				shots[index].update();
				int shotX = shots[index].getX();
				int shotY = shots[index].getY();
				if (!playerHit) {
					// The hit box runs from targetX to targetX + 24 and from targetY to targetY +
					// 14. The first shot to land sets playerHit, which also stops further volleys.
					if ((shotX + 1 > targetX) && (shotX - 25 < targetX) && (shotY + 1 > targetY) && (shotY - 15 < targetY)) {
						playerHit = true;
						shots[index].setVisible(false);
					}
				}
			}
		}
	}
	
	protected final boolean takeHit(Sprite sprite) {
		if (!dead && sprite.collidesWith(this, false)) {
			damage++;
			setFrame(1);
			// On the 41st hit, damage and shotTimer restart so the dying branch of update can
			// count with them.
			if (damage > 40) {
				dead = true;
				damage = 0;
				shotTimer = 0;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Any shot still in flight keeps this true, even after the boss itself has hidden.
	 */
	protected final boolean isAlive() {
		for (index = 0; index < shots.length; index++) {
			if (shots[index].isVisible()) {
				return true;
			}
		}
		if (isVisible()) {
			return true;
		}
		return false;
	}
	
	protected final void spawn(LayerManager lm, int x, int y) {
		diving = false;
		shotSpeed = 3;
		fireInterval = 64;
		// With an interval of 64, shotTimer starts between 32 and 63, so the first volley comes 2
		// to 33 updates after spawn instead of after a full interval.
		shotTimer = (byte) (GameUtils.randomBelow(fireInterval / 2) + (fireInterval / 2));
		age = 0;
		damage = 0;
		phaseTick = 0;
		setVisible(true);
		setPosition(x, -getHeight());
		flameTop.setFrame(GameUtils.randomBelow(4));
		flameRight.setFrame(GameUtils.randomBelow(4));
		flameLeft.setFrame(GameUtils.randomBelow(4));
		setFrameSequence(idleFrames);
		dead = false;
		playerHit = false;
		// Each insert lands just before the last layer, which gives the order flameTop,
		// flameRight, flameLeft, boss; lower indexes draw on top, so the flames cover the boss.
		lm.insert(flameTop, lm.getSize() - 1);
		lm.insert(flameRight, lm.getSize() - 1);
		lm.insert(flameLeft, lm.getSize() - 1);
		lm.insert(this, lm.getSize() - 1);
		for (index = 0; index < shots.length; index++) {
			// Shots go in at index 1, above the boss and flames and below layer 0.
			lm.insert(shots[index], 1);
		}
		GameUtils.spawnCount += 4;
	}
	
	protected final void deactivate() {
		playerHit = false;
		setVisible(false);
		flameTop.setVisible(false);
		flameRight.setVisible(false);
		flameLeft.setVisible(false);
		for (index = 0; index < shots.length; index++) {
			shots[index].setVisible(false);
		}
	}
}
