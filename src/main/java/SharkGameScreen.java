/*
 * Runs the game's animated menu canvas: a background thread advances the frame and pulse counters
 * about every 30 ms and requests repaints, and paint draws one of five screens chosen by
 * screenState, each animated from those counters. keyPressed moves between screens, toggles the
 * settings fields and hands control to the FiringShark MIDlet to start the game, exit or reset.
 * showNotify must run before painting, since it loads the images and allocates the fire buffers
 * that hideNotify releases. The helper methods overwrite the shared index and count fields, so
 * each loop resets them before use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;

/* 
Tela de menu do jogo, contendo opções como exibir o créditos do jogo,
orientação de jogo e telas de ajuda e créditos.
*/
public final class SharkGameScreen extends GameCanvas implements Runnable {

	private Thread thread;
	private FiringShark shark;

	private volatile Image titleImage, sharkImage; // título e imagem do tubarão
	private int screenWidth, screenHeight, index, count; // dimensões da tela e contadores

	/**
	 * Indexes used by paint: 0 and 1 label the start-screen bar, 2 and 3 the main-menu bar, 4 and
	 * 5 are the option values, 7 and 8 the reset warning, 9 and 10 the two choices, and 11 the
	 * text shown after a reset.
	 */
	private static final byte[][] messages = { /*vetor de mensagens usadas 
																nos menus*/
		{ 77, 69, 78, 85 }, // MENU
		{ 69, 88, 73, 84 }, // EXIT
		{ 83, 69, 76, 69, 67, 84 }, // SELECT
		{ 66, 65, 67, 75 }, // BACK
		{ 32, 58, 32, 79, 78 }, // :ON
		{ 32, 58, 32, 79, 70, 70 }, // :OFF
		{ 76, 79, 65, 68, 73, 78, 71, 46, 46, 46 }, // LOADING...
		{ 71, 65, 77, 69, 32, 80, 82, 79, 71, 82, 69, 83, 83, 32, 87, 73, 76, 76, 32, 66, 69, 32, 76, 79, 83, 84, 46 }, // GAME
																															// PROGRESS
																															// WILL
																															// BE
																															// LOST.
		{ 65, 82, 69, 32, 89, 79, 85, 32, 83, 85, 82, 69, 63 }, // ARE YOU SURE?
		{ 78, 79 }, // NO
		{ 89, 69, 83 }, // YES
		{ 71, 65, 77, 69, 32, 83, 84, 65, 84, 69, 32, 68, 69, 76, 69, 84, 69, 68, 33 }, // GAME
																						// STATE
																						// DELETED!
	};

	/**
	 * The order matters: activateMenuItem maps index 0 to starting the game, 1 to the options
	 * screen, 2 to help and 3 to credits.
	 */
	private static final byte[][] menuItems = { //opções principais
		{ 80, 76, 65, 89 },
		{ 79, 80, 84, 73, 79, 78, 83 },
		{ 72, 69, 76, 80 },
		{ 65, 66, 79, 85, 84 },
	};

	/**
	 * Index 0 toggles soundFxOn, 1 vibrationOn, 2 autoFireOn and 3 starts the reset confirmation
	 * in activateOption.
	 */
	private static final byte[][] optionItems = { //submenu com as opções
		{ 83, 79, 85, 78, 68, 32, 70, 88 },
		{ 86, 73, 66, 82, 65, 84, 73, 79, 78 },
		{ 65, 85, 84, 79, 45, 70, 73, 82, 69 },
		{ 82, 69, 83, 69, 84, 32, 71, 65, 77, 69 },
	};

	/**
	 * Drawn on screen 3, one entry per text row, each centred on its own length.
	 */
	private static final byte[][] helpLines = { 
		{ 72, 32, 69, 32, 76, 32, 80 },
		{ 32 },
		{ 72,111,119,32,116,111,32,109,111,118,101,58 },
		{ 52,47,54,32,116,111,32,109,111,118,101,32,108,101,102,116,47,114,105,103,104,116 },
		{ 50,47,56,32,116,111,32,109,111,118,101,32,117,112,47,100,111,119,110 },
		{ 89,111,117,32,99,97,110,32,97,108,115,111,32,109,111,118,101,32,100,105,97,103,111,110,97,108,108,121 },
		{ 32 },
		{ 80,114,101,115,115,58 },
		{ 48,44,32,35,32,111,114,32,42,32,116,111,32,100,114,111,112,32,98,111,109,98 },
		{ 53,32,111,114,32,102,105,114,101,32,116,111,32,115,104,111,111,116 },
		{ 82,105,103,104,116,32,83,111,102,116,75,101,121,58,32,112,97,117,115,101,47,114,101,115,117,109,101 },
		{ 76,101,102,116,32,83,111,102,116,75,101,121,58,32,109,97,105,110,32,109,101,110,117,47,98,111,109,98 },
		{ 32 },
		{ 89,111,117,32,103,101,116,32,101,120,116,114,97,32,108,105,102,101,32,101,118,101,114,121 },
		{ 51,48,46,48,48,48,32,112,111,105,110,116,115,46 },
		{ 32 },
		{ 71,101,116,32,115,99,111,114,101,115,32,98,121,32,115,104,111,111,116,105,110,103,32,101,110,101,109,121,115,46 },
		{ 32 },
		{ 80,111,119,101,114,45,117,112,32,103,105,118,101,115,32,121,111,117,32,101,120,116,114,97,45,108,105,102,101 },
		{ 111,114,32,102,105,114,101,45,112,111,119,101,114,46 },
	};

