/*
 * Flies an enemy sprite in one of twelve 30-degree headings, stepping each tick by GameUtils
 * cosine and sine table entries scaled by a speed shared by all instances, and plays an explosion
 * once hitBy detects a collision. launch sets position, heading and facing; turnLeft and turnRight
 * change the heading through wrapAngle, which also selects the matching frame.
 */
import javax.microedition.lcdui.game.Sprite;

public final class Enemy extends Sprite {
    /**
     * Static, so every launch resets the speed of all enemies to 3.
     */
    private static byte speed;
    private byte explodeTick;
    private boolean exploding;
    private static final int[] LEFT_FRAMES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 24};
    private static final int[] RIGHT_FRAMES = {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    private static final int[] EXPLODE_FRAMES = {25, 26, 27, 28, 29, 30, 31, 32};
    protected boolean leftFacing;
    protected float x;
    protected float y;
    protected byte angleIndex;
    /**
     * Heading in degrees, kept by wrapAngle to multiples of 30 from 0 to 330; angleIndex is angle
     * / 30.
     */
    protected int angle;

    protected Enemy() {
        super(GameUtils.getEnemy3Sprite());
    }

    protected final void update() {
        if (isVisible()) {
            if (!exploding) {
                x += GameUtils.cosTable[angleIndex] * speed;
                y += GameUtils.sinTable[angleIndex] * speed;
                setPosition((int) x, (int) y);
                // Hidden once fully outside the 240 by 320 area, allowing a 28-pixel margin for
                // the sprite.
                if (y > 320.0F || y + 28.0F < 0.0F || x + 28.0F < 0.0F || x > 240.0F) {
                    setVisible(false);
                    return;
                }
            } else {
                setPosition((int) x, (int) y);
                explodeTick++;
                // The eight explosion frames advance every 5 ticks and so take 40 ticks; the wrap
                // back to frame 0 ends the explosion and hides the sprite.
                if (explodeTick % 5 == 0) {
                    nextFrame();
                    if (getFrame() == 0) {
                        setVisible(false);
                        exploding = false;
                        explodeTick = 0;
                    }
                }
            }
        }
    }

    protected final boolean hitBy(Sprite sprite) {
        // Bounding-rectangle test. An enemy that is already exploding cannot be hit again, so one
        // collision yields one explosion and one sound.
        if (!exploding && sprite.collidesWith(this, false)) {
            explodeTick = 0;
            setFrameSequence(EXPLODE_FRAMES);
            exploding = true;
            Sound.play(0);
            return true;
        }
        return false;
    }

    protected final void turnLeft() {
        if (!leftFacing) {
            leftFacing = true;
            setFrameSequence(LEFT_FRAMES);
        }
        angle -= 30;
        wrapAngle();
    }

    protected final void turnRight() {
        if (leftFacing) {
            leftFacing = false;
            setFrameSequence(RIGHT_FRAMES);
        }
        angle += 30;
        wrapAngle();
    }

    private void wrapAngle() {
        // Wraps one step past either end: 0 turned left becomes -30 and then 330 (index 11); 330
        // turned right becomes 360 and then 0.
        if (angle < 0) {
            angle = 330;
        }
        if (angle > 330) {
            angle = 0;
        }
        angleIndex = (byte) (angle / 30);
        setFrame(angleIndex);
    }

    protected final boolean isExploding() {
        return exploding;
    }

    protected final void launch(int x, int y, int extra, int angle, boolean leftFacing) {
        this.x = x;
        this.y = y;
        speed = 3;
        this.angle = angle;
        this.leftFacing = leftFacing;
        if (leftFacing) {
            setFrameSequence(LEFT_FRAMES);
        } else {
            setFrameSequence(RIGHT_FRAMES);
        }
        angleIndex = (byte) (angle / 30);
        setFrame(angleIndex);
        setVisible(true);
        setPosition(x, y);
        exploding = false;
        explodeTick = 0;
    }
}
