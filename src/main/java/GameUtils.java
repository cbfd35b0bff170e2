/*
 * Shared helpers for the game: one Random for dice rolls, sine and cosine tables in 30-degree
 * steps, an arctangent approximation, image loading, lazily built shared sprites and a line marker
 * drawn for enemy frames. Every member except the constructor is static. Each sprite getter builds
 * its sprite on the first call and returns the same instance to every later caller, so position
 * and frame changes made by one caller are seen by all.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Constructing this loads enemyShadowImage, which EnemyFormation.draw needs before its first call.
 */
public final class GameUtils {
	private static final Random random = new Random();
	
	// Sine (negated) and cosine tables in 30-degree steps
	protected static final float[] sinTable = new float[12];
	protected static final float[] cosTable = new float[12];
	
	protected static Sprite tankSprite;
	protected static Sprite turretSprite;
	protected static Sprite bulletSprite;
	protected static Sprite cannonSprite;
	protected static Sprite enemy3Sprite;
	
	static {
		for (byte index = 0; index < 12; index++) { // Entries cover 0 to 330 degrees
			cosTable[index] = (float) Math.cos(Math.toRadians(index * 30));
			// Because the sign is flipped, index 3 (90 degrees) holds -1, which points toward
			// smaller y.
			sinTable[index] = (float) -Math.sin(Math.toRadians(index * 30));
		}
	}
	
	protected static Image enemyShadowImage;
	/**
	 * Boat.spawn adds 1 for each boat newly put in play and Boss.spawn adds 4 per boss.
	 */
	protected static int spawnCount;
	
	protected GameUtils() {
		enemyShadowImage = loadImage("/sombrae.png");
	}
	
	/**
	 * Returns 0 to bound - 1; nextInt throws IllegalArgumentException unless bound is positive.
	 */
	protected static int randomBelow(int bound) {
		return random.nextInt(bound);
	}
	
