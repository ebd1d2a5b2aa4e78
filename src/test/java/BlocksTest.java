/*
 * Drives the block screen and the level preview from a fresh store. It checks that block selection
 * wraps over three blocks and that FIRE on block 1 keeps the block screen (18). It then checks
 * that the preview of block 0 wraps between levels 0 and 19, and that a placed level 1 becomes
 * reachable. Level 1's solution must match its picture file.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlocksTest extends MidletHarness {

    @Test
    public void lockedBlockStaysShutAndThePreviewWrapsInsideItsBlock() throws Exception {
        startFresh();
        toMainMenu();
        toBlocks();
        press(RIGHT);
        assertEquals(1, game.selectedBlock);
        // On a fresh store FIRE on block 1 leaves the state at 18 rather than opening a preview.
        press(FIRE);
        assertEquals(18, game.state);
        // Two LEFTs from block 1 go to 0 and then 2, and one RIGHT goes back to 0, so selection
        // wraps over three blocks.
        press(LEFT);
        press(LEFT);
        assertEquals(2, game.selectedBlock);
        press(RIGHT);
        assertEquals(0, game.selectedBlock);

        press(FIRE);
        waitState(15);
        assertEquals(0, game.selectedLevel);
        press(LEFT);
        assertEquals(19, game.selectedLevel);
        press(RIGHT);
        assertEquals(0, game.selectedLevel);

        // Marking level 1 as placed lets RIGHT from level 0 reach it. Its solution holds 2 exactly
        // where the picture file is filled.
        game.placed[1] = 1;
        press(RIGHT);
        waitState(15);
        assertEquals(1, game.selectedLevel);
        boolean[][] picture = picture("/001");
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                assertEquals(picture[x][y], game.solution[x][y] == 2);
            }
        }
        press(SOFT_RIGHT);
        waitState(18);
    }
}