	/**
	 * Drawn on screen 4 over the star animation, laid out like helpLines.
	 */
	private static final byte[][] creditLines = { 
		{ 70,105,114,105,110,103,32,83,104,97,114,107,32,118,32,48,46,55,49 },
		{ 32 },
		{ 127,50,48,49,50,32,83,97,109,112,108,101,32,83,116,117,100,105,111,46 },
		{ 65,108,108,32,82,105,103,104,116,115,32,82,101,115,101,114,118,101,100,46 },
		{ 32 },
		{ 80,82,79,74,69,67,84,32,76,69,65,68,32,68,69,86,69,76,79,80,69,82 },
		{ 74,97,110,101,32,68,111,101 },
		{ 100,101,118,64,115,97,109,112,108,101,46,101,120,97,109,112,108,101 },
		{ 71,97,109,101,32,67,111,100,101,44,32,68,101,115,105,103,110,44,32,71,114,97,102,105,120,32,38 },
		{ 83,111,117,110,100,32,83,121,115,116,101,109,46 },
		{ 32 },
		{ 84,72,73,83,32,83,79,70,84,87,65,82,69,32,73,83,32,80,82,79,86,73,68,69,68 },
		{ 34,65,83,32,73,83,34,44,32,87,73,84,72,79,85,84,32,87,65,82,82,65,78,84,89 },
		{ 79,70,32,65,78,89,32,75,73,78,68,46 },
		{ 83,65,77,80,76,69,32,83,84,85,68,73,79,32,87,73,76,76,32,78,79,84,32,66,69 },
		{ 76,73,65,66,76,69,32,70,79,82,32,65,78,89,32,84,89,80,69,32,79,70 },
		{ 68,65,77,65,71,69,32,82,69,76,65,84,73,78,71,32,84,79,32,89,79,85,82 },
		{ 85,83,69,32,79,70,32,84,72,73,83,32,83,79,70,84,87,65,82,69,46 },
		{ 32 },
		{ 84,72,65,78,75,83,32,70,79,82,32,80,76,65,89,73,78,71,33 },
		{ 67,72,69,67,75,32,77,79,82,69,32,67,79,79,76,32,71,65,77,69,83,32,70,82,79,77 },
		{ 83,65,77,80,76,69,32,83,84,85,68,73,79,32,65,84,32,78,79,75,73,65,32,83,84,79,82,69,33 },
	};

	/**
	 * Drawn at the foot of screen 3, with the kilobyte figures written over them at 15 glyph
	 * widths from the left.
	 */
	private static final byte[][] memoryLabels = { 
		{ 84,111,116,97,108,32,109,101,109,111,114,121,58,32,32,32,32,32,32,75 },
		{ 85,115,101,100,32,109,101,109,111,114,121,32,58,32,32,32,32,32,32,75 },
	};

	/**
	 * 0 is the start screen with fire, 1 the main menu, 2 options, 3 help and 4 credits; only
	 * keyPressed and activateMenuItem change it.
	 */
	private byte screenState; //estados de menu
	private static final byte menuCount = (byte) menuItems.length; //quantidade de itens do menu

	/**
	 * Holds the frame's start time, then run reuses it for the milliseconds left to sleep.
	 */
	private long lastFrameTime; //gerenciar frames

	/**
	 * run keeps frame in 0..59 and pulse in 1..60, with pulseStep as +1 or -1; titleBob is the
	 * title's y offset (16..26) and titleFrame its sprite row (0..3).
	 */
	private byte frame, 
				 pulse,
				 pulseStep,
				 titleBob = 16,
				 titleFrame;

	private boolean titleBobDown;

	private byte menuSelection,
				 optionSelection;

	/**
	 * Game action of the last key, or 0 when getGameAction rejects the key.
	 */
	private int gameAction;

	/**
	 * While set, keyPressed ignores every key; it is set just before control passes to the game.
	 */
	protected boolean exiting; //controle da saída do jogo
	/**
	 * Starts true so run does nothing until showNotify clears it.
	 */
	private boolean stopped = true;
	protected boolean soundFxOn, //opção do som do jogo
					  vibrationOn, //opção da vibração
					  autoFireOn; //opção disparo automático
	private boolean confirmingReset, 
					resetChoiceYes, 
					resetDone;

	/**
	 * Star offsets that grow each credits paint and return to zero in initStars; every offset is
	 * drawn at each of the 30 base points.
	 */
	private float[] starX = new float[30],
				    starY = new float[30];

	/**
	 * Particle slots 0..127 rise on the start screen and 128..255 fall on the main menu.
	 */
	private short[] starBaseX = new short[30], 
					starBaseY = new short[30],
					particleX = new short[256],
					particleY = new short[256];

	/**
	 * spawnCount counts particles activated in the current set, one per paint up to 128; angle is
	 * the arc rotation in degrees, 0..359; rgbBuffer holds the 240 by 80 pixel fire image rebuilt
	 * on every start-screen paint.
	 */
	private int spawnCount, //partículas já criadas
				angle,
				rgbBuffer[];

