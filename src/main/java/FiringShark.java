/*
 * Drives the application lifecycle: it switches the display between a menu canvas and a game
 * canvas and carries the sound, vibration and auto-fire options between them and the persisted
 * Settings. The constructor creates the helpers and loads stored options, startApp shows one
 * canvas, and destroyApp writes the options and high score back before stopping the game loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FiringShark extends MIDlet {
    private static Display display;
    private GameScreen gameCanvas;
    private SharkGameScreen menuCanvas;
    /**
     * Set while the game canvas needs resetting and starting; showGame clears it and pauseGame
     * sets it again.
     */
    protected boolean needsInit = true;

    public FiringShark() {
        // Settings is constructed before load because its constructor sets the default high score,
        // which a successful load then overwrites.
        new GameUtils();
        new TextRenderer();
        new Sound();
        new Settings();
        menuCanvas = new SharkGameScreen(this);
        clearMenuFlag();
        // Sound starts disabled and is enabled here only when a stored record loads with the sound
        // option on.
        if (Settings.load()) {
            menuCanvas.soundFxOn = Settings.soundFxOn;
            menuCanvas.vibrationOn = Settings.vibrationOn;
            menuCanvas.autoFireOn = Settings.autoFireOn;
            Sound.setEnabled(menuCanvas.soundFxOn);
        }
        gameCanvas = new GameScreen(this);
    }

    protected final void clearMenuFlag() {
        menuCanvas.exiting = false;
    }

    protected final void showMenu() {
        display.setCurrent(menuCanvas);
    }

    public void startApp() {
        display = Display.getDisplay(this);
        // The menu's exiting flag decides which canvas is shown on each resume.
        if (!menuCanvas.exiting) {
            showMenu();
        } else {
            showGame();
        }
    }

    protected final void showGame() {
        if (menuCanvas != null) {
            gameCanvas.vibrateOn = menuCanvas.vibrationOn;
            gameCanvas.autoFireOn = menuCanvas.autoFireOn;
        }
        if (needsInit) {
            gameCanvas.resetVariables();
            gameCanvas.startLevel();
            gameCanvas.startLoop();
            needsInit = false;
        }
        display.setCurrent(gameCanvas);
    }

    protected final void pauseGame() {
        if (gameCanvas != null) {
            gameCanvas.resetVariables();
            needsInit = true;
        }
    }

    /**
     * Uses the Display obtained in startApp, which is null before that call and after destroyApp.
     */
    protected static void vibrate(int duration) {
        display.vibrate(duration);
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.stopLoop();
        }
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (gameCanvas != null) {
            Settings.highScore = gameCanvas.highScore;
        }
        if (menuCanvas != null) {
            Settings.soundFxOn = menuCanvas.soundFxOn;
            Settings.vibrationOn = menuCanvas.vibrationOn;
            Settings.autoFireOn = menuCanvas.autoFireOn;
        }
        Settings.save();
        if (gameCanvas != null) {
            gameCanvas.stopLoop();
            gameCanvas = null;
        }
        Sound.setEnabled(false);
        display = null;
        System.gc();
        notifyDestroyed();
    }
}
