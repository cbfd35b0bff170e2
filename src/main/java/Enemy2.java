/*
 * Runs an enemy fighter that crosses the screen vertically, fires three-way spreads from a
 * six-bullet pool at a target point, shows fire sprites as it takes damage and explodes after
 * enough hits. launch places it and inserts the fighter, shadow, fire sprites and bullets into a
 * LayerManager. The caller then supplies setTarget and runs update each tick, sends shots through
 * checkHit and sends horizontal scrolling through scroll. Every loop reuses the index field as its
 * counter, so overlapping calls would corrupt each other's iteration.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Enemy2 extends Sprite {
    private Sprite leftFire;
    private Sprite rightFire;
    private Sprite shadow;
    /**
     * Fixed pool: a visible bullet is in flight, and an invisible one is free to launch.
     */
    private Bullet[] bullets = new Bullet[6];
    private int targetX;
    private int targetY;
    private int bulletSpeed;
    /**
     * While alive, counts ticks since the last shot; after death it paces the explosion frames.
     */
    private short timer;
    /**
     * Hits counted by checkHit: more than 5 shows the left fire, more than 11 the right fire, and
     * more than 15 destroys the fighter.
     */
    private byte hits;
    private byte variant;
    private byte index;
    private boolean movesUp;
    private static final int[] FRAMES_VARIANT_0 = {0};
    private static final int[] FRAMES_VARIANT_1 = {1};
    private static final int[] EXPLODE_FRAMES = {2, 3, 4, 5, 6, 7, 8, 9};
    protected boolean dead;
    /**
     * Set when a bullet reaches the target. It stops further firing and hit tests until launch or
     * hide clears it.
     */
    protected boolean hitPlayer;

    protected Enemy2() {
        super(GameUtils.loadImage("/fighter.png"), 48, 39);
        defineReferencePixel(24, 19);
        defineCollisionRectangle(4, 7, 40, 25);
        index = 0;
        while (index < bullets.length) {
            bullets[index] = new Bullet();
            index++;
        }
        leftFire = new Sprite(GameUtils.loadImage("/fire.png"), 13, 30);
        leftFire.defineReferencePixel(6, 15);
        rightFire = new Sprite(leftFire);
        shadow = new Sprite(GameUtils.loadImage("/sombraf.png"), 32, 26);
    }

    protected final void setTarget(int tx, int ty) {
        targetX = tx;
        targetY = ty;
    }

    protected final void scroll(boolean left) {
        index = 0;
        while (index < bullets.length) {
            if (bullets[index].isVisible()) {
                // Bullets keep float positions, so they move through Bullet.shift rather than
                // move. The fire and shadow sprites need no shift because update repositions them
                // from the fighter.
                bullets[index].shift(left);
            }
            index++;
        }
        if (isVisible()) {
            if (left) {
                move(-1, 0);
            } else {
                move(1, 0);
            }
        }
    }

    protected final void removeBulletsHitting(Sprite sprite) {
        index = 0;
        while (index < bullets.length) {
            // collidesWith ignores invisible layers, so only bullets in flight are removed.
            if (sprite.collidesWith(bullets[index], false)) {
                bullets[index].setVisible(false);
            }
            index++;
        }
    }

    protected final void update() {
        timer++;
        if (!dead && isVisible()) {
            // Fires at most once per 65 ticks, only while the fighter's bottom edge is above the
            // target and it has not hit the player yet. Once hidden it neither moves nor fires.
            if (timer > 64 && !hitPlayer && getY() + 39 < targetY) {
                timer = 0;
                int spread = GameUtils.randomRange(50, 150);
                // Guns 3, 2 and 1 each take the first free bullet and aim at y 320: straight down,
                // then offset by +spread and by -spread. A gun that finds no free bullet does not
                // fire. With the fighter at x 100 and spread 80, the targets are x 120, 200 and
                // 40.
                for (byte gun = 3; gun > 0; gun--) {
                    index = 0;
                    while (index < bullets.length) {
                        if (bullets[index].isVisible()) {
                            index++;
                            continue;
                        }
                        if (gun == 3) {
                            bullets[index].launch(getX() + 24 - 4, getY() + 15, getX() + 24 - 4, 320, bulletSpeed);
                        } else if (gun == 2) {
                            bullets[index].launch(getX() + 24 - 4, getY() + 15, getX() + 24 - 4 + spread, 320, bulletSpeed);
                        } else if (gun == 1) {
                            bullets[index].launch(getX() + 24 - 4, getY() + 15, getX() + 24 - 4 - spread, 320, bulletSpeed);
                        }
                        bullets[index].setVisible(true);
                        break;
                    }
                }
            }
            if (timer % 2 == 0) {
                if (movesUp) {
                    move(0, -1);
                } else {
                    move(0, 1);
                }
                // Once the fighter is fully past either edge, it hides with its fire and shadow
                // sprites, and from then on update takes the other branch.
                if (getY() + 36 + 4 < 0 || getY() > 324) {
                    setVisible(false);
                    leftFire.setVisible(false);
                    rightFire.setVisible(false);
                    shadow.setVisible(false);
                }
            }
            if (hits > 5 && !leftFire.isVisible()) {
                leftFire.setVisible(true);
            }
            if (hits > 11 && !rightFire.isVisible()) {
                rightFire.setVisible(true);
            }
            if (movesUp) {
                leftFire.setPosition(getX() + 5, getY() + 7);
                rightFire.setPosition(getX() + 30, getY() + 7);
            } else {
                leftFire.setPosition(getX() + 5, getY());
                rightFire.setPosition(getX() + 30, getY());
            }
            shadow.setPosition(getX() + 28, getY() + 22);
            if (timer % 2 == 0) {
                shadow.setVisible(false);
            } else {
                shadow.setVisible(true);
            }
            if (timer % 5 == 0) {
                if (leftFire.isVisible()) {
                    leftFire.nextFrame();
                }
                if (rightFire.isVisible()) {
                    rightFire.nextFrame();
                }
            }
        } else {
            // Dead or hidden: timer resets at 60, and every sixth tick advances a frame, so the
            // eight explosion frames run for 48 ticks and the wrap to frame 0 hides the fighter.
            if (timer == 60) {
                timer = 0;
            }
            if (timer % 6 == 0) {
                nextFrame();
                if (getFrame() == 0) {
                    setVisible(false);
                }
            }
        }
        index = 0;
        while (index < bullets.length) {
            if (bullets[index].isVisible()) {
                bullets[index].update();
                int bx = bullets[index].getX();
                int by = bullets[index].getY();
                // Counts as a hit when the target point lies within 24 pixels left of and 14
                // pixels above the bullet's top-left corner, inclusive. For example, target
                // (100,200) with a bullet at (110,205) passes all four tests. Only the first such
                // bullet counts.
                if (!hitPlayer && bx + 1 > targetX && bx - 25 < targetX && by + 1 > targetY && by - 15 < targetY) {
                    hitPlayer = true;
                    bullets[index].setVisible(false);
                }
            }
            index++;
        }
    }

    protected final void draw(Graphics graphics) {
        if (dead) {
            return;
        }
        // Draws light lines on the edge facing the direction of travel, plus two more for variant
        // 0; nothing is drawn once the fighter is dead.
        graphics.setColor(239, 239, 239);
        if (movesUp) {
            graphics.drawLine(getX() + 19, getY(), getX() + 28, getY());
            if (variant == 0) {
                graphics.drawLine(getX() + 7, getY() + 3, getX() + 14, getY() + 3);
                graphics.drawLine(getX() + 33, getY() + 3, getX() + 40, getY() + 3);
                return;
            }
            return;
        }
        graphics.drawLine(getX() + 19, getY() + 38, getX() + 28, getY() + 38);
        if (variant == 0) {
            graphics.drawLine(getX() + 7, getY() + 35, getX() + 14, getY() + 35);
            graphics.drawLine(getX() + 33, getY() + 35, getX() + 40, getY() + 35);
        }
    }

    protected final boolean checkHit(Sprite sprite) {
        // Pixel-level test, unlike the bullet checks. Every collision counts, so the 16th hit
        // destroys the fighter, hides its attachments and switches to the explosion frames that
        // update plays.
        if (!dead && sprite.collidesWith(this, true)) {
            hits++;
            if (hits > 15) {
                setFrameSequence(EXPLODE_FRAMES);
                leftFire.setVisible(false);
                rightFire.setVisible(false);
                shadow.setVisible(false);
                dead = true;
                Sound.play(0);
            }
            return true;
        }
        return false;
    }

    protected final boolean isActive() {
        // Returns true while the fighter or any bullet is still visible, so shots in flight
        // outlive the fighter.
        index = 0;
        while (index < bullets.length) {
            if (bullets[index].isVisible()) {
                return true;
            }
            index++;
        }
        if (isVisible()) {
            return true;
        }
        return false;
    }

    protected final void launch(LayerManager manager, int x, int variant, int bulletSpeed, boolean movesUp) {
        this.movesUp = movesUp;
        this.variant = (byte) variant;
        this.bulletSpeed = bulletSpeed;
        // Starts at 32 plus randomBelow(32), so the first shot comes sooner than the 65-tick gap
        // between later shots and at a different time for each fighter.
        timer = (byte) (GameUtils.randomBelow(32) + 32);
        hits = 0;
        leftFire.setVisible(false);
        rightFire.setVisible(false);
        // Upward fighters enter from the bottom edge untransformed. Downward ones enter from above
        // the top edge flipped vertically.
        if (movesUp) {
            setPosition(x, 320);
            setTransform(TRANS_NONE);
            leftFire.setTransform(TRANS_NONE);
            rightFire.setTransform(TRANS_NONE);
            shadow.setTransform(TRANS_NONE);
        } else {
            setPosition(x, -getHeight());
            setTransform(TRANS_MIRROR_ROT180);
            leftFire.setTransform(TRANS_MIRROR_ROT180);
            rightFire.setTransform(TRANS_MIRROR_ROT180);
            shadow.setTransform(TRANS_MIRROR_ROT180);
        }
        setVisible(true);
        shadow.setVisible(true);
        leftFire.setFrame(GameUtils.randomBelow(4));
        rightFire.setFrame(GameUtils.randomBelow(4));
        // Variants other than 0 and 1 keep whatever frame sequence was set before.
        switch (variant) {
            case 0:
                setFrameSequence(FRAMES_VARIANT_0);
                shadow.setFrameSequence(FRAMES_VARIANT_0);
                break;
            case 1:
                setFrameSequence(FRAMES_VARIANT_1);
                shadow.setFrameSequence(FRAMES_VARIANT_1);
                break;
        }
        dead = false;
        hitPlayer = false;
        // Each insert at index 1 goes in front of the earlier ones. This leaves the bullets
        // frontmost, then the right fire, the left fire, the fighter and the shadow behind.
        // LayerManager removes a layer that is already present before inserting it, so relaunching
        // does not duplicate layers.
        manager.insert(shadow, 1);
        manager.insert(this, 1);
        manager.insert(leftFire, 1);
        manager.insert(rightFire, 1);
        index = 0;
        while (index < bullets.length) {
            manager.insert(bullets[index], 1);
            index++;
        }
    }

    protected final void hide() {
        // Clears hitPlayer and hides every part, so isActive returns false afterwards.
        hitPlayer = false;
        setVisible(false);
        shadow.setVisible(false);
        leftFire.setVisible(false);
        rightFire.setVisible(false);
        index = 0;
        while (index < bullets.length) {
            bullets[index].setVisible(false);
            index++;
        }
    }
}