	private byte[] particleSize = new byte[256];

	/**
	 * Heat grid of screenHeight/8 rows (40) by screenWidth columns (240); the last row is the
	 * seeded source.
	 */
	private int fireBuffer[][];

	//inicializa a tela de menu
	protected SharkGameScreen(FiringShark shark) {
		// Passing false keeps key events flowing to keyPressed instead of suppressing them.
		super(false);
		this.shark = shark;
		setFullScreenMode(true);

		// Layout uses these fixed 240 by 320 values rather than the canvas's reported size.
		screenWidth = 240;
		screenHeight = 320;
		pulseStep = 1;
		initStars();

		// Only the falling slots are prefilled, so the main menu opens with a full field; the
		// rising slots start with size 0, which paints nothing and does not move until
		// drawParticles spawns them.
		index = 128;
		while (index < 256) {
			particleSize[index] = (byte) GameUtils.randomRange(1, 4);
			particleX[index] = (short) GameUtils.randomBelow(screenWidth - particleSize[index]);
			particleY[index] = (short) GameUtils.randomBelow(screenHeight - particleSize[index]);
			index++;
		}
	}

	/**
	 * Clearing thread makes run's identity check fail, so the loop ends after its current frame;
	 * nothing waits for it to finish.
	 */
	private void stopThread() {
		stopped = true;
		thread = null;
	}

