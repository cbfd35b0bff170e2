/*
 * Runs a rotating gun sprite that drifts down one pixel per update, turns toward a target point in
 * 30 degree steps and fires missiles from a pool of three Bullets. The owner passes in the target
 * with setTarget, calls update for aiming, firing, missile movement and the hit test against the
 * target's box, and calls takeHit with its own shots. The sixth hit starts a crash animation,
 * which ends on one of two random end frames. Past y 320 the turret hides, but isActive stays true
 * while any missile is still visible, so missiles finish their flight.
 */
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Turret extends Sprite {
    private static final int[] idleFrames = { 0, 1, 2, 3, 4, 5 };
    private static final int[] damagedFrames = { 6, 7, 8, 3, 4, 5 };
    private static final int[] criticalFrames = { 9, 10, 11, 3, 4, 5 };
    private static final int[] crashFrames = { 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 };
    private static final int[] endFrames = { 22, 23 };

    /**
     * A fixed pool: each volley uses the first hidden slot, so at most three missiles are in
     * flight at once.
     */
    private Bullet[] missiles = new Bullet[3];
    private int missileSpeed;
    private int targetX;
    private int targetY;
    private byte tick;
    /**
     * Counts updates while not dying since the last volley; a shot needs it to be above 64.
     */
    private byte fireTimer;
    private byte hitCount;
    private int targetAngle;
    private int angle;
    private byte muzzleDir;
    private byte frameIndex;
    /**
     * Set to 3 during a hit flash. This selects sequence entries 3 to 5, which hold image frames
     * 3, 4 and 5 in all three hit-count sequences.
     */
    private byte frameOffset;
    /**
     * 12 divides the 60 update tick cycle, so the aim is recomputed on ticks 0, 12, 24, 36 and 48.
     */
    private byte fireInterval = 12;
    private boolean flashing;
    private byte flashTicks;
    /**
     * Shared as a loop counter by the constructor, update and spawn.
     */
    private byte index = 0;
    private boolean inserted;
    protected boolean dying;
    /**
     * Latched on the first missile hit on the target. It stops further shots and hit tests until
     * spawn or deactivate.
     */
    protected boolean playerKilled;

    protected Turret() {
        super(GameUtils.getCannonSprite());
        while (index < this.missiles.length) {
            this.missiles[index] = new Bullet();
            index++;
        }
    }

    protected final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Missiles follow the scroll even when the turret itself is hidden.
     */
    protected final void scroll(boolean left) {
        byte i = 0;
        while (i < this.missiles.length) {
            if (this.missiles[i].isVisible()) {
                this.missiles[i].shift(left);
            }
            i++;
        }
        if (super.isVisible()) {
            if (left) {
                super.move(-1, 0);
                return;
            }
            super.move(1, 0);
        }
    }

    /**
     * Collision uses bounding rectangles, not pixels; each missile it touches is hidden.
     */
    protected final void hideMissilesHitBy(final Sprite sprite) {
        byte i = 0;
        while (i < this.missiles.length) {
            if (sprite.collidesWith(this.missiles[i], false)) {
                this.missiles[i].setVisible(false);
            }
            ++i;
        }
    }

    protected final void update() {
        ++this.tick;
        if (this.tick == 60) {
            this.tick = 0;
        }
        if (!this.dying) {
            ++this.fireTimer;

            if (this.tick % this.fireInterval == 0) {
                // Distances between the target's centre, at offset 13, 11 from its position, and
                // the turret's centre, at offset 15, 15.
                final float dx = Math.abs(this.targetX + 13 - (this.getX() + 15));
                final float dy = Math.abs(this.targetY + 11 - (this.getY() + 15));
                int degrees = 0;

                // When either distance is zero, the atan is skipped and the axis cases below
                // supply the angle.
                if (dx != 0 && dy != 0) {
                    degrees = (int) Math.toDegrees(GameUtils.fastAtan(dy / dx));
                }

                // Screen y grows downward, so angles run counterclockwise with 0 to the right and
                // 90 straight up. Target left and above gives 180 minus the angle, left and level
                // or below gives 180 plus it, right and below gives 360 minus it, and straight
                // above or below gives 90 or 270.
                if (this.targetX + 13 < this.getX() + 15) {
                    if (this.targetY + 11 < this.getY() + 15) {
                        degrees = 180 - degrees;
                    } else {
                        degrees += 180;
                    }
                } else if (this.targetY + 11 < this.getY() + 15) {
                    if (this.targetX + 13 == this.getX() + 15) {
                        degrees = 90;
                    }
                } else if (this.targetX + 13 == this.getX() + 15) {
                    degrees = 270;
                } else {
                    degrees = 360 - degrees;
                }

                // Adding 15 and then truncating to a multiple of 30 rounds to the nearest step.
                // For example, 50 becomes 65 and then 60, and 350 becomes 365, then 5, then 0.
                this.targetAngle = degrees + 15;
                if (this.targetAngle > 359) {
                    this.targetAngle -= 360;
                }
                this.targetAngle = this.targetAngle / 30 * 30;

                if (this.angle != this.targetAngle) {
                    // turn one 30 degree step towards the target
                    boolean decrease;
                    // Turns the shorter way round. From 300 toward 60, the direct gap is 240 and
                    // the wrap gap is 120, so it increases through 330, 0 and 30. From 30 toward
                    // 300, it decreases through 0 and 330.
                    if (this.angle > this.targetAngle) {
                        decrease = (Math.abs(this.angle - this.targetAngle) < this.targetAngle + (360 - this.angle));
                    } else {
                        decrease = (this.angle + (360 - this.targetAngle) < Math.abs(this.targetAngle - this.angle));
                    }
                    if (decrease) {
                        this.angle -= 30;
                    } else {
                        this.angle += 30;
                    }
                    if (this.angle < 0) {
                        this.angle = 330;
                    }
                    if (this.angle > 330) {
                        this.angle = 0;
                    }
                    // applyAngle sets the rotation and muzzleDir for the new quadrant and returns
                    // its base, which leaves frameIndex between 0 and 2.
                    this.frameIndex = (byte) ((this.angle - this.applyAngle()) / 30);
                    this.setFrame(this.frameIndex + this.frameOffset);
                }
            }

            if (this.flashing) {
                ++this.flashTicks;
                // The flash lasts two updates, and then the normal frame for the heading is
                // restored.
                if (this.flashTicks == 2) {
                    this.flashing = false;
                    this.frameOffset = 0;
                    this.setFrame(this.frameIndex);
                }
            }
            // Firing needs the timer, an exact aim and no kill yet. The timer resets even when all
            // three missiles are in flight, so that volley is skipped.
            if (!this.playerKilled && this.fireTimer > 64 && this.angle == this.targetAngle) {
                this.fireTimer = 0;
                this.index = 0;
                while (this.index < this.missiles.length) {
                    if (!this.missiles[this.index].isVisible()) {
                        int x = this.getX();
                        int y = this.getY();
                        // muzzle position for the current frame and rotation
                        switch (this.frameIndex) {
                            case 0: {
                                // muzzleDir 1 to 4 follows the quadrant set by applyAngle, so each
                                // case gives the barrel tip for that rotation of the frame.
                                switch (this.muzzleDir) {
                                    case 1:
                                        x += 25;
                                        y += 11;
                                        break;
                                    case 2:
                                        x += 11;
                                        --y;
                                        break;
                                    case 3:
                                        --x;
                                        y += 12;
                                        break;
                                    case 4:
                                        x += 12;
                                        y += 24;
                                        break;
                                }
                                break;
                            }
                            case 1: {
                                switch (this.muzzleDir) {
                                    case 1:
                                        x += 23;
                                        y += 4;
                                        break;
                                    case 2:
                                        x += 4;
                                        break;
                                    case 3:
                                        y += 19;
                                        break;
                                    case 4:
                                        x += 19;
                                        y += 23;
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                switch (this.muzzleDir) {
                                    case 1:
                                        x += 18;
                                        break;
                                    case 2:
                                        ++y;
                                        y += 4;
                                        break;
                                    case 3:
                                        x += 5;
                                        y += 23;
                                        break;
                                    case 4:
                                        x += 23;
                                        y += 18;
                                        break;
                                }
                                break;
                            }
                        }
                        this.missiles[this.index].launch(x, y, this.targetX + 13, this.targetY + 11, this.missileSpeed);
                        // A launch whose length field comes out under 48 is cancelled by hiding
                        // the missile, which leaves the slot free for a later volley.
                        if (this.missiles[this.index].length < 48.0f) {
                            this.missiles[this.index].setVisible(false);
                        }
                        // Only one missile is launched per volley.
                        break;
                    }
                    this.index++;
                }
            }
        } else if (this.getFrameSequenceLength() != 2 && this.tick % 3 == 0) {
            // The 10 entry crash sequence advances every third update. The length check stops it
            // once the 2 entry end sequence is set, which then stays on its random frame and
            // transform.
            this.nextFrame();
            if (this.getFrame() == 0) {
                this.setFrameSequence(Turret.endFrames);
                this.setFrame(GameUtils.randomBelow(2));
                this.setTransform(GameUtils.randomBelow(8));
            }
        }

        // The drift applies in every state, so the wreck also falls and hides past y 320.
        super.move(0, 1);
        if (this.getY() > 320) {
            super.setVisible(false);
        }
        this.index = 0;
        // Missiles keep updating after the turret is hidden.
        while (this.index < this.missiles.length) {
            if (this.missiles[this.index].isVisible()) {
                this.missiles[this.index].update();

                final int x2 = this.missiles[this.index].getX();
                final int y2 = this.missiles[this.index].getY();
                // The box accepts a missile at x from targetX to targetX+24 and y from targetY to
                // targetY+14. For example, targetX 100 matches missile x from 100 to 124.
                if (!this.playerKilled && x2 + 1 > this.targetX && x2 - 25 < this.targetX &&
                        y2 + 1 > this.targetY && y2 - 15 < this.targetY) {
                    this.playerKilled = true;
                    this.missiles[this.index].setVisible(false);
                }
            }
            ++this.index;
        }
    }

    /**
     * The rotations TRANS_ROT270, TRANS_ROT180 and TRANS_ROT90 let each quadrant reuse the first
     * quadrant's frames. Returns the quadrant base, and angle must be 0..359.
     */
    private int applyAngle() {
        int n = 0;
        if (this.angle < 90) {
            this.setTransform(TRANS_NONE);
            this.muzzleDir = 1;
            n = 0;
        } else if (this.angle < 180) {
            this.setTransform(TRANS_ROT270);
            this.muzzleDir = 2;
            n = 90;
        } else if (this.angle < 270) {
            this.setTransform(TRANS_ROT180);
            this.muzzleDir = 3;
            n = 180;
        } else if (this.angle < 360) {
            this.setTransform(TRANS_ROT90);
            this.muzzleDir = 4;
            n = 270;
        }
        return n;
    }

    protected final boolean takeHit(final Sprite sprite) {
        // Hits during the crash are ignored. Every other collision returns true, including the one
        // that starts the crash.
        if (!this.dying && sprite.collidesWith(this, false)) {
            ++this.hitCount;
            this.flashing = true;
            this.flashTicks = 0;
            this.frameOffset = 3;
            // The second hit switches to damagedFrames and the fourth to criticalFrames; both keep
            // the flash frames at entries 3 to 5.
            if (this.hitCount == 2) {
                this.setFrameSequence(Turret.damagedFrames);
            }
            if (this.hitCount == 4) {
                this.setFrameSequence(Turret.criticalFrames);
            }
            // frameIndex plus 3 selects the flash frame for the current heading.
            this.setFrame(this.frameIndex + this.frameOffset);
            // The sixth hit starts the crash. tick 0 aligns the three-update crash cadence, and
            // setFrameSequence restarts at the first crash frame.
            if (this.hitCount > 5) {
                this.tick = 0;
                this.dying = true;
                this.setFrameSequence(Turret.crashFrames);
                this.setTransform(GameUtils.randomBelow(8));
                Sound.play(0);
            }
            return true;
        }
        return false;
    }

    protected final boolean isActive() {
        byte i = 0;
        while (i < this.missiles.length) {
            if (this.missiles[i].isVisible()) {
                return true;
            }
            ++i;
        }
        return super.isVisible();
    }

    protected final void spawn(final LayerManager layerManager, int x, int y, int type) {
        missileSpeed = 3;
        this.hitCount = 0;
        this.tick = 0;
        // A random start of 32 to 63 staggers the first shot: fireTimer reaches 65 after 2 to 33
        // updates, and the aim must also match.
        this.fireTimer = (byte) (32 + GameUtils.randomBelow(32));
        this.frameOffset = 0;
        this.dying = false;
        this.flashing = false;
        this.playerKilled = false;
        // The turret starts at y -32, above the top edge, and drifts in.
        this.setPosition(x, -32);
        this.setFrameSequence(Turret.idleFrames);
        // The start angle is one of the twelve 30 degree steps from 0 to 330.
        this.angle = GameUtils.randomBelow(12) * 30;
        this.frameIndex = (byte) ((this.angle - this.applyAngle()) / 30);
        this.setFrame(this.frameIndex);
        super.setVisible(true);
        if (!this.inserted) {
            GameUtils.spawnCount++;
            // The insert index counts back from the end by spawnCount plus one, so the position
            // depends on how many spawns have been counted so far.
            layerManager.insert(this, layerManager.getSize() - GameUtils.spawnCount - 1);
        }
        this.index = 0;
        while (this.index < this.missiles.length) {
            // Missiles are inserted at index 1 on every spawn, which puts them in front of the
            // turret. A LayerManager insert of a layer that is already present moves it rather
            // than adding it twice.
            layerManager.insert(this.missiles[this.index], 1);
            this.index++;
        }
        this.inserted = true;
    }

    protected final void deactivate() {
        // Clearing inserted makes the next spawn insert and count the turret again.
        this.inserted = false;
        this.playerKilled = false;
        super.setVisible(false);
        byte i = 0;
        while (i < this.missiles.length) {
            this.missiles[i].setVisible(false);
            ++i;
        }
    }
}
