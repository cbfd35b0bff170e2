/*
 * Tests the main menu on one emulator started once for the whole class. The soft keys move between
 * the title and the main menu, and UP and DOWN wrap the four-item selection. HELP and ABOUT each
 * open their screen and leave it with either soft key. The tests share the menu state, so each one
 * first brings the menu to a known screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    private static void openMenu() {
        // Only the title needs a key; any other screen is expected to be the main menu already, or
        // the wait times out.
        if (Emulator.screen() == 0) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 1);
    }

    private static void pressAndWait(int code, int selection) {
        Emulator.press(code);
        Emulator.waitFor("selection " + selection, () -> Emulator.getInt(Emulator.menu(), "menuSelection") == selection);
    }

    @Test
    public void softKeysOpenAndLeaveTheMenuAndTheSelectionWraps() {
        if (Emulator.screen() == 1) {
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitFor("the title", () -> Emulator.screen() == 0);
        }
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 1);
        assertEquals(0, Emulator.getInt(Emulator.menu(), "menuSelection"));
        // From 0, UP wraps to the last item, 3, and DOWN from 3 wraps back to 0.
        pressAndWait(Emulator.key(Canvas.UP), 3);
        pressAndWait(Emulator.key(Canvas.DOWN), 0);
        pressAndWait(Emulator.key(Canvas.DOWN), 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the title", () -> Emulator.screen() == 0);
        // Leaving for the title resets the selection to 0.
        assertEquals(0, Emulator.getInt(Emulator.menu(), "menuSelection"));
    }

    private static void openAndLeave(int item, int screen) {
        // Runs the round twice, once leaving with each soft key, so both are shown to return to
        // the main menu with the selection reset.
        for (int softKey : new int[] {Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT}) {
            openMenu();
            // Pressing DOWN item times moves from 0 to the chosen item; item 2 opens screen 3.
            for (int i = 1; i <= item; i++) {
                pressAndWait(Emulator.key(Canvas.DOWN), i);
            }
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor("screen " + screen, () -> Emulator.screen() == screen);
            Emulator.press(softKey);
            Emulator.waitFor("the main menu", () -> Emulator.screen() == 1);
            assertEquals(0, Emulator.getInt(Emulator.menu(), "menuSelection"));
        }
    }

    @Test
    public void helpShowsTheHelpScreenUntilASoftKey() {
        openAndLeave(2, 3);
    }

    @Test
    public void aboutShowsTheCreditsUntilASoftKey() {
        openAndLeave(3, 4);
    }
}