	//desenha a tela conforme o estado do menu
	public final void paint(Graphics graphics) { 
		switch (screenState) {
			case 0: //menu início
				clearScreen(graphics);

				// Reseeds the bottom heat row every paint with values from randomBelow(193); that
				// row feeds all the rows above it.
				index = 0;
				while (index < screenWidth)
					fireBuffer[screenHeight / 8 - 1][index++] = 
						GameUtils.randomBelow(193);

				// Each cell of rows 0..38 averages three neighbours in the row below (the columns
				// wrap at the edges) and the cell two rows below; for row 38 the row index wraps
				// to 0. Example: 100, 120 and 80 below and 60 two below give 360/4 = 90. pixel
				// grows by two per cell, so one 240-cell heat row fills 480 buffer entries,
				// spanning two image rows; the odd entries are not written here.
				int pixel = 0;
				count = 0;
				while (count < screenHeight / 8 - 1) {
					index = 0;
					while (index < screenWidth) {
						fireBuffer[count][index] =
								(fireBuffer[count + 1][(index - 1 + screenWidth) % screenWidth] +
								 fireBuffer[count + 1][index] +
								 fireBuffer[count + 1][(index + 1) % screenWidth] +
								 fireBuffer[(count + 2) % (screenHeight / 8)][index]) / 4;

						// Heat above 95 becomes full red with heat as green, so 128 gives
						// 0xFF8000; cooler cells are black, as in the example above. Each value is
						// also copied one image row (screenWidth) further down.
						if (fireBuffer[count][index] > 95)
							rgbBuffer[pixel] = rgbBuffer[pixel + screenWidth] = 0xFF0000 + (fireBuffer[count][index] << 8);
						else
							rgbBuffer[pixel] = rgbBuffer[pixel + screenWidth] = 0;
						pixel += 2; //avança dois pixels por ponto do fogo
						index++;
					}
					count++;
				}

				// Places the 80-pixel fire strip so its bottom edge meets the soft-key bar.
				graphics.drawRegion(Image.createRGBImage(rgbBuffer, screenWidth, screenHeight / 4, false), 0, 0, screenWidth, screenHeight / 4, Sprite.TRANS_NONE, 0, screenHeight - screenHeight / 4 - TextRenderer.glyphHeight - 12 + 1, Graphics.TOP | Graphics.LEFT);
				// Drawn after the fire so the rising particles appear on top of it.
				drawParticles(graphics, true);
				drawTitle(graphics);
				// The shark shifts right by (pulse+5)/6, 1 to 10 pixels, as pulse swings.
				graphics.drawImage(sharkImage, screenWidth / 2 - sharkImage.getWidth() / 2 - 5 + (pulse + 5) / 6, 124, Graphics.TOP | Graphics.LEFT);

				// The bar colour follows pulse; glyph 131 markers beside the labels bob down by
				// pulse/10, 0 to 6 pixels.
				graphics.setColor(128, pulse << 1, pulse / 2);
				graphics.fillRect(0, screenHeight - TextRenderer.glyphHeight - 12, screenWidth, TextRenderer.glyphHeight + 12);
				TextRenderer.drawGlyph(graphics, 131, 2, screenHeight - TextRenderer.glyphHeight - 6 - 2 + pulse / 10);
				TextRenderer.drawGlyphs(graphics, messages[0], 12, screenHeight - TextRenderer.glyphHeight - 6);
				TextRenderer.drawGlyph(graphics, 131, screenWidth - 10, screenHeight - TextRenderer.glyphHeight - 6 - 2 + pulse / 10);
				TextRenderer.drawGlyphs(graphics, messages[1], screenWidth - messages[1].length * TextRenderer.glyphWidth - 12, screenHeight - TextRenderer.glyphHeight - 6);
				break;

			case 1: //menu selecionado - segunda tela
				clearScreen(graphics);
				drawParticles(graphics, false);
				drawTitle(graphics);

				graphics.setColor(0, 84, 24 + (pulse << 1));
				graphics.fillRect(0, screenHeight - TextRenderer.glyphHeight - 12, screenWidth, TextRenderer.glyphHeight + 12);
				TextRenderer.drawGlyphs(graphics, messages[2], 12, screenHeight - TextRenderer.glyphHeight - 6);
				TextRenderer.drawGlyphs(graphics, messages[3], screenWidth - messages[3].length * TextRenderer.glyphWidth - 12, screenHeight - TextRenderer.glyphHeight - 6);

				// Items start at y 152 and are spaced by glyphHeight + 12; offsetX is from the
				// longest item, so the highlight box has a fixed 7-glyph width and widens by
				// 2*(pulse/4) as it pulses.
				int offsetY = 152,
					offsetX = centerX(menuItems);
				index = 0;
				while (index < menuItems.length) {
					if (index == menuSelection) {
						graphics.setColor(42 + pulse, 79 - pulse, pulse);
						graphics.fillRoundRect(offsetX - 12 - pulse / 4, offsetY - 6, 7 * TextRenderer.glyphWidth + 24 + (pulse / 4 << 1), TextRenderer.glyphHeight + 12 - 1, 15, 15);
						graphics.setColor(pulse << 2, 239, 0);
						graphics.drawRoundRect(offsetX - 12 - 1 - pulse / 4, offsetY - 6 - 1, 7 * TextRenderer.glyphWidth + 24 + 1 + (pulse / 4 << 1), TextRenderer.glyphHeight + 12, 15, 15);
					}
					TextRenderer.drawGlyphs(graphics, menuItems[index],
							screenWidth / 2 - menuItems[index].length * TextRenderer.glyphWidth / 2,
							offsetY);
					offsetY += 12 + TextRenderer.glyphHeight;
					index++;
				}
				break;

			case 2: //sub-menu de opções
				clearScreen(graphics);
				
				// valueWidth is the longer value string (messages[5]); subtracting half of it from
				// centerX centres each label together with its value.
				int soundFxY = 0,
					startY = 88,
					valueWidth = messages[5].length * TextRenderer.glyphWidth,
					optionsX = centerX(optionItems) - valueWidth / 2,
					vibrationY = 0,
					autoFireY = 0;

				angle = (angle + 1) % 360;

				index = 0;
				// Draws 8 wedges of pulse/2 degrees each, placed end to end from angle, plus the
				// same fan rotated 180 degrees; at pulse 60 each fan spans 8 * 30 = 240 degrees.
				while (index < 8) {
					switch (index) {
						case 0: graphics.setColor(150 - pulse, 0, 24 - pulse / 3); break;
						case 1: graphics.setColor(160 - pulse, 104 - pulse, 0); break;
						case 2: graphics.setColor(82 - pulse, 132 - pulse, 19 - pulse / 4); break;
						case 3: graphics.setColor(0, 105 - pulse, 63 - pulse); break;
						case 4: graphics.setColor(0, 119 - pulse, 158 - pulse); break;
						case 5: graphics.setColor(30 - pulse / 2, 42 - pulse / 2, 99 - pulse); break;
						case 6: graphics.setColor(66 - pulse, 4, 81 - pulse); break;
						case 7: graphics.setColor(152 - pulse, 0, 83 - pulse); break;
					}

					graphics.fillArc(10, 10, screenWidth - 20, screenHeight - 20, angle + index * (pulse / 2), pulse / 2);
					graphics.fillArc(10, 10, screenWidth - 20, screenHeight - 20, (angle + 180) % 360 + index * (pulse / 2), pulse / 2);
					index++;
				}

				// A random bright colour each paint makes the line under the heading flicker.
				graphics.setColor(GameUtils.randomRange(0x9F, 0xFF), GameUtils.randomRange(0x9F, 0xFF), GameUtils.randomRange(0x9F, 0xFF));
				graphics.fillRect(
						screenWidth / 2 - menuItems[1].length * TextRenderer.glyphWidth / 2,
						88 - TextRenderer.glyphHeight * 3 - 12 + 1,
						menuItems[1].length * TextRenderer.glyphWidth,
						2);

				TextRenderer.drawGlyphs(graphics, menuItems[1],
						screenWidth / 2 - menuItems[1].length * TextRenderer.glyphWidth / 2,
						88 - (TextRenderer.glyphHeight << 2) - 12);

				index = 0;
				while (index < optionItems.length) {
					if (index == optionSelection) {
						graphics.setColor(144 - pulse, 16 + pulse, 73);
						graphics.fillRoundRect(optionsX - 12, startY - 6, optionItems[1].length * TextRenderer.glyphWidth + 24 + valueWidth, TextRenderer.glyphHeight + 12 - 1, 15, 15);
						graphics.setColor(255, 125 + (pulse << 1), 50);
						graphics.drawRoundRect(optionsX - 12 - 1, startY - 6 - 1, optionItems[1].length * TextRenderer.glyphWidth + 24 + valueWidth + 1, TextRenderer.glyphHeight + 12, 15, 15);
					}
					TextRenderer.drawGlyphs(graphics, optionItems[index], optionsX, startY);
					// Records the y of the first three rows so their values can be drawn after the
					// loop.
					if (index == 0) soundFxY = startY;
					else if (index == 1) vibrationY = startY;
					else if (index == 2) autoFireY = startY;
					startY += 12 + TextRenderer.glyphHeight;
					index++;
				}

				// The sound value sits one glyph further right than the others.
				if (soundFxOn) TextRenderer.drawGlyphs(graphics, messages[4], optionsX + (optionItems[0].length + 1) * TextRenderer.glyphWidth, soundFxY);
				else TextRenderer.drawGlyphs(graphics, messages[5], optionsX + (optionItems[0].length + 1) * TextRenderer.glyphWidth, soundFxY);

				if (vibrationOn) TextRenderer.drawGlyphs(graphics, messages[4], optionsX + optionItems[1].length * TextRenderer.glyphWidth, vibrationY);
				else TextRenderer.drawGlyphs(graphics, messages[5], optionsX + optionItems[1].length * TextRenderer.glyphWidth, vibrationY);

				if (autoFireOn) TextRenderer.drawGlyphs(graphics, messages[4], optionsX + optionItems[2].length * TextRenderer.glyphWidth, autoFireY);
				else TextRenderer.drawGlyphs(graphics, messages[5], optionsX + optionItems[2].length * TextRenderer.glyphWidth, autoFireY);

				// The warning, the question and both choices appear under the options; the choices
				// are at y 235 and 235 + glyphHeight + 12, with |9 - index| picking the row.
				if (confirmingReset) {
					TextRenderer.drawGlyphs(graphics, messages[7], screenWidth / 2 - messages[7].length * TextRenderer.glyphWidth / 2, 190);
					TextRenderer.drawGlyphs(graphics, messages[8], screenWidth / 2 - messages[8].length * TextRenderer.glyphWidth / 2, 210);
					index = 9;
					while (index < 11) {
						TextRenderer.drawGlyphs(graphics, messages[index], screenWidth / 2 - messages[index].length * TextRenderer.glyphWidth / 2, 235 + Math.abs(9 - index) * (TextRenderer.glyphHeight + 12));
						index++;
					}

					// Glyph 130 marks the current choice and moves by pulse/15, 0 to 4 pixels.
					if (!resetChoiceYes) TextRenderer.drawGlyph(graphics, 130, screenWidth / 2 - messages[9].length * TextRenderer.glyphWidth / 2 - 12 - pulse / 15, 235);
					else TextRenderer.drawGlyph(graphics, 130, screenWidth / 2 - messages[10].length * TextRenderer.glyphWidth / 2 - 12 - pulse / 15, 235 + (TextRenderer.glyphHeight + 12));
				}

				// Shown until the next up or down key, or until leaving the screen.
				if (resetDone) TextRenderer.drawGlyphs(graphics, messages[11], screenWidth / 2 - messages[11].length * TextRenderer.glyphWidth / 2, 220 + pulse / 15);
				graphics.setColor(255, pulse << 2, 0);
				graphics.drawArc(6, screenHeight - 12, 6, 6, 0, 360);
				drawSunIcon(graphics);
				break;

			case 3: //menu ajuda de jogo
				int y;

				// 80 bands of 4 pixels fill all 320 rows, which is why this screen does not clear
				// first; red stays within 9..147 and green 0..158.
				index = 0;
				while (index < screenHeight / 4) {
					y = index << 1;
					graphics.setColor(69 - pulse + index, y, pulse + 19);
					graphics.fillRect(0, index << 2, screenWidth, 4);
					index++;
				}

				index = 0;
				while (index < helpLines.length) {
					TextRenderer.drawGlyphs(graphics, helpLines[index],
							screenWidth / 2 - helpLines[index].length * TextRenderer.glyphWidth / 2,
							(index + 1) * (TextRenderer.glyphHeight + 4));
					index++;
				}

				// Adding 512 before shifting right by 10 rounds to the nearest kilobyte, e.g. 1536
				// bytes gives 2048 >> 10 = 2; used memory is the difference of the two rounded
				// values.
				int totalMem = (int)(Runtime.getRuntime().totalMemory() + 512L >> 10),
					freeMem = (int)(Runtime.getRuntime().freeMemory() + 512L >> 10);

				TextRenderer.drawGlyphs(graphics, memoryLabels[0], 11, screenHeight - (TextRenderer.glyphHeight << 1) - 4);
				TextRenderer.drawGlyphs(graphics, memoryLabels[1], 11, screenHeight - TextRenderer.glyphHeight);
				TextRenderer.drawNumber(graphics, totalMem, 5, TextRenderer.glyphWidth * 15, screenHeight - (TextRenderer.glyphHeight << 1) - 4);
				TextRenderer.drawNumber(graphics, totalMem - freeMem, 5, TextRenderer.glyphWidth * 15, screenHeight - TextRenderer.glyphHeight);

				graphics.setColor(GameUtils.randomRange(127, 255), GameUtils.randomRange(127, 255), GameUtils.randomRange(127, 255));
				// The box moves in by pulse on each side, so it stays centred while it shrinks and
				// grows.
				graphics.drawRoundRect(pulse, 5, (screenWidth - 1) - (pulse << 1), 21, pulse / 2, pulse / 2);
				drawSunIcon(graphics);
				break;

			case 4: //créditos
				clearScreen(graphics);

				int starSize = 0;

				// Stars shrink from 4 to 1 pixel over the 60-frame cycle; frame stays below 60, so
				// starSize is at least 1.
				if (frame < 15) starSize = 4;
				else if (frame < 30) starSize = 3;
				else if (frame < 45) starSize = 2;
				else if (frame < 60) starSize = 1;

				index = 0;
				// Offset index moves one unit per paint at 12*index degrees, so the 30 directions
				// spread evenly around the circle.
				while (index < 30) {
					graphics.setColor(GameUtils.randomBelow(0x100), GameUtils.randomBelow(0x100), GameUtils.randomBelow(0x100));
					starX[index] = (float) (starX[index] + Math.cos(Math.toRadians(12 * index)));
					starY[index] = (float) (starY[index] + Math.sin(Math.toRadians(12 * index)));

					// In the last 20 frames of each cycle every offset also drifts down 1.5 pixels
					// per paint.
					if (frame > 39) starY[index] = starY[index] + 1.5f;

					count = 0;
					while (count < 30) {
						// Even base points use half the offset and only on even frames; odd base
						// points use the full offset on every paint.
						if (frame % 2 == 0 && count % 2 == 0)
							graphics.fillRect((int) (starBaseX[count] + starX[index] / 2), (int) (starBaseY[count] + starY[index] / 2), starSize, starSize);
						if (count % 2 != 0)
							graphics.fillRect((int) (starBaseX[count] + starX[index]), (int) (starBaseY[count] + starY[index]), starSize, starSize);
						count++;
					}
					index++;
				}

				index = 0;
				while (index < creditLines.length) {
					TextRenderer.drawGlyphs(graphics, creditLines[index],
							screenWidth / 2 - creditLines[index].length * TextRenderer.glyphWidth / 2,
							(index + 1) * (TextRenderer.glyphHeight + 4));
					index++;
				}

				// The corner size is |30 - frame| * 3, 90 at frame 0 and 0 at frame 30.
				graphics.setColor(frame * 3 + 40, 0xF0, frame * 3 + 40);
				graphics.drawRoundRect(0, 5, screenWidth - 1, 21, Math.abs(30 - frame) * 3, Math.abs(30 - frame) * 3);
				graphics.setColor((frame << 2) + 7, 0xFF, 0);
				drawSunIcon(graphics);
				break;
		}
	}

