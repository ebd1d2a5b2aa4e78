/*
 * Turns music off, reveals once in level 0 and leaves a fill and a mark in level 1, quitting each.
 * It checks that the last record of the store of the right size packs each cell's kind into two
 * bits. A restart must bring back the option, the level states, the reveal and the board, and
 * reopen level 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends MidletHarness {

    /** The two-bit kind the save keeps of each cell: 0 filled, 1 marked empty, 2 unmarked. */
    static byte[] kinds(byte[] cells) {
        // filled() is tested first, so only 1 becomes kind 1, and any other unfilled value, such
        // as 0, 5 or 6, becomes kind 2.
        byte[] kinds = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            kinds[i] = (byte) (filled(cells[i]) ? 0 : cells[i] == 1 ? 1 : 2);
        }
        return kinds;
    }

    @Test
    public void optionsLevelStatesRevealsAndBoardsComeBackAtTheNextStart() throws Exception {
        startFresh();
        toMainMenu();
        press(DOWN);
        press(FIRE);
        waitState(5);
        // RIGHT on the first options item turns music off before any level is played.
        press(RIGHT);
        press(SOFT_RIGHT);
        waitState(4);
        toBlocks();
        playLevel(0);
        press(STAR);
        pauseMenu(2);
        waitState(4);
        toBlocks();
        playLevel(1);
        // On level 1 FIRE fills (2,2), and RIGHT with two FIREs fills (3,2) and then turns it into
        // a mark.
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        pauseMenu(2);
        waitState(4);
        byte[] kinds = kinds(game.cellSequence);

        byte[] packed = null;
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; i < stores.length; i++) {
            RecordStore store = RecordStore.openRecordStore(stores[i], false);
            byte[] last = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            // Four cells fit in a byte, so for example 50 cells need (50 + 3) / 4 = 13 bytes. A
            // store whose last record has that length is taken as the board.
            if (last.length == (kinds.length + 3) / 4) {
                packed = last;
            }
        }
        for (int i = 0; i < kinds.length; i++) {
            // Cell i sits in byte i / 4 at bit 2 * (i % 4), lowest bits first. For example, cell 5
            // is bits 2 and 3 of byte 1.
            assertEquals("cell " + i, kinds[i], (packed[i / 4] >> (i % 4 * 2)) & 3);
        }

        startAgain();
        assertFalse(canvas.data.musicOn);
        assertEquals(1, game.savedLevel);
        assertEquals(2, game.placed[0]);
        assertEquals(2, game.placed[1]);
        assertEquals(1, game.marks[0]);
        assertEquals(0, game.marks[1]);
        assertArrayEquals(kinds, kinds(game.cellSequence));
        toMainMenu();
        toBlocks();
        press(FIRE);
        waitState(15);
        // The preview opens on the saved level 1, and its board comes back with (2,2) filled and
        // (3,2) marked.
        assertEquals(1, game.selectedLevel);
        press(FIRE);
        waitState(13);
        assertTrue(filled(game.board[2][2]));
        assertEquals(1, game.board[3][2]);
    }
}
