/*
 * Checks the game's two record stores against the MIDP RecordStore API. Settings and progress
 * saved through MainGameScreen must read back unchanged after the fields are overwritten. When the
 * stores are damaged, loadSettings deletes a bad options store, loadProgress leaves a bad progress
 * store in place, and only clearRecords removes it. The helpers below list and write stores
 * directly so the tests can plant damaged records before a load.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreTest {
    /**
     * Shared by both tests; each test sets every field it checks, so the order in which they run
     * does not matter.
     */
    private static MainGameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.menu();
    }

    /**
     * listRecordStores returns null when no store exists, so the null check keeps an empty device
     * from throwing.
     */
    private static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record IDs start at 1, so a store that already holds a record has its first record
     * overwritten rather than a second one appended.
     */
    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    @Test
    public void optionsAndProgressComeBackAsTheyWereSaved() throws Exception {
        game.langIndex = 1;
        SoundManager.setSoundOption(2);
        game.saveSettings();
        // A repeated save must still leave values that loadSettings reads back as saved.
        game.saveSettings();
        game.langIndex = 0;
        SoundManager.setSoundOption(3);
        game.loadSettings();
        assertEquals(1, game.langIndex);
        assertEquals(2, SoundManager.getSoundOption());
        MainGameScreen.currentStage = 7;
        MainGameScreen.coins = 300;
        MainGameScreen.slotLevels[3] = 4;
        game.saveProgress();
        MainGameScreen.currentStage = 0;
        MainGameScreen.coins = 0;
        MainGameScreen.slotLevels[3] = 0;
        game.loadProgress();
        assertEquals(7, MainGameScreen.currentStage);
        assertEquals(300, MainGameScreen.coins);
        assertEquals(4, MainGameScreen.slotLevels[3]);
    }

    @Test
    public void aDamagedOptionsRecordIsDeletedAndDamagedProgressIsKept() throws Exception {
        // A one-byte options record is too short to hold the settings, and loading it must remove
        // the whole store.
        write("Tron3D_op", new byte[] {15});
        game.loadSettings();
        assertFalse(exists("Tron3D_op"));
        // A damaged progress store survives loadProgress and only disappears once clearRecords is
        // called with both flags set.
        write("Tron3D_le", new byte[] {1});
        game.loadProgress();
        assertTrue(exists("Tron3D_le"));
        game.clearRecords(true, true);
        assertFalse(exists("Tron3D_le"));
    }
}
