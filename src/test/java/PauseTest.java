/*
 * Plays level 0 from a fresh store and goes through the pause menu's Resume, Restart and Quit.
 * Replaying then shows that quitting kept the one filled cell and the hint no longer appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends MidletHarness {

    @Test
    public void resumeRestartAndQuitThenPlayLeadsBack() throws Exception {
        playFresh(0);
        // Entering the first level has already raised progress from 0 to 1.
        assertEquals(0, game.hintType);
        assertEquals(1, canvas.data.progress);
        // FIRE fills the cell under the starting cursor, which the later asserts find at
        // board[1][2]. STAR uses one reveal, which is counted in marks[0].
        press(FIRE);
        press(STAR);
        assertEquals(1, game.marks[0]);

        pauseMenu(0);
        assertFalse(game.paused);
        assertTrue(filled(game.board[1][2]));

        // Restart clears the reveal count and every filled or marked cell of the three-column
        // board.
        pauseMenu(1);
        assertFalse(game.paused);
        assertEquals(0, game.marks[0]);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 5; y++) {
                assertFalse(filled(game.board[x][y]) || game.board[x][y] == 1);
            }
        }

        // Quitting after one fill saves the level: placed[0] becomes 2 and savedLevel 0.
        press(FIRE);
        pauseMenu(2);
        waitState(4);
        assertEquals(2, game.placed[0]);
        assertEquals(0, game.savedLevel);

        toBlocks();
        press(FIRE);
        waitState(15);
        press(FIRE);
        waitState(13);
        assertFalse(game.showingHint);
        assertTrue(filled(game.board[1][2]));
        assertFalse(filled(game.board[1][1]));
    }
}
