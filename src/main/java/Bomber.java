/*
 * Runs one turret enemy that drifts down the screen, turns in 30-degree steps to face the player
 * and fires from its own pool of three bullets. The owner is expected to call spawn, then each
 * frame setPlayerPosition, scroll and update, with checkHit or startDying to kill it, and
 * deactivate once isActive turns false. update drives everything from a tick counter that wraps at
 * 60. Rotation runs every twelfth tick, and firing needs both a full cooldown and the turret
 * pointing at its target angle. After death the sprite plays an explosion and then a looping spin
 * until it falls off screen, while bullets already in flight keep moving.
 */
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

final public class Bomber extends Sprite {
  private static final int[] idleFrames = {0, 1, 2};
  private static final int[] explodeFrames = {3, 4, 5, 6, 7, 8, 9, 10, 11};
  private static final int[] spinFrames = {12, 13, 14, 12};

  private int playerX, playerY;
  private int bulletType;
  private int targetAngle, currentAngle;
  private byte angleFrame;
  /**
   * Rotation steps only when tick is a multiple of this. Since 60 divides by 12, the turret turns
   * evenly five times per 60-tick cycle.
   */
  private byte fireInterval = 12;
  /**
   * Shared loop counter for every method here, so no method that loops on it may be called from
   * inside another such loop.
   */
  private byte index = 0;
  private byte tick;
  private int fireCooldown;
  /**
   * Quadrant set by faceAngle (1 for 0-89 degrees through 4 for 270-359); together with angleFrame
   * it picks the muzzle offset.
   */
  private byte facing;
  /**
   * Tracks whether the turret is already in the LayerManager, so spawn inserts it and bumps
   * spawnCount once per deactivate cycle.
   */
  private boolean added;

  private Bullet[] bullets = new Bullet[3];
  protected boolean dead, hitPlayer;

  //------------------------------------------------------------------------------------------------------------------
  protected Bomber() {
    super(GameUtils.getTurretSprite());
    // Relies on index starting at 0 from its initializer.
    while (index < bullets.length) {
      bullets[index] = new Bullet();
      index++;
    }
  }

  protected final void setPlayerPosition(int x, int y) {
    playerX = x;
    playerY = y;
  }

  /**
   * Shifts the turret and its live bullets one pixel, leftward when left is true, to follow the
   * level scroll.
   */
  protected final void scroll(boolean left) {
    // Scroll bullets
    for (index = 0; index < bullets.length; index++) {
      if (bullets[index].isVisible()) {
        bullets[index].shift(left);
      }
    }

    // Scroll self
    if (isVisible()) {
      if (left) {
        move(-1, 0);
      } else {
        move(1, 0);
      }
    }
  }

