/*
 * Boots the game in MicroEmulator's headless host with a 240x320 resizable device, in-memory
 * record stores and the system class loader, and then lets tests drive it. The helpers reach the
 * current MIDlet and its two screens through MIDletBridge. play and openOption send soft keys and
 * game-action keys through the display's own key handlers. Because the game reacts on its own
 * thread, each key is followed by waitFor polling until the state read back has changed. Private
 * fields and methods are reached by reflection, and field lookup climbs the superclass chain.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs FiringShark in MicroEmulator's headless host, in this JVM, and presses keys through the
 * emulator's own key path.
 */
final class Emulator {
    /**
     * Raw key codes are passed straight to the display, while arrow and fire keys are looked up
     * per canvas through key(). Throughout these helpers, LEFT_SOFT confirms or opens, and
     * RIGHT_SOFT backs out or pauses.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static FiringShark start() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "FiringShark"});
        // start returns only once the current MIDlet is a FiringShark that is showing its
        // SharkGameScreen, so callers begin on the title screen.
        waitFor("the title screen", () -> MIDletBridge.getCurrentMIDlet() instanceof FiringShark && current() instanceof SharkGameScreen);
        return (FiringShark) MIDletBridge.getCurrentMIDlet();
    }

    static FiringShark midlet() {
        return (FiringShark) MIDletBridge.getCurrentMIDlet();
    }

    static GameScreen game() {
        return (GameScreen) get(midlet(), "gameCanvas");
    }

    static SharkGameScreen menu() {
        return (SharkGameScreen) get(midlet(), "menuCanvas");
    }

    /** 0 title, 1 main menu, 2 options, 3 help, 4 credits. */
    static int screen() {
        return getInt(menu(), "screenState");
    }

    /** From any menu screen, picks PLAY and waits for the game screen. */
    static GameScreen play() {
        // Screens 2 to 4 go back with the right soft key, and the title (0) opens the menu with
        // the left soft key, so after these two steps the screen is 1.
        if (screen() > 1) {
            press(RIGHT_SOFT);
            waitFor("the main menu", () -> screen() == 1);
        }
        if (screen() == 0) {
            press(LEFT_SOFT);
            waitFor("the main menu", () -> screen() == 1);
        }
        // Presses UP until PLAY (selection 0) is highlighted, waiting for each move before the
        // next press; from selection 2, this takes two presses.
        while (getInt(menu(), "menuSelection") != 0) {
            int selection = getInt(menu(), "menuSelection");
            press(key(Canvas.UP));
            waitFor("the selection to move", () -> getInt(menu(), "menuSelection") != selection);
        }
        press(LEFT_SOFT);
        waitFor("the game screen", () -> current() instanceof GameScreen);
        return game();
    }

    /** Opens the options screen from wherever the game is and selects the given line. */
    static SharkGameScreen openOption(int line) {
        // From the game, it pauses first if needed, since the left soft key leaves for the menu
        // from the paused state.
        if (current() instanceof GameScreen) {
            GameScreen game = game();
            if (!(Boolean) get(game, "paused")) {
                press(RIGHT_SOFT);
                waitFor("the pause", () -> (Boolean) get(game, "paused"));
            }
            press(LEFT_SOFT);
            waitFor("the menu", () -> current() instanceof SharkGameScreen);
        }
        SharkGameScreen menu = menu();
        if (screen() == 0) {
            press(LEFT_SOFT);
            waitFor("the main menu", () -> screen() == 1);
        }
        // Expects the selection to be 0 on entry to the main menu; otherwise the wait for OPTIONS
        // at 1 times out.
        if (screen() == 1) {
            press(key(Canvas.DOWN));
            waitFor("OPTIONS", () -> getInt(menu, "menuSelection") == 1);
            press(LEFT_SOFT);
            waitFor("the options", () -> screen() == 2);
        }
        // Steps DOWN one line at a time until the requested options line is selected.
        while (getInt(menu, "optionSelection") != line) {
            int selection = getInt(menu, "optionSelection");
            press(key(Canvas.DOWN));
            waitFor("the selection to move", () -> getInt(menu, "optionSelection") != selection);
        }
        return menu;
    }

    /**
     * Flips the selected option with the left soft key and returns its new value, waiting until
     * the named boolean field on menu has changed.
     */
    static boolean toggle(SharkGameScreen menu, String option) {
        boolean before = (Boolean) get(menu, option);
        press(LEFT_SOFT);
        waitFor(option, () -> (Boolean) get(menu, option) != before);
        return !before;
    }

    /** Picks PLAY and waits for the intro climb to end. */
    static GameScreen playPastIntro() {
        GameScreen game = play();
        waitFor("the intro to end", () -> !(Boolean) get(game, "introActive"));
        return game;
    }

    /** Stops the game loop and waits until its thread has finished its pass. */
    static void halt(GameScreen game) {
        // Read before stopLoop, so the join waits on the thread that was running at the time of
        // the call.
        Thread thread = (Thread) get(game, "thread");
        game.stopLoop();
        try {
            if (thread != null) {
                // After the join, no frame is mid-update when the caller changes fields by
                // reflection; a null thread means there is nothing to wait for.
                thread.join();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends one of the enemies straight into the player. */
    static void strike(GameScreen game) {
        // The loop is halted so the launch does not race a frame; enemy 0 of enemyWave is aimed at
        // the player's current position before the loop restarts.
        halt(game);
        Enemy enemy = ((Enemy[]) get(get(game, "enemyWave"), "enemies"))[0];
        enemy.launch(getInt(game, "playerX"), getInt(game, "playerY"), 3, 270, false);
        game.startLoop();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess access = display();
        return access == null ? null : access.getCurrent();
    }

    static int key(int gameAction) {
        // Maps a game action such as Canvas.UP to this device's key code through the current
        // screen, which must be a Canvas or the cast fails.
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    static void press(int code) {
        // press sends pressed and released with no delay between them, whereas hold keeps the key
        // down for millis while the loop runs.
        display().keyPressed(code);
        display().keyReleased(code);
    }

    static void hold(int code, int millis) {
        display().keyPressed(code);
        sleep(millis);
        display().keyReleased(code);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 10 ms for up to 30 seconds. The timeout's AssertionError is an Error, not an
        // Exception, so the catch below lets it through unwrapped, while exceptions from the
        // condition itself fail the test at once.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of target, or a static field when target is a Class. */
    static Object get(Object target, String name) {
        try {
            // For a Class target, the field is static, so get is given null, and field() searches
            // that class itself rather than Class's own fields.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        // Goes through Number, so byte, short and int fields all read as int.
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            // value must fit the field's type after unboxing; an Integer into a byte field throws
            // IllegalArgumentException, which is not caught here, so callers pass a Byte.
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            // Only a no-argument method declared on the target's own class is found, because,
            // unlike field lookup, superclasses are not searched.
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        // Walks from the class up through its superclasses, so inherited fields are found, and the
        // match nearest the class wins if a name repeats.
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
