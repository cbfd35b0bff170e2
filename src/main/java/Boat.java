/*
 * A boat sprite enters from one screen edge according to a direction code and follows a straight
 * path while the level distance is below its path end; after that it only drifts down until it is
 * hidden off screen. It owns a Bomber that spawns with it and is moved to 4 px inside the boat on
 * each update, and the bomber's hitPlayer flag ends the boat's path. Callers spawn it, feed
 * setTarget and update each frame, and pass player shots to hit. spawn adds the boat to the
 * LayerManager only while inPlay is false, which is initially and after deactivate.
 */
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Boat extends Sprite {
	private Bomber bomber;
	private static final int[] idleFrames = new int[] {0, 1, 2};
	private static final int[] explodeFrames = new int[] {3, 4, 5, 6, 7, 8, 9, 10, 11};
	private int distance;
	private int pathEnd;
	private byte direction;
	/**
	 * Counts updates from 0 to 59 and wraps, pacing the path animation every 6 ticks and the
	 * explosion every 4.
	 */
	private byte tick;
	/**
	 * Set by spawn and cleared by deactivate, so respawning a boat already in play does not insert
	 * it into the LayerManager a second time.
	 */
	private boolean inPlay;
	protected boolean exploding;
	protected boolean finished;
	
	protected Boat() {
		super(GameUtils.loadImage("/boat.png"), 31, 31);
		// The collision box is the middle 21x21 of the 31x31 frame, and the reference pixel is the
		// frame centre, so the rotations set in spawn turn the sprite in place.
		defineCollisionRectangle(5, 5, 21, 21);
		defineReferencePixel(15, 15);
		bomber = new Bomber();
	}
	
	// Stores the level distance and passes the player position on to the bomber
	protected final void setTarget(int x, int y, int distance) {
		this.distance = distance;
		bomber.setPlayerPosition(x, y);
	}
	
	protected final void moveSideways(boolean left) {
		if (isVisible()) {
			if (left) {
				move(-1, 0);
			} else {
				move(1, 0);
			}
			bomber.scroll(left);
		}
	}
	
	protected final void clearBulletsHitting(final Sprite sprite) {
		bomber.clearBulletsHitting(sprite);
	}
	
	protected final void update() {
		tick++;
		if (tick == 60) {
			tick = 0;
		}
		if (!exploding) {
			// A bomber hit on the player sets finished, and zeroing pathEnd stops path movement
			// from this update on.
			if (finished) {
				pathEnd = 0;
			}
			// Once distance reaches pathEnd, or finished clears pathEnd, the boat leaves its path
			// and only drifts down below.
			if ((distance >= pathEnd) || (pathEnd == 0)) {
				if (getY() > 320) {
					setVisible(false);
				}
			} else {
				if (tick % 6 == 0) {
					nextFrame();
				}
				// Directions: 2 = up, 4 = left, 6 = right, 8 = down
				switch (direction) {
				case 8:
					move(0, 1);
					if (getY() > 320) {
						setVisible(false);
					}
					break;
				case 4:
					move(-1, 0);
					if (getX() + 31 < 0) {
						setVisible(false);
					}
					break;
				case 6:
					move(1, 0);
					if (getX() > 320) {
						setVisible(false);
					}
					break;
				case 2:
					move(0, -1);
					if (getY() + 31 < 0) {
						setVisible(false);
						// Only the upward boat also hides its bomber when it leaves the top edge.
						bomber.setVisible(false);
					}
				}
			}
		} else {
			// The explosion steps through its 9 frames every 4 ticks; when nextFrame wraps back to
			// frame 0, the boat and any visible bomber hide.
			if (isVisible()) {
				if ((tick % 4) == 0) {
					nextFrame();
					if (getFrame() == 0) {
						setVisible(false);
						if (bomber.isVisible()) {
							bomber.setVisible(false);
						}
					}
				}
			}
		}
		// Sideways boats and boats past their path end drift down 1 px per update.
		if ((direction == 4) || (direction == 6) || (distance > pathEnd)) {
			move(0, 1);
		}
		if (bomber.isActive()) {
			bomber.update();
			// The bomber is positioned after its own update, at the boat's position after this
			// update's moves.
			bomber.setPosition(getX() + 4, getY() + 4);
			if (bomber.hitPlayer) {
				finished = bomber.hitPlayer;
			}
		}
	}
	
	protected final boolean hit(Sprite sprite) {
		if (!exploding && sprite.collidesWith(this, false)) {
			// A hit first starts the bomber dying; only a hit after bomber.dead explodes the boat.
			// Both count as used.
			if (bomber.dead) {
				exploding = true;
				tick = 0;
				setFrameSequence(explodeFrames);
				Sound.play(0);
			} else {
				bomber.startDying();
			}
			return true;
		}
		return false;
	}
	
	protected final boolean isAlive() {
		// The boat stays alive while it is visible or its bomber is still active, so a hidden boat
		// can still be in use.
		if (!isVisible() && !bomber.isActive()) {
			return false;
		}
		return true;
	}
	
	protected final void spawn(LayerManager lm, int x, int dir, int pathEnd) {
		// Code 2 starts at the bottom (y 320); codes 4, 6 and 8 start one sprite height above the
		// top (y -31). Each code gets its own rotation.
		direction = (byte) dir;
		this.pathEnd = pathEnd;
		tick = 0;
		exploding = false;
		switch (dir) {
		case 2:
			setPosition(x, 320);
			setTransform(TRANS_NONE);
			break;
		case 4:
			setPosition(x, -getHeight());
			setTransform(TRANS_ROT270);
			break;
		case 6:
			setPosition(x, -getHeight());
			setTransform(TRANS_ROT90);
			break;
		case 8:
			setPosition(x, -getHeight());
			setTransform(TRANS_ROT180);
		}
		setFrameSequence(idleFrames);
		setVisible(true);
		// The bomber starts 4 px right of the boat's x position.
		bomber.spawn(lm, getX() + 4, 3);
		if (!inPlay) {
			GameUtils.spawnCount++;
			// Inserting at getSize() - 1 keeps the current last layer, which is drawn underneath
			// everything, below the boat.
			lm.insert(this, lm.getSize() - 1);
		}
		inPlay = true;
	}
	
	protected final void deactivate() {
		inPlay = false;
		// spawn does not reset finished, so it must be cleared here for the next spawn to follow
		// its path.
		finished = false;
		setVisible(false);
		bomber.deactivate();
	}
}
