import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest extends MidletHarness {

    @Test
    public void levelStartedFromTheBlockScreenHasTheCluesOfItsPicture() throws Exception {
        startFresh();
        toMainMenu();
        toBlocks();
        playLevel();
        boolean[][] picture = picture("/000");
        assertEquals(picture.length, game.nonogramCols);
        assertEquals(picture[0].length, game.nonogramRows);
        for (int y = 0; y < game.nonogramRows; y++) {
            StringBuffer runs = new StringBuffer();
            int run = 0;
            for (int x = 0; x <= game.nonogramCols; x++) {
                if (x < game.nonogramCols && picture[x][y]) {
                    run++;
                } else if (run > 0) {
                    runs.append((char) run);
                    run = 0;
                }
            }
            assertArrayEquals("row " + y, runs.toString().getBytes("ISO-8859-1"), game.rowClues[y]);
        }
        for (int x = 0; x < game.nonogramCols; x++) {
            StringBuffer runs = new StringBuffer();
            int run = 0;
            for (int y = 0; y <= game.nonogramRows; y++) {
                if (y < game.nonogramRows && picture[x][y]) {
                    run++;
                } else if (run > 0) {
                    runs.append((char) run);
                    run = 0;
                }
            }
            assertArrayEquals("column " + x, runs.toString().getBytes("ISO-8859-1"), game.colClues[x]);
        }
    }
}