  protected final void clearBulletsHitting(Sprite target) {
    for (index = 0; index < bullets.length; index++) {
      if (target.collidesWith(bullets[index], false)) {
        bullets[index].setVisible(false);
      }
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  protected final void update() {
    tick++;
    if (tick == 60) {
      tick = 0;
    }

    if (isVisible()) {
      if (!dead) {
        // Counts every frame while alive, not just on rotation ticks.
        fireCooldown++;

        // Rotate to track player
        if (tick % fireInterval == 0) {
          // Compares the player centre (offset 13, 11) with the turret centre (offset 11, 11) and
          // uses absolute distances, so atan yields 0-90 degrees and the branches below choose the
          // quadrant.
          float dx = Math.abs((playerX + 13) - (getX() + 11));
          float dy = Math.abs((playerY + 11) - (getY() + 11));
          int angle = 0;
          // A zero on either axis leaves angle at 0, which also avoids dividing by zero; the
          // same-column cases are set to 90 or 270 below.
          if ((dx != 0) && (dy != 0)) {
            angle = (int) Math.toDegrees(GameUtils.fastAtan(dy / dx));
          }
          // Screen y grows downward, so a player above the turret is counter-clockwise from 0:
          // left and above gives 180-angle, left and below gives angle+180, right and below gives
          // 360-angle.
          if ((playerX + 13) < (getX() + 11)) {
            if ((playerY + 11) < (getY() + 11)) {
              angle = 180 - angle;
            } else {
              angle = angle + 180;
            }
          } else if ((playerY + 11) < (getY() + 11)) {
            if ((playerX + 13) == (getX() + 11)) {
              angle = 90;
            }
          } else {
            if ((playerX + 13) == (getX() + 11)) {
              angle = 270;
            } else {
              angle = 360 - angle;
            }
          }

          // Adding 15 and then flooring to a multiple of 30 rounds to the nearest step. For
          // example 50 becomes 65, then 60, and 350 becomes 365, wraps to 5, then 0.
          targetAngle = angle + 15;
          if (targetAngle > 359) {
            targetAngle -= 360;
          }

          targetAngle = (targetAngle / 30) * 30;
          if (currentAngle != targetAngle) {
            // swing is true when turning down is shorter. For current 0 and target 300, the wrap
            // distance 60 beats 300, so it turns to -30 and then wraps to 330. For current 330 and
            // target 0, 330 is not below 30, so it turns up to 360, which wraps to 0.
            boolean swing = currentAngle > targetAngle ? Math.abs(currentAngle - targetAngle) < (targetAngle + (360 - currentAngle)) : currentAngle + (360 - targetAngle) < Math.abs(targetAngle - currentAngle);

            if (swing) {
              currentAngle -= 30;
            } else {
              currentAngle += 30;
            }

            if (currentAngle < 0) {
              currentAngle = 330;
            }
            if (currentAngle > 330) {
              currentAngle = 0;
            }

            // faceAngle rotates the sprite to the quadrant and returns its base, leaving 0, 1 or 2
            // as the index into the three idle frames.
            angleFrame = (byte) ((currentAngle - faceAngle()) / 30);
            setFrame(angleFrame);
          }
        }

        // Firing
        if (!hitPlayer && (fireCooldown > 64) && (currentAngle == targetAngle)) {
          fireCooldown = 0;
          for (index = 0; index < bullets.length; index++) {
            if (!bullets[index].isVisible()) {
              int x = getX();
              int y = getY();
              // Muzzle offsets per idle frame and quadrant. Facing is always 1-4 after spawn, so
              // one case matches.
              switch (angleFrame) {
                case 0:
                  switch (facing) {
                    case 1:
                      x += 19;
                      y += 7;
                      break;
                    case 2:
                      x += 7;
                      y -= 4;
                      break;
                    case 3:
                      x -= 4;
                      y += 8;
                      break;
                    case 4:
                      x += 8;
                      y += 19;
                      break;
                  }
                  break;
                case 1:
                  switch (facing) {
                    case 1:
                      x += 19;
                      y++;
                      break;
                    case 2:
                      x++;
                      y -= 4;
                      break;
                    case 3:
                      x -= 4;
                      y += 14;
                      break;
                    case 4:
                      x += 14;
                      y += 19;
                      break;
                  }
                  break;
                case 2:
                  switch (facing) {
                    case 1:
                      x += 13;
                      y -= 4;
                      break;
                    case 2:
                      x -= 4;
                      y += 2;
                      break;
                    case 3:
                      x += 2;
                      y += 19;
                      break;
                    case 4:
                      x += 19;
                      y += 13;
                      break;
                  }
                  break;
              }
              bullets[index].launch(x, y, playerX + 13, playerY + 11, bulletType);
              // A shot shorter than 48 pixels, meaning the player is close, is cancelled at once.
              if (bullets[index].length < 48) {
                bullets[index].setVisible(false);
              }
              break;
            }
          }
        }
      } else if (getFrameSequenceLength() != 4) {
        if (tick % 3 == 0) {
          nextFrame();
          if (getFrame() == 0) {
            setFrameSequence(spinFrames);
            setFrame(GameUtils.randomBelow(3));
            setTransform(GameUtils.randomBelow(8));
          }
        }
      } else {
        if (tick % 4 == 0) {
          nextFrame();
        }
      }

      // Dead or alive, the turret falls one pixel per frame and hides once y passes 324.
      move(0, 1);
      if (getY() > 324) {
        setVisible(false);
      }
    }

    // Update bullets and check hits
    for (index = 0; index < bullets.length; index++){
      if (bullets[index].isVisible()) {
        bullets[index].update();
        int x = bullets[index].getX();
        int y = bullets[index].getY();
        // The hit box accepts bullet x from playerX to playerX+24 and y from playerY to
        // playerY+14. Only the first hit counts, and hitPlayer then blocks further firing.
        if ((!hitPlayer) && (x + 1 > playerX && x - 25 < playerX && y + 1 > playerY && y - 15 < playerY)){
          hitPlayer = true;
          bullets[index].setVisible(false);
        }
      }
    }
  }

  private int faceAngle() {
    if (currentAngle < 90) {
      setTransform(TRANS_NONE);
      facing = 1;
      return 0;
    } else if (currentAngle < 180) {
      setTransform(TRANS_ROT270);
      facing = 2;
      return 90;
    } else if (currentAngle < 270) {
      setTransform(TRANS_ROT180);
      facing = 3;
      return 180;
    } else if (currentAngle < 360) {
      setTransform(TRANS_ROT90);
      facing = 4;
      return 270;
    }
    return 0;
  }

  //------------------------------------------------------------------------------------------------------------------
  protected final boolean checkHit(Sprite target) {
    if (!dead) {
      if (target.collidesWith(this, false)) {
        startDying();
        return true;
      }
    }
    return false;
  }

  protected final void startDying() {
    tick = 0;
    dead = true;
    setFrameSequence(explodeFrames);
    setTransform(GameUtils.randomBelow(8));
  }

  /**
   * Stays true while the turret or any of its bullets is visible.
   */
  protected final boolean isActive() {
    for (index = 0; index < bullets.length; index++) {
      if (bullets[index].isVisible()) {
        return true;
      }
    }
    if (isVisible()) {
      return true;
    }
    return false;
  }

  //------------------------------------------------------------------------------------------------------------------
  protected final void spawn(LayerManager levelLayers, int x, int y) {
    bulletType = 3;
    tick = 0;
    // A random start of 32 upward means the first shot needs another 33 or more frames before
    // cooldown exceeds 64.
    fireCooldown = GameUtils.randomBelow(32) + 32;
    dead = false;

    // Starts just above the top edge.
    setPosition(x - 3, -16);
    setFrameSequence(idleFrames);

    // Start at a random angle
    currentAngle = GameUtils.randomBelow(12) * 30;
    angleFrame = (byte) ((currentAngle - faceAngle()) / 30);
    setFrame(angleFrame);
    setVisible(true);

    if (!added) {
      GameUtils.spawnCount++;
      levelLayers.insert(this, levelLayers.getSize()-1);
    }

    // Place bullets near the top of the layers
    for (index = 0; index < bullets.length; index++) {
      // Re-inserted on every spawn; LayerManager removes an existing layer before inserting, so
      // this keeps the bullets at index 1, drawn above the layers behind them.
      levelLayers.insert(bullets[index], 1);
    }
    added = true;
  }

  /**
   * Clears added so the next spawn inserts the turret again.
   */
  protected final void deactivate() {
    added = false;
    hitPlayer = false;
    setVisible(false);
    for (index = 0; index < bullets.length; index++) {
      bullets[index].setVisible(false);
    }
  }
}
