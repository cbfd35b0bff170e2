/*
 * Manages a wave of six Enemy sprites that share two bullets and one firing timer. spawn places up
 * to six enemies in staggered rows above the screen, and update then steers each one, drifts it
 * toward the player, occasionally fires and moves it. Bullet hits on the player set playerHit,
 * which also stops further firing. scroll, draw, clearBulletsHitting, collidesWithAny and
 * anyVisible let the level shift, render, cancel bullets and query the wave. index is a shared
 * loop counter, so these methods must not nest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

final public class EnemyManager {
  private int playerX, playerY;
  private byte index = 0;
  /**
   * fireTimer is shared by all enemies and grows once per living enemy each frame, so larger waves
   * reach the firing threshold sooner.
   */
  private byte tick, fireTimer;

  /**
   * Per-enemy flag set by a coin flip at spawn. Only enemies with false here steer toward the
   * player while heading down.
   */
  private boolean[] chasing = new boolean[6];
  private Bullet[] bullets = new Bullet[2];
  private Enemy[] enemies = new Enemy[6];
  protected boolean playerHit;

  //------------------------------------------------------------------------------------------------------------------
  protected EnemyManager() {
    while (index < 6) {
      enemies[index] = new Enemy();
      index++;
    }
    for (index = 0; index < bullets.length; index++) {
      bullets[index] = new Bullet();
    }
  }

  protected final void setPlayerPosition (int x, int y) {
    playerX = x;
    playerY = y;
  }

  /**
   * Enemy x is adjusted directly by one pixel, the opposite way to forwards.
   */
  protected final void scroll(boolean forwards) {
    // Bullets
    for (index = 0; index < bullets.length; index++) {
      if (bullets[index].isVisible()) {
        bullets[index].shift(forwards);
      }
    }

    // Enemies
    for (index = 0; index < 6; index++) {
      if (enemies[index].isVisible()) {
        if (forwards) {
          enemies[index].x -= 1;
        } else {
          enemies[index].x += 1;
        }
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

    // Handle enemies
    for (index = 0; index < 6; index++) {
      if (enemies[index].isVisible()) {
        if (!enemies[index].isExploding()) {
          // AI
          fireTimer++;
          if (tick % 6 == 0) {
            // Steer toward the player when heading down, otherwise turn at random
            if ((enemies[index].angle >= 240) && (enemies[index].angle <= 300)) {
              if (!chasing[index]) {
                if ((playerY - enemies[index].getY()) < 104) {
                  if (enemies[index].getX() < playerX + 2) {
                    enemies[index].turnLeft();
                  }
                  if (enemies[index].getX() > playerX + 2) {
                    enemies[index].turnRight();
                  }
                }
              }
            } else {
              // Otherwise there is a one in six chance of turning back toward downward: right when
              // leftFacing at 150 degrees or more, left when at 330, 0 or 30.
              if (GameUtils.randomBelow(6) == 0) {
                if (enemies[index].leftFacing) {
                  if (enemies[index].angle >= 150) {
                    enemies[index].turnRight();
                  }
                } else {
                  if ((enemies[index].angle == 330) || (enemies[index].angle == 0) || (enemies[index].angle == 30)) {
                    enemies[index].turnLeft();
                  }
                }
              }
            }
          }

          // Update drift
          if (enemies[index].angle == 270) {
            if (enemies[index].getX() < playerX + 2) {
              enemies[index].x += 0.5f;
            }
            if (enemies[index].getX() > playerX + 2) {
              enemies[index].x -= 0.5f;
            }
          }

          // Firing
          if (!playerHit) {
            // When the timer passes 64 it resets, and there is then a one in twelve chance of a
            // shot from the enemy's offset (14, 14) toward the player centre.
            if (fireTimer > 64) {
              fireTimer = 0;
              if (GameUtils.randomBelow(12) == 0) {
                for (byte bullet = 0; bullet < bullets.length; bullet++) {
                  if (!bullets[bullet].isVisible()) {
                    bullets[bullet].launch(enemies[index].getX() + 14, enemies[index].getY() + 14, playerX + 13, playerY + 11, 4);
                    // Shots shorter than 56 pixels are cancelled, as in the turret's logic.
                    if (bullets[bullet].length < 56) {
                      bullets[bullet].setVisible(false);
                    }
                    break;
                  }
                }
              }
            }
          }
        }

        // Move
        if (enemies[index].y <= -26) {
          enemies[index].y += 3;
        } else {
          enemies[index].update();
        }
      }
    }

    // Update bullets and check hits
    for (index = 0; index < bullets.length; index++){
      if (bullets[index].isVisible()) {
        bullets[index].update();
        int x = bullets[index].getX();
        int y = bullets[index].getY();
        if ((!playerHit) && (x + 1 > playerX && x - 25 < playerX && y + 1 > playerY && y - 15 < playerY)){
          playerHit = true;
          bullets[index].setVisible(false);
        }
      }
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  protected final void draw(Graphics g) {
    for (index = 0; index < 6; index++) {
      if ((enemies[index].isVisible()) && (!enemies[index].isExploding())) {
        // The shadow is a 16x16 cell chosen by angleIndex, drawn 22 pixels down and right of the
        // enemy.
        g.drawRegion(GameUtils.enemyShadowImage, 16 * enemies[index].angleIndex, 0, 16, 16, Sprite.TRANS_NONE, enemies[index].getX() + 22, enemies[index].getY() + 22, Graphics.TOP | Graphics.LEFT);
        // Drawn only every third tick, so the marker blinks.
        if (tick % 3 == 0) {
          GameUtils.drawDirectionMarker(g, enemies[index].getX(), enemies[index].getY(), enemies[index].getFrame(), enemies[index].leftFacing);
        }
      }
    }
  }

  protected final boolean anyVisible() {
    for (index = 0; index < 6; index++) {
      if (enemies[index].isVisible()) {
        return true;
      }
    }
    for (index = 0; index < bullets.length; index++) {
      if (bullets[index].isVisible()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stops at the first enemy whose hitBy returns true, so later enemies are not tested that frame.
   */
  protected final boolean collidesWithAny(Sprite target) {
    for (index = 0; index < 6; index++) {
      if (enemies[index].hitBy(target)) {
        return true;
      }
    }
    return false;
  }

  //------------------------------------------------------------------------------------------------------------------
  protected final void spawn(LayerManager levelLayers, int y, int number) {
    int x = 0;
    tick = 0;
    playerHit = false;
    for (index = 0; index < number; index++) {
      // Even indexes start a row at y -24, -88 or -152. Each odd index sits 96-148 pixels right of
      // its partner and up to 40 pixels higher.
      switch (index) {
        case 0:
          x = GameUtils.randomRange(2, 66);
          enemies[index].launch(x, -24, 3, 270, false);
          break;
        case 1:
          x += GameUtils.randomRange(96, 148);
          enemies[index].launch(x, -24 - GameUtils.randomBelow(41), 3, 270, false);
          break;
        case 2:
          // When this enemy ends the wave with no partner, its x range widens to 2-210.
          if (number == 3) {
            x = GameUtils.randomRange(2, 210);
          } else {
            x = GameUtils.randomRange(2, 66);
          }
          enemies[index].launch(x, -88, 3, 270, false);
          break;
        case 3:
          x += GameUtils.randomRange(96, 148);
          enemies[index].launch(x, -88 - GameUtils.randomBelow(41), 3, 270, false);
          break;
        case 4:
          if (number == 5) {
            x = GameUtils.randomRange(2, 210);
          } else {
            x = GameUtils.randomRange(2, 66);
          }
          enemies[index].launch(x, -152, 3, 270, false);
          break;
        case 5:
          x += GameUtils.randomRange(96, 148);
          enemies[index].launch(x, -152 - GameUtils.randomBelow(41), 3, 270, false);
          break;
      }
      enemies[index].setFrame(12);
      chasing[index] = GameUtils.coinFlip();
      // Inserting at 1 puts each enemy in front of the layers already present; the bullets
      // inserted next go above them.
      levelLayers.insert(enemies[index], 1);
    }

    // Place bullets above the enemies
    for (index = 0; index < bullets.length; index++) {
      levelLayers.insert(bullets[index], 1);
    }
  }

  // Hide all enemies and bullets
  protected final void reset() {
    playerHit = false;
    for (index = 0; index < 6; index++) {
      enemies[index].setVisible(false);
    }
    for (index = 0; index < bullets.length; index++){
      bullets[index].setVisible(false);
    }
  }
}
