/*
 * Moves a mine sprite along one of the fixed routes in routes. It turns in 30 degree steps every
 * 24 updates, drifts downward one pixel per update on top of its heading, and pulls a Bomber along
 * 6 pixels right of and below it. spawn picks the route and start heading, update advances the
 * route and the animation once per call, and scroll shifts it sideways with the playfield. After
 * the bomber is dead, a hit plays the explode frames and then the death frames, and the mine falls
 * straight down until it passes y 320 and hides.
 */
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Enemy that follows a scripted route from routes while carrying a Bomber, which must be dead
 * before the mine itself can be destroyed.
 */
public final class Mine extends Sprite {
    /**
     * These are indices into the tank image. spawnFrames has three entries, which lets
     * updateHeading pick frames 0 to 2 for the three 30 degree headings of a quadrant.
     */
    private static final int[] spawnFrames = { 0, 1, 2 };
    private static final int[] explodeFrames = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final int[] deathFrames = { 13, 14 };
    // first entry: start direction; then per step 0 = straight, 1 = turn one way, 2 = turn the other, -1 = end
    private static final byte[][] routes = {
            {2, -1},
            {8, -1},
            {6, -1},
            {4, -1},
            {2,0},
            {8,0},
            {6,0},
            {4,0},
            {6,0,0,0,0,0,0,0,0,0,-1},
            {4,0,0,0,0,2,2,2,0,0,0,0,2,2,2,0},
            {8,0,0,-1},
            {6,0,0,1,1,1,-1},
            {6,0,0,0,0,0,0,-1},
            {8,0,0,0,0,0,-1},
            {8,0,2,2,2,1,1,1,0,-1},
            {6,0,0,0,2,2,2,2,2,2,1,1},
            {8,0,1,2,0,2,1,0,2},
            {6,0,0,0,0,-1},
            {6,0,0,0,2,2,2,0},
            {6,0,0,0,0,1,1,1,0,0,1,1,1,0},
            {2,0,0,-1},
            {4,0,0,0,0,0,0,-1},
            {8,0,0,0,-1},
            {6,0,0,0,-1},
            {6,0,0,0,0,0,-1},
            {6,0,0,-1},
            {4,0,0,-1},
            {4,0,0,0,1,1,1,0}
        };

    private Bomber bomber = new Bomber();
    private byte routeIndex;
    /**
     * stepIndex starts at 1 because entry 0 of each route row is the start direction, not a step.
     */
    private byte stepIndex;
    /**
     * posX and posY keep the fractional position while on route, and the sprite's integer position
     * is set from them by truncation.
     */
    private float posX;
    private float posY;
    private float speedX;
    private float speedY;
    private int heading;
    private byte quadrant;
    private int frameIndex;
    private byte tick;
    /**
     * Counts updates within the current route step; a step lasts 24 updates.
     */
    private byte segmentTicks;
    private boolean dying;
    /**
     * Set when the route reaches -1 or when the mine explodes; after that, the sprite moves
     * itself.
     */
    private boolean routeDone;
    private boolean inserted;
    /**
     * Latched once the bomber reports hitting the player, and cleared only by deactivate.
     */
    protected boolean destroyed;
    protected boolean hitPlayer;

    protected Mine() {
        super(GameUtils.getTankSprite());
    }

