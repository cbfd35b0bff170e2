/*
 * Flies a sprite that starts straight down and then turns in 10-degree steps, in one direction or
 * the other depending on reverse, so it loops around; it hides once it is below y 350. launch sets
 * it up and update runs once per tick.
 */
import javax.microedition.lcdui.game.Sprite;

public final class Missile extends Sprite {
    private float x;
    private float y;
    private float dx;
    private float dy;
    private float angle;
    private boolean reverse;
    private byte speed;
    private byte frameCounter;
    /**
     * Ticks between turns, computed as 10 / speed with integer division: speed 2 turns every 5
     * ticks and speed 3 every 3 ticks.
     */
    private byte interval;
    private static final int[][] FRAMES = {{0, 1, 2}, {3, 4, 5}};
    protected byte kind;

    protected Missile() {
        super(GameUtils.loadImage("/powerup.png"), 28, 28);
        defineCollisionRectangle(5, 5, 4, 4);
        reset();
    }

    protected final void update() {
        frameCounter++;
        if (frameCounter == interval) {
            if (!reverse) {
                angle += 10.0F;
            } else {
                angle -= 10.0F;
            }
            // Steps of 10 are exact in float, so the comparison with 270 is reliable. Each time
            // the missile points straight down again, it waits 12 extra ticks before the next
            // turn.
            if (angle == 270.0F) {
                frameCounter = -12;
            } else {
                frameCounter = 0;
            }
            if (angle < 0.0F) {
                angle = 350.0F;
            }
            if (angle > 359.0F) {
                angle = 0.0F;
            }
            dx = (float) Math.cos(Math.toRadians(angle)) * speed;
            // The sine is negated because y grows downward, so 270 degrees means down.
            dy = (float) -Math.sin(Math.toRadians(angle)) * speed;
        }
        if (frameCounter % 10 == 0) {
            nextFrame();
        }
        x += dx;
        y += dy;
        setPosition((int) x, (int) y);
        if (y > 350.0F) {
            reset();
        }
    }

    protected final void launch(int startX, int startY, byte kind, int speed, boolean reverse) {
        x = startX;
        y = startY;
        this.speed = (byte) speed;
        this.reverse = reverse;
        interval = (byte) (10 / speed);
        setVisible(true);
        setFrameSequence(FRAMES[kind]);
        setPosition(startX, startY);
        this.kind = kind;
        frameCounter = -8;
        angle = 270.0F;
        dx = 0.0F;
        dy = speed;
    }

    protected final void reset() {
        setVisible(false);
        frameCounter = -8;
        angle = 270.0F;
    }
}