	//ações das teclas
	public final void keyPressed(int key) { 
		if (exiting) return;

		// Only the game-action switches below read gameAction; the screen changes test the raw
		// codes -6 and -7.
		try {
			// A key that getGameAction rejects has no game action.
			gameAction = getGameAction(key);
		} catch (IllegalArgumentException iae) {
			gameAction = 0;
		}

		switch (screenState) {
			case 0:
				// -6 opens the main menu with a fresh spawn count; -7 asks the MIDlet to destroy
				// itself, and if that throws MIDletStateChangeException the start screen stays.
				if (key == -6) {
					menuSelection = 0;
					spawnCount = 0;
					screenState = 1;
					return;
				} else if (key == -7) {
					try {
						shark.destroyApp(true);
					} catch (MIDletStateChangeException mcse) {
						return;
					}
				}
				break;

			case 1:
				switch (gameAction) {
					case GameCanvas.UP:
						// Selection wraps around: UP from 0 goes to menuCount - 1 (3), and DOWN
						// from 3 goes to 0.
						menuSelection = (byte) (menuSelection == 0 ? menuCount - 1 : menuSelection - 1);
						break;

					case GameCanvas.DOWN:
						menuSelection = (byte) (menuSelection == menuCount - 1 ? 0 : menuSelection + 1);
						break;

					case GameCanvas.FIRE:
						activateMenuItem();
						break;
				}

				// Checked after the game-action switch, so the item can be activated either by
				// FIRE or by the raw code -6.
				if (key == -6) {
					activateMenuItem();
					return;
				} else if (key == -7) {
					// Returning to the start screen clears the rising particles and the heat grid,
					// so the fire builds up again from cold.
					menuSelection = 0;
					spawnCount = 0;

					index = 0;
					while (index < 128)
						particleX[index] = 
							particleY[index] = 
								particleSize[index++] = 0;

					count = 0;
					while (count < screenHeight / 8) {
						index = 0;
						while (index < screenWidth)
							fireBuffer[count][index++] = 0;
						count++;
					}

					screenState = 0;
					return;
				}
				break;

			case 2:
				switch (gameAction) {
					case GameCanvas.UP:
						// During confirmation there are only two choices, so up and down both flip
						// resetChoiceYes; any move also hides the completion text.
						if (!confirmingReset) {
							optionSelection = (byte) (optionSelection == 0 ? optionItems.length - 1 : optionSelection - 1);
						} else {
							resetChoiceYes = !resetChoiceYes;
						}
						if (resetDone) resetDone = false;
						break;

					case GameCanvas.DOWN:
						if (!confirmingReset) {
							optionSelection = (byte) (optionSelection == optionItems.length - 1 ? 0 : optionSelection + 1);
						} else {
							resetChoiceYes = !resetChoiceYes;
						}
						if (resetDone) resetDone = false;
						break;

					case GameCanvas.FIRE:
						activateOption();
						break;
				}

				if (key == -6) {
					activateOption();
					return;
				} else if (key == -7) {
					// -7 leaves the confirmation first; only a second -7 returns to the main menu.
					if (!confirmingReset) {
						optionSelection = 0;
						menuSelection = 0;
						spawnCount = 0;
						screenState = 1;
						resetDone = false;
					} else {
						confirmingReset = false;
					}
					return;
				}
				break;

			case 3:
				// Either raw code -6 or -7 returns to the main menu.
				if (key == -7 || key == -6) {
					menuSelection = 0;
					spawnCount = 0;
					screenState = 1;
					return;
				}
				break;

			case 4:
				if (key == -7 || key == -6) {
					menuSelection = 0;
					spawnCount = 0;
					screenState = 1;
					break;
				}
				break;
		}
	}

