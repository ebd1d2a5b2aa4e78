/*
 * Checks that a level started from the block screen has row and column clues equal to the run
 * lengths of its picture file. On the 14 by 7 grid of level 18 it also tests cursor movement and
 * wrapping, the fill, mark and unmark cycle of a cell, and the line status. It also covers the
 * three-reveal cap and the cycle of the scroll direction.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends MidletHarness {

    /**
     * Turns a line into its run lengths in order, one byte per run. For example {T,T,F,T} gives
     * {2,1}, and a line with no filled cell gives an empty array. The loop goes one index past the
     * end so a run touching the last cell still gets closed.
     */
    static byte[] runs(boolean[] line) throws Exception {
        StringBuffer runs = new StringBuffer();
        int run = 0;
        for (int i = 0; i <= line.length; i++) {
            if (i < line.length && line[i]) {
                run++;
            } else if (run > 0) {
                runs.append((char) run);
                run = 0;
            }
        }
        return runs.toString().getBytes("ISO-8859-1");
    }

    @Test
    public void levelStartedFromTheBlockScreenHasTheCluesOfItsPicture() throws Exception {
        playFresh(19);
        boolean[][] picture = picture("/019");
        assertEquals(picture.length, game.nonogramCols);
        assertEquals(picture[0].length, game.nonogramRows);
        for (int y = 0; y < game.nonogramRows; y++) {
            boolean[] row = new boolean[game.nonogramCols];
            for (int x = 0; x < row.length; x++) {
                row[x] = picture[x][y];
            }
            assertArrayEquals("row " + y, runs(row), game.rowClues[y]);
        }
        for (int x = 0; x < game.nonogramCols; x++) {
            assertArrayEquals("column " + x, runs(picture[x]), game.colClues[x]);
        }
        // Row 2 of level 19 has five single runs and a pair. Row 0 is empty and has no clue at all
        // rather than a 0.
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 2}, game.rowClues[2]);
        assertEquals(0, game.rowClues[0].length);
    }

    @Test
    public void cursorCellsLineStatusRevealsAndCluePanelOnABigGrid() throws Exception {
        playFresh(18);
        boolean[][] picture = picture("/018");
        assertFalse(game.compactMode);
        // The cursor starts in the middle of the 14 by 7 grid, at column 7, row 3.
        assertEquals(7, game.nonogramSelectedX);
        assertEquals(3, game.nonogramSelectedY);

        press(DOWN);
        press(FIRE);
        assertTrue(filled(game.board[7][4]));
        assertEquals(0, game.rowStatus[4]);
        press(LEFT);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        // Row 4's clue is one run over columns 6 to 8. Filling 7, 6 and 8 gives status 1. FIRE on
        // 8 then turns it into a mark (1) with status 0, and FIRE again clears it to an unmarked
        // value. The next FIRE refills it for status 1, and filling column 9 as well gives 2.
        assertEquals(1, game.rowStatus[4]);
        press(FIRE);
        assertEquals(1, game.board[8][4]);
        assertEquals(0, game.rowStatus[4]);
        press(FIRE);
        byte unmarked = game.board[8][4];
        assertTrue(unmarked == 0 || unmarked == 5 || unmarked == 6);
        press(FIRE);
        assertEquals(1, game.rowStatus[4]);
        press(RIGHT);
        press(FIRE);
        assertEquals(2, game.rowStatus[4]);

        // Three DOWNs from row 4 wrap past row 6 to row 0. Five RIGHTs from column 9 wrap past
        // column 13 to 0.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        assertEquals(0, game.nonogramSelectedY);
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
        }
        assertEquals(0, game.nonogramSelectedX);

        // Reveals are used at columns 1 to 4 and capped at three, so the fourth STAR leaves
        // marks[18] at 3. Row 0 and column 3 then match the picture, while (4,1), which the
        // picture fills, stays empty.
        for (int reveal = 1; reveal <= 4; reveal++) {
            press(RIGHT);
            press(STAR);
            assertEquals(Math.min(reveal, 3), game.marks[18]);
        }
        for (int x = 0; x < 14; x++) {
            assertEquals(picture[x][0], filled(game.board[x][0]));
        }
        for (int y = 0; y < 7; y++) {
            assertEquals(picture[3][y], filled(game.board[3][y]));
        }
        assertFalse(filled(game.board[4][1]));

        // SOFT_LEFT steps scrollDirection through 1 and 2 and back to 0.
        press(SOFT_LEFT);
        assertEquals(1, game.scrollDirection);
        press(SOFT_LEFT);
        assertEquals(2, game.scrollDirection);
        press(SOFT_LEFT);
        assertEquals(0, game.scrollDirection);
    }
}
