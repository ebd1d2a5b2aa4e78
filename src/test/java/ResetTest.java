/*
 * Quits level 0 with one fill and one reveal, then opens the reset question (20) from the options
 * screen's fifth item. SOFT_RIGHT there keeps the progress, and SOFT_LEFT wipes it, as a restart
 * shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetTest extends MidletHarness {

    @Test
    public void resetAsksAndYesWipesEveryLevelWhileNoGoesBack() throws Exception {
        playFresh(0);
        press(FIRE);
        press(STAR);
        pauseMenu(2);
        waitState(4);
        assertEquals(2, game.placed[0]);
        assertEquals(1, game.marks[0]);

        // SOFT_RIGHT answers no and returns to the options (5) with placed[0] still 2. SOFT_LEFT
        // answers yes and returns to the main menu.
        press(DOWN);
        press(FIRE);
        waitState(5);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(20);
        press(SOFT_RIGHT);
        waitState(5);
        assertEquals(2, game.placed[0]);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(20);
        press(SOFT_LEFT);
        waitState(4);

        // After the restart there is no placed level, no reveal and no saved level (-1), and no
        // filled or marked cell is left in cellSequence.
        startAgain();
        assertEquals(0, game.placed[0]);
        assertEquals(0, game.marks[0]);
        assertEquals(-1, game.savedLevel);
        for (int i = 0; i < game.totalCells; i++) {
            assertEquals(false, game.cellSequence[i] == 1 || filled(game.cellSequence[i]));
        }
    }
}
