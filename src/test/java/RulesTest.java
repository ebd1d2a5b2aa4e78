/*
 * Calls private engine methods by reflection on the board of level 18 to test line status and the
 * win check. It also tests how block progress grows and unlocks the next block. Last, it tests how
 * options are saved and read back by separate GameData instances, and that texts stay empty when
 * loadTexts finds none for a language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules beneath the jobs, called on the engine of a running level. */
public class RulesTest extends MidletHarness {

    /**
     * Finds a private engine method that takes one boolean, by name, and invokes it on the running
     * engine.
     */
    void call(String name, boolean flag) throws Exception {
        Method method = GameEngine.class.getDeclaredMethod(name, boolean.class);
        method.setAccessible(true);
        method.invoke(game, flag);
    }

    void checkWin() throws Exception {
        Method method = GameEngine.class.getDeclaredMethod("checkWin");
        method.setAccessible(true);
        method.invoke(game);
    }

    /**
     * Writes one row from a pattern: '#' as filled (3), 'x' as a mark (1), and any other character
     * as the unmarked value 5.
     */
    void setRow(int row, String cells) {
        for (int x = 0; x < cells.length(); x++) {
            game.board[x][row] = (byte) (cells.charAt(x) == '#' ? 3 : cells.charAt(x) == 'x' ? 1 : 5);
        }
    }

    @Test
    public void lineStatusAndWin() throws Exception {
        playFresh(18);
        // Row 4 is ......###....., row 1 .####.....####
        setRow(4, "......#.......");
        // One filled cell where a run of three is due gives 0. Four single cells give 2, and one
        // run of eight where 4 and 4 are due also gives 2. Only the exact runs give 1, whether or
        // not the other cells are marked.
        call("updateClueStatus", false);
        assertEquals(0, game.rowStatus[4]);
        setRow(4, "#.#.#.#.......");
        call("updateClueStatus", false);
        assertEquals(2, game.rowStatus[4]);
        setRow(1, "########......");
        call("updateClueStatus", false);
        assertEquals(2, game.rowStatus[1]);
        setRow(1, ".####xxxxx####");
        setRow(4, "xxxxxx###xxxxx");
        call("updateClueStatus", false);
        assertEquals(1, game.rowStatus[1]);
        assertEquals(1, game.rowStatus[4]);

        boolean[][] picture = picture("/018");
        for (int x = 0; x < 14; x++) {
            for (int y = 0; y < 7; y++) {
                game.board[x][y] = (byte) (picture[x][y] ? 2 : 0);
            }
        }
        // Cell (0,6) is one the picture leaves empty. Holding 4 there, it counts as filled and the
        // level stays at 13. As a mark (1) the board is solved: state 14 and placed[18] 1.
        game.board[0][6] = 4;
        checkWin();
        assertEquals(13, game.state);
        game.board[0][6] = 1;
        checkWin();
        assertEquals(14, game.state);
        assertEquals(1, game.placed[18]);
    }

    @Test
    public void blockProgressAnnouncesHalfAndWhole() throws Exception {
        startFresh();
        toMainMenu();
        // Each placed level adds 5 to the block's twenty-level progress. Nine give 45 and no
        // unlock; the tenth unlocks block 1 without completing block 0.
        for (int level = 0; level < 9; level++) {
            game.placed[level] = 1;
        }
        call("updateProgress", true);
        assertEquals(45, game.blockProgress[0]);
        assertEquals(-1, game.unlockedBlock);
        game.placed[9] = 1;
        call("updateProgress", true);
        assertEquals(1, game.unlockedBlock);
        assertFalse(game.blockCompleted);
        for (int level = 10; level < 20; level++) {
            game.placed[level] = 1;
        }
        // All twenty give 100 and set blockCompleted, while block 1 stays at 0.
        call("updateProgress", true);
        assertEquals(100, game.blockProgress[0]);
        assertTrue(game.blockCompleted);
        assertEquals(0, game.blockProgress[1]);
    }

    @Test
    public void optionsOfAFirstRunAreSavedAndReadBackAndAMissingTextFileLeavesEmptyTexts() throws Exception {
        startFresh();
        assertTrue(game.firstRun);
        // initOptions returns false both before and after saveOptions on this store. It reads
        // language 0, difficulty 1 and no hint shown.
        GameData data = new GameData();
        assertFalse(data.initOptions());
        assertEquals(0, data.language);
        assertEquals(1, data.difficulty);
        assertFalse(data.hintShown);
        data.language = 4;
        data.vibrationOn = false;
        data.progress = 2;
        // A second instance reads back what the first saved: language 4 with its texts, vibration
        // off and music still on.
        data.saveOptions();
        GameData read = new GameData();
        assertFalse(read.initOptions());
        assertEquals(4, read.language);
        assertFalse(read.vibrationOn);
        assertTrue(read.musicOn);
        assertEquals(2, read.progress);
        assertEquals("Gioca", read.texts[21]);

        // For language 6 loadTexts finds no text, so the 49 texts, the tutorials and the level
        // names up to index 59 are empty strings.
        read.language = 6;
        read.loadTexts();
        for (int i = 0; i < 49; i++) {
            assertEquals("", read.texts[i]);
        }
        assertEquals("", read.tutorials[0]);
        assertEquals("", read.levels[59]);
    }
}