    protected final void update() {
        // tick cycles from 0 to 59, and 60 is divisible by 5, so the five-update animation cadence
        // stays even across the wrap.
        ++this.tick;
        if (this.tick == 60) {
            this.tick = 0;
        }
        if (super.isVisible()) {
            if (!this.destroyed) {
                if (!this.routeDone) {
                    // A -1 at the current step ends the route. Route {2,-1} ends on its first
                    // update, because stepIndex starts at 1.
                    if (Mine.routes[this.routeIndex][this.stepIndex] != -1) {
                        ++this.segmentTicks;
                        if (this.segmentTicks == 24) {
                            // Rows without a -1 never end: stepIndex stops at the last entry and
                            // reapplies it every 24 updates. So {2,0} goes straight forever, and
                            // {8,0,1,2,0,2,1,0,2} keeps turning by its final 2.
                            if (this.stepIndex < Mine.routes[this.routeIndex].length - 1) {
                                ++this.stepIndex;
                            }
                            // Entry 2 lowers the heading by 30, entry 1 raises it by 30, and 0
                            // leaves it unchanged.
                            if (Mine.routes[this.routeIndex][this.stepIndex] == 2) {
                                this.turn(true);
                            } else if (Mine.routes[this.routeIndex][this.stepIndex] == 1) {
                                this.turn(false);
                            }
                            this.segmentTicks = 0;
                        }
                        this.posX += this.speedX;
                        // For routes that start with 2, the downward drift is reduced by 0.4 per
                        // update for as long as the heading stays at 90.
                        if (Mine.routes[this.routeIndex][0] == 2 && this.heading == 90) {
                            this.posY -= 0.4f;
                        }
                        // The extra 1.0 is a constant downward drift added to the heading's
                        // velocity every update.
                        this.posY += this.speedY + 1.0f;
                        this.setPosition((int)this.posX, (int)this.posY);
                    }
                    else {
                        this.routeDone = true;
                    }
                }
            }
            else if (this.tick % 5 == 0) {
                // Runs only once destroyed. When the explode sequence wraps back to frame 0, it
                // switches once to the death frames with a random transform.
                this.nextFrame();
                if (!this.dying && this.getFrame() == 0) {
                    this.setTransform(GameUtils.randomBelow(8));
                    this.setFrameSequence(Mine.deathFrames);
                    this.dying = true;
                }
            }
            // Once off route the sprite moves by itself. posX and posY are resynced so the bomber
            // and the 320 check follow it.
            if (this.dying || this.routeDone) {
                this.posX = this.getX();
                this.posY = this.getY();
                super.move(0, 1);
            }
            // The 6 pixel allowance means posY 326 still shows and posY 327 hides the mine.
            if (this.posY - 6.0f > 320.0f) {
                super.setVisible(false);
            }
        }
        // The bomber keeps updating after the mine is hidden. It is pinned 6 pixels right of and
        // below posX, posY.
        if (this.bomber.isActive()) {
            this.bomber.update();
            this.bomber.setPosition((int)(this.posX + 6.0f), (int)(this.posY + 6.0f));
            if (this.bomber.hitPlayer) {
                this.hitPlayer = true;
            }
        }
    }

    protected final void setTarget(final int x, final int y) {
        this.bomber.setPlayerPosition(x, y);
    }

    protected final void scroll(final boolean left) {
        if (super.isVisible()) {
            if (left) {
                // On route, shifting posX is enough because the next update's setPosition applies
                // it. Off route, posX is overwritten from getX, so the sprite itself must move.
                if (!this.dying && !this.routeDone) {
                    this.posX -= 1.0f;
                }
                else {
                    super.move(-1, 0);
                }
            }
            else if (!this.dying && !this.routeDone) {
                this.posX += 1.0f;
            }
            else {
                super.move(1, 0);
            }
            // The bomber scrolls only while the mine is visible.
            this.bomber.scroll(left);
        }
    }

    protected final void clearBulletsHitting(final Sprite sprite) {
        this.bomber.clearBulletsHitting(sprite);
    }

    /**
     * A hit while the bomber is not dead only starts the bomber dying, and only a later hit
     * explodes the mine. Both return true.
     */
    protected final boolean onHit(final Sprite sprite) {
        if (!this.destroyed && sprite.collidesWith(this, false)) {
            if (!this.bomber.dead) {
                this.bomber.startDying();
            }
            else {
                // routeDone hands movement over to the one pixel fall. Resetting tick to 0 makes
                // the first explode frame advance come on the fifth update.
                this.destroyed = true;
                this.routeDone = true;
                this.tick = 0;
                this.setFrameSequence(Mine.explodeFrames);
                Sound.play(4);
            }
            return true;
        }
        return false;
    }