	private void clearScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Slot range and motion depend on goingUp: true uses slots 0..127, which spawn at the bar's
	 * top edge and rise by their size each paint; false uses 128..255, which spawn just above the
	 * screen and fall. Each call activates at most one new slot while spawnCount allows it, and
	 * recycles any particle that leaves its range with a new random size and x.
	 */
	private void drawParticles(Graphics graphics, boolean goingUp) {
		if (!goingUp) {
			count = 256;
			if (spawnCount + 128 < 256) {
				particleSize[spawnCount + 128] = (byte) GameUtils.randomRange(1, 4);
				particleX[spawnCount + 128] = (short) GameUtils.randomBelow(screenWidth + 1 - particleSize[spawnCount + 128]);
				particleY[spawnCount + 128] = (short) -particleSize[spawnCount + 128];
				spawnCount++;
			}
		} else {
			count = 128;
			if (spawnCount < 128) {
				particleSize[spawnCount] = (byte) GameUtils.randomRange(1, 4);
				particleX[spawnCount] = (short) GameUtils.randomBelow(screenWidth + 1 - particleSize[spawnCount]);
				particleY[spawnCount] = (short) (screenHeight - TextRenderer.glyphHeight - 12 + particleSize[spawnCount]);
				spawnCount++;
			}
		}

		index = goingUp ? 0 : 128;
		while (index < count) {
			graphics.setColor(GameUtils.randomBelow(0x100), GameUtils.randomBelow(0x100), GameUtils.randomBelow(0x100));
			graphics.fillRect(particleX[index], particleY[index], particleSize[index], particleSize[index]);
			if (!goingUp) {
				particleY[index] += particleSize[index];
				if (particleY[index] > screenHeight - TextRenderer.glyphHeight - 12 + particleSize[index]) {
					particleSize[index] = (byte) GameUtils.randomRange(1, 4);
					particleX[index] = (short) GameUtils.randomBelow(screenWidth + 1 - particleSize[index]);
					particleY[index] = (short) -particleSize[index];
				}
			} else {
				particleY[index] = (short) (particleY[index] - particleSize[index]);
				// Jitters x by up to the particle's size on some frames, then clamps it to the
				// screen width.
				if (frame % GameUtils.randomRange(1, 4) == 0) {
					particleX[index] += GameUtils.randomRange(-particleSize[index], particleSize[index]);
					if (particleX[index] < 0) particleX[index] = 0;
					if (particleX[index] + particleSize[index] > screenWidth) particleX[index] = (short) (screenWidth - 1 - particleSize[index]);
				}
				if (particleY[index] < -particleSize[index]) {
					particleSize[index] = (byte) GameUtils.randomRange(1, 4);
					particleX[index] = (short) GameUtils.randomBelow(screenWidth + 1 - particleSize[index]);
					particleY[index] = (short) (screenHeight - TextRenderer.glyphHeight - 12 + particleSize[index]);
				}
			}
			index++;
		}
	}

