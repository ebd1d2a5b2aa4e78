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
        press(SOFT_LEFT);
        waitState(13);
        assertEquals(-1, game.selectedCell);
        assertTrue(game.locked);
        for (int step = 0; step < 7; step++) {
            assertEquals(step, game.tutorialStep);
            press(SOFT_LEFT);
        }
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
}