    protected final boolean isActive() {
        return super.isVisible() || this.bomber.isActive();
    }

    /**
     * Headings stay multiples of 30 between 0 and 330, so 330 plus 30 wraps to 0 and 0 minus 30
     * wraps to 330.
     */
    private void turn(final boolean decrease) {
        if (decrease) {
            this.heading -= 30;
        }
        else {
            this.heading += 30;
        }
        if (this.heading < 0) {
            this.heading = 330;
        }
        if (this.heading > 330) {
            this.heading = 0;
        }
        this.updateHeading();
    }

    private void updateHeading() {
        int base = 0;
        if (this.heading < 90) {
            this.setTransform(TRANS_NONE);
            this.quadrant = 0;
            base = 0;
        } else if (this.heading < 180) {
            this.setTransform(TRANS_ROT270);
            this.quadrant = 1;
            base = 90;
        } else if (this.heading < 270) {
            this.setTransform(TRANS_ROT180);
            this.quadrant = 2;
            base = 180;
        } else if (this.heading < 360) {
            this.setTransform(TRANS_ROT90);
            this.quadrant = 3;
            base = 270;
        }
        // Example: heading 210 gives quadrant 2, base 180 and frameIndex 1, so the rotated frame 1
        // is shown and the speeds come from table entry 1 + 2*3 = 7.
        this.frameIndex = (byte)((this.heading - base) / 30);
        this.setFrame(this.frameIndex);
        this.speedX = GameUtils.cosTable[this.frameIndex + this.quadrant * 3];
        this.speedY = GameUtils.sinTable[this.frameIndex + this.quadrant * 3];
    }

    protected final void addLayers(final LayerManager layerManager) {
        // Size minus 2 puts each new layer in front of the last two existing layers. The mine goes
        // in after the bomber, so the bomber gets the lower index and draws above the mine.
        layerManager.insert(this.bomber, layerManager.getSize() - 2);
        layerManager.insert(this, layerManager.getSize() - 2);
    }

    protected final void spawn(final LayerManager layerManager, final int x, final int y, final int route) {
        this.routeIndex = (byte) route;
        // Start codes 2, 4, 6 and 8 give headings 90, 180, 0 and 270. Any other code keeps the
        // previous heading.
        switch (Mine.routes[route][0]) {
            case 2: {
                this.heading = 90;
                break;
            }
            case 4: {
                this.heading = 180;
                break;
            }
            case 6: {
                this.heading = 0;
                break;
            }
            case 8: {
                this.heading = 270;
                break;
            }
        }
        this.posX = x;
        this.posY = y;
        this.tick = 0;
        this.stepIndex = 1;
        this.segmentTicks = 0;
        this.destroyed = false;
        this.routeDone = false;
        this.dying = false;
        // The sequence must be set before updateHeading, because setFrameSequence resets to frame
        // 0 and updateHeading then chooses the heading frame.
        this.setFrameSequence(Mine.spawnFrames);
        this.updateHeading();
        super.setVisible(true);
        this.setPosition(x, y);
        // The bomber starts at y 3 whatever y is; the next update pins it to posX+6, posY+6.
        this.bomber.spawn(layerManager, x + 6, 3);
        // inserted makes sure a reused mine is inserted and counted in spawnCount only once per
        // activation.
        if (!this.inserted) {
            GameUtils.spawnCount++;
            layerManager.insert(this, layerManager.getSize() - 1);
        }
        this.inserted = true;
    }

    protected final void deactivate() {
        // Clearing inserted makes the next spawn insert the mine again and count it again.
        this.inserted = false;
        this.hitPlayer = false;
        super.setVisible(false);
        this.bomber.deactivate();
    }
}
