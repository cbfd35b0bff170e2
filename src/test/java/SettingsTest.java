/*
 * Checks that Settings.load returns false and keeps the 30000 high score, both with no saved data
 * and after a two-byte record is stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void anEmptyOrUnreadableStoreKeepsTheDefaults() throws Exception {
        Emulator.start();
        assertFalse(Settings.load());
        assertEquals(30000, Settings.highScore);
        assertEquals(30000, Emulator.game().highScore);

        // Passing true creates the record store if it does not exist yet.
        RecordStore store = RecordStore.openRecordStore("FiringShark", true);
        store.addRecord(new byte[] {1, 2}, 0, 2);
        store.closeRecordStore();
        assertFalse(Settings.load());
        assertEquals(30000, Settings.highScore);
        assertFalse(Settings.soundFxOn);
    }
}
