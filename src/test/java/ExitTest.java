/*
 * Checks that leaving from the title saves the high score and the three switched-on options into
 * the FiringShark record store, and that a second start in the same emulator restores them. The
 * options are turned on through the options screen. The right soft key is then pressed three
 * times, going from options to the main menu, to the title, and to exit. The saved record is then
 * checked byte by byte before the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ExitTest {
    @Test
    public void exitSavesTheHighScoreAndOptionsAndTheNextStartRestoresThem() throws Exception {
        FiringShark first = Emulator.start();
        // Set straight into the game screen so the save has a known, non-default value to write.
        Emulator.game().highScore = 45678;
        String[] options = {"soundFxOn", "vibrationOn", "autoFireOn"};
        // Each option is expected to start off, so each toggle must return true; openOption moves
        // the selection to the given line first.
        for (int line = 0; line < options.length; line++) {
            assertTrue(Emulator.toggle(Emulator.openOption(line), options[line]));
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the title", () -> Emulator.screen() == 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != first);

        RecordStore store = RecordStore.openRecordStore("FiringShark", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // Seven bytes: a four-byte int for the high score, then one byte for each of the three
        // booleans, read back in that order below.
        assertEquals(7, record.length);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(45678, data.readInt());
        assertTrue(data.readBoolean() && data.readBoolean() && data.readBoolean());

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for a second FiringShark started in the same emulator, where the in-memory record
        // store from the first run is still present.
        Emulator.waitFor("the second start", () -> MIDletBridge.getCurrentMIDlet() instanceof FiringShark && Emulator.current() instanceof SharkGameScreen);
        assertNotSame(first, Emulator.midlet());
        SharkGameScreen restored = Emulator.menu();
        assertTrue(restored.soundFxOn && restored.vibrationOn && restored.autoFireOn);
        // Sound's static enabled flag follows the restored sound option.
        assertTrue((Boolean) Emulator.get(Sound.class, "enabled"));
        assertEquals(45678, Emulator.game().highScore);
    }
}