	protected static boolean coinFlip() {
		if (random.nextInt(2) == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	protected static float fastAtan(float x) {
		if (Math.abs(x) <= 1.0f) {
			// For |x| up to 1 this computes x / (1 + 0.28x²); for example, x = 1 gives 0.78125
			// against the true 0.7854.
			return (x / (1.0f + (0.28f * (x * x))));
		} else {
			// For |x| above 1 this computes pi/2 - x/(x² + 0.28): x = 2 gives 1.1035 (true value
			// 1.1071). For x below -1 it subtracts pi, so x = -2 gives 2.0381 - 3.1416 = -1.1035.
			final float result = 1.570796327f - (x / ((x * x) + 0.28f));
			if (x < -1.0f) {
				return (result - 3.14159265f);
			} else {
				return result;
			}
		}
	}
	
	protected static void drawDirectionMarker(Graphics g, int x, int y, int frame, boolean mirror) {
		// Each frame draws one short white line at fixed offsets. The mirrored set uses slightly
		// shifted endpoints, and frames outside 0 to 12 draw nothing.
		g.setColor(255, 255, 255);
		if (!mirror) {
			switch (frame) {
			case 0:
				g.drawLine(x + 23, y + 10, x + 23, y + 16);
				break;
			case 1:
				g.drawLine(x + 20, y + 8, x + 22, y + 13);
				break;
			case 2:
				g.drawLine(x + 14, y + 4, x + 19, y + 7);
				break;
			case 3:
				g.drawLine(x + 10, y + 4, x + 16, y + 4);
				break;
			case 4:
				g.drawLine(x + 7, y + 7, x + 13, y + 3);
				break;
			case 5:
				g.drawLine(x + 4, y + 14, x + 8, y + 8);
				break;
			case 6:
				g.drawLine(x + 4, y + 11, x + 4, y + 18);
				break;
			case 7:
				g.drawLine(x + 3, y + 14, x + 7, y + 20);
				break;
			case 8:
				g.drawLine(x + 8, y + 19, x + 14, y + 23);
				break;
			case 9:
				g.drawLine(x + 11, y + 23, x + 18, y + 23);
				break;
			case 10:
				g.drawLine(x + 21, y + 16, x + 16, y + 21);
				break;
			case 11:
				g.drawLine(x + 22, y + 12, x + 19, y + 17);
				break;
			case 12:
				g.drawLine(x + 10, y + 23, x + 17, y + 23);
				break;
			}
		} else {
			switch (frame) {
			case 0:
				g.drawLine(x + 23, y + 11, x + 23, y + 17);
				break;
			case 1:
				g.drawLine(x + 19, y + 8, x + 22, y + 14);
				break;
			case 2:
				g.drawLine(x + 16, y + 5, x + 21, y + 10);
				break;
			case 3:
				g.drawLine(x + 11, y + 4, x + 17, y + 4);
				break;
			case 4:
				g.drawLine(x + 10, y + 6, x + 5, y + 11);
				break;
			case 5:
				g.drawLine(x + 7, y + 7, x + 3, y + 13);
				break;
			case 6:
				g.drawLine(x + 4, y + 9, x + 4, y + 16);
				break;
			case 7:
				g.drawLine(x + 4, y + 12, x + 8, y + 18);
				break;
			case 8:
				g.drawLine(x + 6, y + 19, x + 12, y + 23);
				break;
			case 9:
				g.drawLine(x + 9, y + 24, x + 16, y + 24);
				break;
			case 10:
				g.drawLine(x + 22, y + 16, x + 17, y + 21);
				break;
			case 11:
				g.drawLine(x + 23, y + 13, x + 19, y + 20);
				break;
			case 12:
				g.drawLine(x + 10, y + 23, x + 17, y + 23);
				break;
			}
		}
	}
	
	protected static Image loadImage(final String path) {
		try {
			return Image.createImage(path);
		} catch (final IOException e) {
			// A missing or unreadable resource gives null instead of an exception, so callers
			// receive null with no other error signal.
			return null;
		}
	}
	
	protected static Sprite getTankSprite() {
		// The collision box and reference pixel are set once, on the shared instance.
		if (tankSprite == null) {
			tankSprite = new Sprite(loadImage("/tank.png"), 35, 35);
			tankSprite.defineCollisionRectangle(8, 8, 19, 19);
			tankSprite.defineReferencePixel(17, 17);
		}
		return tankSprite;
	}
	
	protected static Sprite getTurretSprite() {
		if (turretSprite == null) {
			turretSprite = new Sprite(loadImage("/turret.png"), 23, 23);
			turretSprite.defineCollisionRectangle(6, 6, 11, 11);
			turretSprite.defineReferencePixel(11, 11);
		}
		return turretSprite;
	}
	
	protected static Sprite getBulletSprite() {
		if (bulletSprite == null) {
			bulletSprite = new Sprite(loadImage("/bullet.png"), 8, 8);
			bulletSprite.defineCollisionRectangle(1, 1, 6, 6);
		}
		return bulletSprite;
	}
	
	protected static Sprite getCannonSprite() {
		if (cannonSprite == null) {
			cannonSprite = new Sprite(loadImage("/cannon.png"), 31, 31);
			cannonSprite.defineCollisionRectangle(4, 4, 23, 23);
			cannonSprite.defineReferencePixel(15, 15);
		}
		return cannonSprite;
	}
	
	protected static Sprite getEnemy3Sprite() {
		if (enemy3Sprite == null) {
			enemy3Sprite = new Sprite(loadImage("/enemy3.png"), 28, 28);
			enemy3Sprite.defineCollisionRectangle(6, 6, 16, 16);
		}
		return enemy3Sprite;
	}
	
	protected static int randomRange(final int min, final int max) {
		// Both ends are inclusive: randomRange(3, 5) computes nextInt(3) + 3, giving 3, 4 or 5.
		// max must be at least min.
		return random.nextInt(max - min + 1) + min;
	}
}
