/*
 * Solves level 0 with nine other levels of block 0 already placed. This takes the block to 50 and
 * unlocks block 1, whose preview then starts at level 20.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinTest extends MidletHarness {

    @Test
    public void solvingTheTenthLevelOfABlockOpensTheNext() throws Exception {
        startFresh();
        toMainMenu();
        toBlocks();
        // With levels 1 to 9 placed, solving level 0 makes ten of twenty, the count that unlocks
        // the next block.
        for (int level = 1; level < 10; level++) {
            game.placed[level] = 1;
        }
        playLevel(0);
        // These moves from the starting cursor solve level 0, yet the state stays 13 until a FIRE
        // moves it to 14.
        int[] moves = {FIRE, UP, FIRE, UP, FIRE, UP, FIRE, UP, FIRE, UP, UP, LEFT, FIRE, RIGHT, RIGHT};
        for (int i = 0; i < moves.length; i++) {
            press(moves[i]);
        }
        assertEquals(13, game.state);
        press(FIRE);
        waitState(14);
        assertEquals(1, game.placed[0]);
        assertEquals(50, game.blockProgress[0]);
        assertEquals(1, game.unlockedBlock);
        press(FIRE);
        waitState(19);
        press(FIRE);
        waitState(15);
        assertEquals(0, game.selectedLevel);

        // Back on the block screen, RIGHT to block 1 and FIRE now open its preview at level 20,
        // its first.
        press(SOFT_RIGHT);
        waitState(18);
        press(RIGHT);
        press(FIRE);
        waitState(15);
        assertEquals(20, game.selectedLevel);
    }
}