	/**
	 * Starting the game sets exiting and stops the thread before showGame, so the menu stops
	 * repainting and handling keys.
	 */
	private void activateMenuItem() {
		switch (menuSelection) {
			case 0:
				exiting = true;
				stopThread();
				shark.showGame();
				break;

			case 1:
				screenState = 2;
				// Opening options always shows the list rather than a leftover confirmation.
				confirmingReset = false;
				break;

			case 2:
				screenState = 3;
				break;

			case 3:
				screenState = 4;
				break;
		}
	}

	/**
	 * Options 0..2 toggle their flags; turning sound on plays sound 3 and turning vibration on
	 * vibrates for 120, as feedback.
	 */
	private void activateOption() {
		if (optionSelection == 0) {
			soundFxOn = !soundFxOn;
			Sound.setEnabled(soundFxOn);
			if (soundFxOn) Sound.play(3);
		} else if (optionSelection == 1) {
			vibrationOn = !vibrationOn;
			if (vibrationOn) FiringShark.vibrate(120);
		} else if (optionSelection == 2) {
			autoFireOn = !autoFireOn;
		} else if (optionSelection == 3) {
			// Reset takes two activations: the first opens the prompt with resetChoiceYes false,
			// and the second closes it and, only if that choice is set, calls shark.pauseGame and
			// shows the completion text.
			if (!confirmingReset) {
				if (resetDone) resetDone = false;
				confirmingReset = true;
				resetChoiceYes = false;
			} else {
				confirmingReset = false;
				if (resetChoiceYes) {
					shark.pauseGame();
					resetDone = true;
				}
			}
		}
	}

