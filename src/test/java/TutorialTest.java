/*
 * Accepts the tutorial on the first Play and steps through it to the solved tutorial picture and
 * on to the block screen. A second run from the menu of state 22 must leave the saved boards of
 * level 0 unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends MidletHarness {

    @Test
    public void nextPlaysTheStepsToTheSolvedPictureAndBackToTheBlocks() throws Exception {
        startFresh();
        toMainMenu();
        press(FIRE);
        waitState(21);
        // SOFT_LEFT accepts the tutorial. The level then runs with selectedLevel -1, and each
        // SOFT_LEFT moves tutorialStep on by one.
        press(SOFT_LEFT);
        waitState(13);
        assertEquals(-1, game.selectedLevel);
        assertTrue(game.inTutorial);
        for (int step = 0; step < 7; step++) {
            assertEquals(step, game.tutorialStep);
            press(SOFT_LEFT);
        }
        // After seven steps the 5 by 4 board equals the tutorial picture. One more step finishes
        // it, and the FIREs pass states 14 and 19 to the block screen.
        boolean[][] picture = picture("/tut");
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 4; y++) {
                assertEquals("cell " + x + "," + y, picture[x][y], filled(game.board[x][y]));
            }
        }
        press(SOFT_LEFT);
        waitState(14);
        press(FIRE);
        waitState(19);
        press(FIRE);
        waitState(18);
    }

    @Test
    public void finishingTheTutorialLeavesTheSavedBoardsAsTheyWere() throws Exception {
        playFresh(0);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // Copies level 0's board after a fill and a mark, to compare it when the level is replayed
        // after the tutorial.
        byte[][] left = new byte[3][];
        for (int x = 0; x < 3; x++) {
            left[x] = (byte[]) game.board[x].clone();
        }
        pauseMenu(2);
        waitState(4);
        byte[] saved = (byte[]) game.cellSequence.clone();

        // Here the tutorial is reached from the third main-menu item as the second entry of state
        // 22. Eight SOFT_LEFTs finish it, and the FIREs lead back to state 22.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(22);
        press(DOWN);
        press(FIRE);
        waitState(13);
        for (int step = 0; step < 8; step++) {
            press(SOFT_LEFT);
        }
        waitState(14);
        press(FIRE);
        press(FIRE);
        waitState(22);
        // The tutorial's board never replaces cellSequence, so level 0 reopens with the same
        // filled and marked cells.
        assertArrayEquals(saved, game.cellSequence);

        press(SOFT_RIGHT);
        waitState(4);
        toBlocks();
        playLevel(0);
        assertEquals(0, game.selectedLevel);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 5; y++) {
                assertEquals(filled(left[x][y]), filled(game.board[x][y]));
                assertEquals(left[x][y] == 1, game.board[x][y] == 1);
            }
        }
    }
}
