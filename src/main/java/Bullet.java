/*
 * Moves a projectile in a straight line at a fixed speed toward the point given to launch, cycling
 * its animation and hiding itself once it leaves the 240 by 320 area. Callers run launch first and
 * then update once per tick; shift nudges the float x between updates, and the next update applies
 * it.
 */
import javax.microedition.lcdui.game.Sprite;

public final class Bullet extends Sprite {
    private float x;
    private float y;
    /**
     * Tick counter, reset to 0 at 60, that limits frame changes to every third tick.
     */
    private byte counter;
    private float dx;
    private float dy;
    private int targetX;
    private int targetY;
    private byte speed;
    private static final int[] ANIM_FRAMES = {0, 1, 2, 1};
    private static final int[] FLIGHT_FRAMES = {3, 4};
    protected float length;

    protected Bullet() {
        super(GameUtils.getBulletSprite());
    }

    protected final void update() {
        counter++;
        if (counter == 60) {
            counter = 0;
        }
        // The two-frame flight sequence plays once; when it wraps back to frame 0 the bullet
        // switches to the looping ANIM_FRAMES at a random start.
        if (counter % 3 == 0) {
            nextFrame();
            if (getFrameSequenceLength() == 2 && getFrame() == 0) {
                setFrameSequence(ANIM_FRAMES);
                setFrame(GameUtils.randomBelow(3));
            }
        }
        x += dx;
        y += dy;
        setPosition((int) x, (int) y);
        if (x + 8.0F < 0.0F || x > 240.0F || y + 8.0F < 0.0F || y > 320.0F) {
            setVisible(false);
        }
    }

    protected final void shift(boolean left) {
        if (left) {
            x -= 1.0F;
        } else {
            x += 1.0F;
        }
    }

    protected final void launch(int startX, int startY, int targetX, int targetY, int speed) {
        this.targetX = targetX;
        this.targetY = targetY;
        x = startX;
        y = startY;
        this.speed = (byte) speed;
        float dxAbs = Math.abs(this.targetX - x);
        float dyAbs = Math.abs(this.targetY - y);
        // The step is the unit vector toward the target scaled by speed: start (0,0), target
        // (30,40) and speed 5 give length 50, dx 3 and dy 4.
        length = (float) Math.sqrt(dxAbs * dxAbs + dyAbs * dyAbs);
        if (this.targetX > x) {
            dx = dxAbs / length * this.speed;
        } else {
            dx = -(dxAbs / length) * this.speed;
        }
        if (this.targetY > y) {
            dy = dyAbs / length * this.speed;
        } else {
            dy = -(dyAbs / length) * this.speed;
        }
        setVisible(true);
        setFrameSequence(FLIGHT_FRAMES);
        counter = 0;
    }
}