	/**
	 * Draws an open 286-degree arc and a small triangle in the bottom-right corner, enlarged by
	 * frame/20 (0 to 2) pixels; it overwrites count.
	 */
	private void drawSunIcon(Graphics graphics) {
		graphics.setColor(pulse << 2, 0xFF, 0);
		count = frame / 20;
		graphics.drawArc(screenWidth - 15 - count, screenHeight - 15 - count, 10 + count, 10 + count, 0, 286);
		graphics.drawLine(screenWidth - 9, screenHeight - 10 - count, screenWidth - 1, screenHeight - 10 - count);
		graphics.drawLine(screenWidth - 9, screenHeight - 10 - count, screenWidth - 5, screenHeight - 6 - count);
		graphics.drawLine(screenWidth - 1, screenHeight - 10 - count, screenWidth - 5, screenHeight - 6 - count);
	}

	/**
	 * Copies a 240 by 60 region from y 60*titleFrame, so the title image holds four frames stacked
	 * vertically; titleFrame steps once every 5 frames.
	 */
	private void drawTitle(Graphics graphics) {
		graphics.drawRegion(titleImage, 0, 60 * titleFrame, 240, 60, Sprite.TRANS_NONE, 0, titleBob, Graphics.TOP | Graphics.LEFT);
		if (frame % 5 == 0) {
			titleFrame++;
			if (titleFrame > 3) titleFrame = 0;
		}
		// titleBob moves one pixel every 6 frames and reverses at 16 and 26.
		if (frame % 6 == 0) {
			if (!titleBobDown) titleBob++;
			else titleBob--;
			if (titleBob == 16) titleBobDown = false;
			if (titleBob == 26) titleBobDown = true;
		}
	}

	/**
	 * Returns the x that centres the longest line; for lines of 4 and 7 glyphs with glyphWidth 8
	 * it gives 120 - 7*8/2 = 92. It overwrites index and count.
	 */
	private int centerX(byte[][] lines) {
		count = 0;
		index = 0;
		while (index < lines.length) {
			if (lines[index].length > count) count = lines[index].length;
			index++;
		}
		return screenWidth / 2 - count * TextRenderer.glyphWidth / 2;
	}

	/**
	 * Loads and allocates only what hideNotify released, then starts a fresh run thread.
	 */
	public final void showNotify() {
		if (titleImage == null) titleImage = GameUtils.loadImage("/titulo.png");
		if (sharkImage == null) sharkImage = GameUtils.loadImage("/shark.png");
		if (fireBuffer == null) fireBuffer = new int[screenHeight / 8][screenWidth];
		if (rgbBuffer == null) rgbBuffer = new int[screenWidth * (screenHeight / 4)];
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stopping the thread before dropping the buffers ends the frame loop; the images and buffers
	 * are rebuilt by the next showNotify.
	 */
	public final void hideNotify() {
		stopThread();
		titleImage = null;
		sharkImage = null;
		fireBuffer = null;
		rgbBuffer = null;
		System.gc();
	}

	/**
	 * Even stars take base points from 30 to the size minus 30, odd ones from 60 to the size minus
	 * 60, and all offsets return to zero.
	 */
	private void initStars() {
		index = 0;
		while (index < 30) {
			if (index % 2 == 0) {
				starBaseX[index] = (short) GameUtils.randomRange(30, screenWidth - 30);
				starBaseY[index] = (short) GameUtils.randomRange(30, screenHeight - 30);
			} else {
				starBaseX[index] = (short) GameUtils.randomRange(60, screenWidth - 60);
				starBaseY[index] = (short) GameUtils.randomRange(60, screenHeight - 60);
			}
			starY[index] = 0.0f;
			starX[index] = 0.0f;
			index++;
		}
	}

	public final void run() {
		// The thread == currentThread test also ends an older thread once showNotify replaces it.
		while (!stopped && thread == Thread.currentThread()) {
			lastFrameTime = System.currentTimeMillis();

			frame++;
			// Wrapping at 60 restarts the star burst with new base points.
			if (frame == 0x3C)  {
				frame = 0;
				initStars();
			}
			pulse += pulseStep;

			// pulse bounces between 1 and 60: at 61 it is set back to 60 and the step turns
			// negative, and at 0 it becomes 1 and the step turns positive.
			if (pulse <= 0) {
				pulseStep = (byte) -pulseStep;
				pulse = 1;
			}
			if (pulse > 60) {
				pulseStep = (byte) -pulseStep;
				pulse = 60;
			}

			repaint();  

			// Aims for a 30 ms frame; since repaint only queues a paint, the time measured is this
			// loop's own work, e.g. 12 ms gives a sleep of 18 ms, and an overrun gives 0.
			lastFrameTime = 30 - (System.currentTimeMillis() - lastFrameTime);  
			try {
				Thread.sleep(lastFrameTime < 0 ? 0 : lastFrameTime);
			} catch (InterruptedException ie) {
				//ignore
			}
		}
	}
}
