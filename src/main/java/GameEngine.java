/*
 * Runs a nonogram puzzle game on a MIDP canvas as a single state machine. The shared state number
 * decides what renderFrame paints, what onKeyInput does with a key and what tick does between
 * frames. Progress is kept in per-level byte arrays and one flat cell buffer, which saveGame packs
 * two bits per cell into a record store and restoreGame unpacks at start-up. startLevel loads a
 * puzzle's solution, derives the row and column clues and picks a cell size and layout. The play
 * screen then paints through an off-screen image and rechecks the clue lines after every move.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives every screen from its state number: tick does the work, renderFrame paints and
 * onKeyInput routes keys. Screens that load data first paint a message and set loaded, and a later
 * tick does the slow load, so the message is on screen before the load starts.
 */
public final class GameEngine extends Painter {

    /**
     * Values of scrollDirection in the non-compact layout: 0 shows no clue panel, 1 slides the
     * full row-clue panel in from the left and 2 slides the column-clue panel down from the top.
     * Key 21 cycles through 0, 1, 2 and back to 0.
     */
    private static final int SCROLL_MODE_COLS = 2;
    private static final int SCROLL_MODE_ROWS = 1;
    /**
     * Pixels that the sliding clue panels and the hint banner move per frame while
     * nonogramScrollOffset counts down to 0.
     */
    private static final int SCROLL_STEP = 10;
    /**
     * pressFrames is divided by this to pick a row of the block strip, so the six press frames
     * cover three strip rows.
     */
    private static final int SCROLL_FRAME_STEP = 3;

    /**
     * Cell values of board and cellSequence: 2, 3 and 4 are three looks of a filled cell, 0, 5 and
     * 6 three looks of an unmarked cell, and 1 is a cell marked empty. Solution cells are compared
     * only with CELL_FILLED and CELL_EMPTY, and blockImageIndex maps each look to a column of the
     * block strip.
     */
    private static final byte CELL_FILLED = 2;
    private static final byte CELL_FILLED2 = 3;
    private static final byte CELL_FILLED3 = 4;
    private static final byte CELL_UNMARKED = 0;
    private static final byte CELL_EMPTY = 1;
    private static final byte CELL_UNMARKED2 = 5;
    private static final byte CELL_UNMARKED3 = 6;

    // Columns and rows of every level, two entries per level
    public static final int[] blockSizes = {
        3, 5, 5, 5, 6, 9, 7, 13, 7, 5, 9, 10, 8, 9, 13, 16,
        7, 10, 5, 8, 12, 7, 8, 5, 13, 9, 14, 8, 13, 10, 6, 7,
        7, 13, 9, 12, 14, 7, 14, 7, 9, 6, 9, 11, 10, 10, 7, 15,
        14, 16, 12, 12, 9, 9, 9, 13, 12, 11, 14, 12, 14, 16, 14, 9,
        10, 14, 12, 9, 14, 16, 11, 11, 14, 16, 14, 16, 13, 10, 8, 16,
        14, 13, 14, 16, 12, 15, 12, 16, 11, 11, 14, 14, 14, 15, 14, 15,
        7, 16, 14, 16, 14, 16, 12, 10, 11, 16, 14, 16, 9, 15, 13, 16,
        14, 16, 10, 16, 12, 15, 14, 16
    };

    /**
     * 60 levels come from the 120 table entries, and BLOCK_COUNT makes three blocks of 20, so
     * level L belongs to block L / 20.
     */
    public static int LEVEL_COUNT = blockSizes.length >> 1;
    public static int BLOCK_COUNT = LEVEL_COUNT / 3;

    /**
     * Per-level state: 0 never played, 1 solved (set by markSolved), 2 left unsolved through the
     * pause menu. startLevel restores the saved board only when this is nonzero, and
     * updateProgress counts only the 1s.
     */
    public byte[] placed = new byte[LEVEL_COUNT];
    /**
     * Per-level count of reveal hints used, from 0 to 3. Key 42 is refused once it reaches 3, and
     * randomizeBoard resets it outside the tutorial.
     */
    public byte[] marks = new byte[LEVEL_COUNT];

    /**
     * Set once loadAssets has run; until then openLevelMenu routes through the loading states 2
     * and 3.
     */
    public boolean assetsLoaded;
    /**
     * Highlighted entry of whichever list is on screen; most state changes reset it to 0 so a new
     * list opens at its first entry.
     */
    public int cursorIndex;
    /**
     * Length of the last list drawn by drawMenuScreen, or 6 for the language list; the cursor keys
     * clamp against it.
     */
    public int menuItemCount;

    /**
     * Level shown or played, 0 to 59 (or -1 during the tutorial); selectedBlock is 0 to 2 and is
     * kept so that selectedLevel / 20 normally equals it.
     */
    public int selectedLevel = 0;
    public int selectedBlock = 0;
    /**
     * True when the grid fits with both full clue areas beside it at cell size 13, 11 or 9. False
     * selects the layout with one-line clue strips along the top and left edges and the sliding
     * clue panels.
     */
    public boolean compactMode = true;
    /**
     * While set, the hint banner covers the top of the play screen, and key 21, which clears it,
     * is the only game key acted on.
     */
    public boolean showingHint = false;
    /**
     * Offset added to text index 46 to pick the banner text.
     */
    public int hintType = 0;
    /**
     * Horizontal position of the banner text, restarted at screenWidth each time a banner opens.
     */
    public int scrollX;
    /**
     * True when the tutorial was opened from the about list, which it returns to afterwards; false
     * sends it back to block select.
     */
    public boolean tutorialFromMenu;
    /**
     * 0, SCROLL_MODE_ROWS or SCROLL_MODE_COLS; startLevel resets it to 0 for every level.
     */
    public byte scrollDirection = 0;

    public Image[] blockImages;
    /**
     * Block strip for the current cell size, chosen by startLevel from blockImages. Cell looks are
     * its columns and press-animation frames its rows, each nonogramCellSize pixels square.
     */
    public Image currentBlockImage;
    public Image titleImage;
    public Image[] buttonImages;
    public Image hintImage;
    public Image gridBackground;
    public Image[] tileImages;
    public Image dotImage;
    public Image headerImage;
    public Image arrowImage;
    public Image emptyHeader;
    public Image scrollTile;
    public Image scrollTileVertical;
    public Image markerImage;
    public Image markImage;

    /**
     * Set by updateProgress when a block reaches 50 percent and read by drawFinished; startLevel
     * resets it to -1.
     */
    public int unlockedBlock = -1;
    /**
     * Level last left through the pause menu, or -1. The first main-menu entry preselects that
     * level's block and level, and solving any level clears it.
     */
    public int savedLevel;
    /**
     * Set when a block reaches 100 percent, shown by drawFinished and reset by startLevel.
     */
    public boolean blockCompleted = false;

    /**
     * solution[x][y] as read from the level data, indexed column first like board.
     */
    public byte[][] solution;
    public byte nonogramCols;
    public byte nonogramRows;
    /**
     * board[x][y] holds the player's cell values with the column index first, so a row is read by
     * stepping the first index.
     */
    public byte[][] board;
    /**
     * Run lengths of filled solution cells, left to right per row and top to bottom per column,
     * built by startLevel. A row or column with no filled cell gets an empty array.
     */
    public byte[][] rowClues;
    public byte[][] colClues;

    /**
     * Height of the column-clue area, (most column clues + 1) * 6 px. gridLeft is the width of the
     * row-clue area, 11 px per clue of the longest row list.
     */
    public int gridTop;
    public int gridLeft;
    /**
     * Per-line status from updateClueStatus: 0 open, 1 runs match the clue, 2 wrong. drawPlayfield
     * shows 1 as a green bar and 2 as a red one.
     */
    public byte[] colStatus;
    public byte[] rowStatus;

    /**
     * Remaining slide of a clue panel or the hint banner in pixels. It is set to the full size
     * when the panel opens and lowered by SCROLL_STEP each frame until it reaches 0.
     */
    public int nonogramScrollOffset = 0;
    /**
     * Frames left of the press animation: 6 after a FIRE press that turns a cell unmarked or
     * filled. drawBoard lowers it once per frame and any cursor move clears it.
     */
    public int pressFrames = 0;
    /**
     * Size in cells of the top-left area still covered by the opening sweep. Both values start at
     * the grid size plus 2 and fall by one each frame in drawPlayfield.
     */
    public int sweepColumns;
    public int sweepRows;
    /**
     * Solved and wrong line totals from the previous updateClueStatus call, used to detect a move
     * that added only wrong lines.
     */
    public int solvedLines = 0;
    public int wrongLines = 0;
    /**
     * Index of the tutorial text shown and of the script step runTutorialStep applies next; 0 when
     * the tutorial starts.
     */
    public int tutorialStep = 0;
    /**
     * Cleared when a game key is handled and set again once drawPlayfield paints, so at most one
     * move is taken per painted frame.
     */
    public boolean canMove = true;

    /**
     * Saved board of every level back to back in level order, each row by row; a level starts at
     * levelOffset(level).
     */
    public byte[] cellSequence;

    /**
     * Sum of columns times rows over all levels, which is the length of cellSequence.
     */
    public int totalCells;
    /**
     * X of the tutorial line, which scrolls 7 px left per tick and is reset to screenWidth at each
     * step.
     */
    public int titleScrollX;
    /**
     * Y of the tutorial text strip, placed relative to footerY by startGame and sizeChanged.
     */
    public int titleY;
    /**
     * Top of the soft-key area, screenHeight minus the left button image height, set once
     * buttonImages are loaded.
     */
    public int footerY;
    /**
     * Percent of levels solved in each of the three blocks, 0 to 100 in steps of 5.
     */
    public byte[] blockProgress = new byte[3];
    /**
     * Grows by one dot per loading frame and cycles between one and seven dots.
     */
    public String loadingDots = ".";

    /**
     * Vibration length waiting to be played at the end of the current game key; 0 means none.
     */
    public int pendingVibration = 0;
    /**
     * Level that state 24 opens; -1 is the tutorial.
     */
    public int pendingRow = -1;
    /**
     * Side of a grid cell in pixels: 5, 6, 7, 9, 11 or 13 as picked by startLevel, each with its
     * own block strip.
     */
    public int nonogramCellSize = 5;
    public int nonogramSelectedX = 0;
    /**
     * Previous cursor cell, repainted by the partial redraw to remove the old highlight.
     */
    public int lastCursorX;
    public int nonogramSelectedY = 0;
    public int lastCursorY;
    /**
     * Board origin of the current layout, computed by startLevel. boardX and boardY start from it
     * each frame and may be moved by the strip layout or an open clue panel.
     */
    public int gridX;
    public int gridY;
    public int boardX;
    public int boardY;
    /**
     * When true, the next drawPlayfield repaints the whole board into backBuffer. Otherwise only
     * the cells around the cursor are repainted and the rest stays from earlier frames.
     */
    public boolean needsRedraw = true;

    /**
     * Off-screen image that keeps the play screen between frames. loadImages creates it at screen
     * size and releaseLevelImages drops it.
     */
    public Image backBuffer;
    public Graphics backGraphics;

    /**
     * Lines scrolled by the credits screen. A leading '^' marks a heading, which is drawn with the
     * highlight and without the '^'. Entry 1 is rewritten with the version on every frame.
     */
    public static final String[] credits = {
        "^Pixudoku", "ver. ", "\u00a9  2005", "Northwind Games", " ",
        "^Published by", "Northwind Games", " ",
        "^Co-developed with", "Bluefield Soft", " ",
        "^Producer", "Alex Carter", " ",
        "^Programming", "Sam Rivers", "Chris Dale", " ",
        "^Graphics", "Jordan Lee", " ",
        "^Music and SFX", "Robin Hale", " ",
        "^Special Thanks", " ",
        "^Originator", "Taylor Moss", " ",
        "^Grids design", "Morgan Reed", "Casey Ward", " "
    };

    /**
     * Scroll position of the credits in pixels, raised by 2 each tick; the screen starts and
     * restarts it at 10.
     */
    public int creditsIdx = 0;

    /**
     * Set to 2 once loadHelp has found its section.
     */
    public byte helpPage = 0;
    /**
     * Vertical scroll of the help text, 0 or negative in steps of 5.
     */
    public int helpBase = 0;
    /**
     * Whether the help text runs past the visible area, copied from wrapMore after each paint;
     * DOWN scrolls only while it is set.
     */
    public boolean helpMore = false;

    /**
     * Guard that keeps drawWrappedText from running while it is already running.
     */
    private boolean wrapping = false;
    public boolean wrapMore = false;

    private String helpText;

    /**
     * Set to 8 when a level is left through the pause menu. openLevelMenu passes it to playMusic
     * and then clears it.
     */
    public int pendingFlag = 0;

    /**
     * Set when the language is picked from the first-run list, so that state 12 reloads the texts
     * and saves the options.
     */
    public boolean fromMenuFlag = false;
    /**
     * Level whose solution state 23 loads for the preview.
     */
    public int pendingLevel = 0;

    /**
     * Only records the canvas and the first-run flag. State -1 makes the first painted frame show
     * the loading text, and after that tick runs startGame.
     */
    public GameEngine(PlayCanvas canvas, boolean firstRun) {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.firstRun = firstRun;
        assetsLoaded = false;
        loaded = false;
        this.canvas = canvas;
        state = -1;
    }

    /**
     * Loads the shared images, measures the screen, sizes cellSequence, then restores the save or
     * clears all progress; the sound prompt, state 16, comes next. sizeChanged has to run after
     * buttonImages is loaded because footerY is taken from their height.
     */
    private void startGame() {
        resources = new ResourceLoader();
        resetTrack();
        System.gc();

        fontImage = resources.loadImage((byte) 3);

        scratch[0] = 2;
        scratch[1] = 25;
        scratch[2] = 9;
        scratch[3] = 29;

        sprites = new Image[4];

        int iter = 0;
        for (iter = 0; iter < sprites.length; iter++) {
            sprites[iter] = resources.loadImage(scratch[iter]);
        }

        banners = new Image[3];

        banners[0] = resources.loadImage((byte) 26);
        banners[1] = resources.loadImage((byte) 27);
        banners[2] = resources.loadImage((byte) 28);

        digitImage = resources.loadImage((byte) 13);
        dotImage = resources.loadImage((byte) 30);

        buttonImages = new Image[2];
        buttonImages[0] = resources.loadImage((byte) 23);
        buttonImages[1] = resources.loadImage((byte) 24);

        hintImage = resources.loadImage((byte) 12);

        arrowImage = resources.loadImage((byte) 22);

        offsetX = 0;
        state = 16;

        sizeChanged(canvas);

        // The tutorial text starts just off the right edge, and titleY ends 16 px above footerY.
        titleScrollX = screenWidth;
        titleY = footerY - 24 + 4;
        titleY += 4;

        // Example: the first two levels are 3 x 5 and 5 x 5, so 15 + 25 = 40 cells come before the
        // third level.
        totalCells = 0;
        int i = 0;
        for (i = 0; i < blockSizes.length; i += 2) {
            totalCells += blockSizes[i] * blockSizes[i + 1];
        }
        cellSequence = new byte[totalCells];

        // After a good restore the block percentages are recomputed without raising the unlock
        // flags.
        if (restoreGame()) {
            updateProgress(false);
            return;
        }

        for (i = 0; i < LEVEL_COUNT; i++) {
            placed[i] = 0;
            marks[i] = 0;
        }
        blockProgress[0] = 0;
        blockProgress[1] = 0;
        blockProgress[2] = 0;

        for (i = 0; i < totalCells; i++) {
            cellSequence[i] = 0;
        }

        // No level is waiting to be continued.
        savedLevel = -1;
    }

    /**
     * Recomputes each block's solved percentage. With markErrors set, crossing 50% sets
     * unlockedBlock to the block number plus one (the next block unlocks at 50%), and crossing 100%
     * sets blockCompleted. Because of the else, a single jump from below 50 to 100 only sets
     * unlockedBlock.
     */
    private void updateProgress(boolean markErrors) {
        int b = 0;
        for (b = 0; b < 3; b++) {
            int filledCells = 0;

            int e = 0;
            // Block b covers levels b * 20 to b * 20 + 19, so each solved level adds 5 percent;
            // for example, 10 solved levels give 50.
            for (e = 0; e < BLOCK_COUNT; e++) {
                if (placed[e + (BLOCK_COUNT * b)] == 1) {
                    filledCells++;
                }
            }

            byte previous = blockProgress[b];
            // Integer division rounds down, which is exact here because each block has 20 levels.
            blockProgress[b] = (byte) ((filledCells * 100) / BLOCK_COUNT);

            if (markErrors) {
                if (blockProgress[b] > 49 && previous < 50) {
                    unlockedBlock = b + 1;
                } else if (blockProgress[b] > 99 && previous < 100) {
                    blockCompleted = true;
                }
            }
        }
    }

    /**
     * Reads the two records written by saveGame: a header (savedLevel, then a placed/marks byte
     * pair per level) and the packed cell kinds. Any exception returns false, and startGame then
     * clears all progress, so a partly read save is thrown away.
     */
    private boolean restoreGame() {
        RecordStore rs;
        boolean result;

        try {
            rs = RecordStore.openRecordStore("pixudoku", false);
            // saveGame recreates the store with exactly two records, the header and then the
            // cells. They are therefore the last two ids before getNextRecordID.
            int id = rs.getNextRecordID() - 2;
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream dis = new DataInputStream(bais);
            try {
                savedLevel = dis.readInt();

                int i = 0;
                for (i = 0; i < LEVEL_COUNT; i++) {
                    placed[i] = dis.readByte();
                    marks[i] = dis.readByte();
                }

                rs.closeRecordStore();
                dis.close();
                bais.close();

                rs = RecordStore.openRecordStore("pixudoku", false);
                id = rs.getNextRecordID() - 1;
                bais = new ByteArrayInputStream(rs.getRecord(id));
                dis = new DataInputStream(bais);

                // Four cells per byte, rounded up; for example, 41 cells need 11 bytes.
                int recordLen = totalCells / 4;
                if (totalCells % 4 != 0) {
                    recordLen++;
                }
                byte[] record = new byte[recordLen];
                readFully(recordLen, record, dis, 0);

                int idx = 0;
                int i2 = 0;
                byte val = record[0];
                // Each byte holds four cells, two bits per cell
                for (i = 0; i < totalCells; i++) {
                    // The two-bit code keeps only the cell kind, and the look within that kind is
                    // drawn at random. A restored board can therefore look different from when it
                    // was saved.
                    idx = Math.abs(random.nextInt() % 3);

                    // Cell i sits in bits (i % 4) * 2 of its byte, lowest pair first, which
                    // matches the packing in saveGame. For example, byte 0x24 gives codes 0, 1, 2
                    // and 0 for its four cells.
                    byte b = (byte) ((val >> ((i % 4) * 2)) & 0x03);

                    switch (b) {
                        case 0:
                            if (idx == 0) {
                                cellSequence[i] = CELL_FILLED;
                            } else if (idx == 1) {
                                cellSequence[i] = CELL_FILLED2;
                            } else {
                                cellSequence[i] = CELL_FILLED3;
                            }
                            break;
                        case 1:
                            cellSequence[i] = CELL_EMPTY;
                            break;
                        case 2:
                            if (idx == 0) {
                                cellSequence[i] = CELL_UNMARKED;
                            } else if (idx == 1) {
                                cellSequence[i] = CELL_UNMARKED2;
                            } else {
                                cellSequence[i] = CELL_UNMARKED3;
                            }
                            break;
                        // cellKind never writes code 3; such a cell keeps the 0 of the new array,
                        // which is an unmarked look.
                        default:
                            break;
                    }

                    // After every fourth cell the next byte of the record is loaded.
                    if ((i + 1) % 4 == 0) {
                        i2++;
                        val = record[i2];
                    }

                }
                result = true;
            } catch (Exception ex) {
                result = false;
            }

            rs.closeRecordStore();
            dis.close();
            bais.close();
        } catch (Exception ignore) {
            result = false;
        }

        return result;
    }

    // Two-bit code of a cell: 0 filled, 1 empty, 2 unmarked
    private int cellKind(byte data) {
        if (isFilled(data)) {
            return 0;
        } else if (isMarkedEmpty(data)) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Writes the header and the packed cells of every level. The current board is copied into
     * cellSequence first, so board, nonogramCols, nonogramRows and selectedLevel must all describe
     * the same loaded level when this runs.
     */
    private void saveGame() {
        try {
            RecordStore rs = null;
            try {
                // Deleting first leaves the new store holding only the two records added below,
                // which is the layout restoreGame reads.
                RecordStore.deleteRecordStore("pixudoku");
            } catch (Exception ex) {
            }

            rs = RecordStore.openRecordStore("pixudoku", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                int i = 0;
                // Header layout: 4 bytes of savedLevel, then LEVEL_COUNT pairs of placed and marks,
                // 124 bytes in all.
                dos.writeInt(savedLevel);

                for (i = 0; i < LEVEL_COUNT; i++) {
                    dos.writeByte(placed[i]);
                    dos.writeByte(marks[i]);
                }
                byte[] record = baos.toByteArray();
                rs.addRecord(record, 0, record.length);

                // Before packing, the open level's board is copied into its slot so that the
                // written data includes the latest moves.
                i = levelOffset(selectedLevel);

                for (int y = 0; y < nonogramRows; y++) {
                    int a;
                    for (a = 0; a < nonogramCols; a++) {

                        cellSequence[i] = board[a][y];
                        i++;
                    }
                }

                int recordLen = totalCells / 4;
                if (totalCells % 4 != 0) {
                    recordLen++;
                }
                record = new byte[recordLen];

                // Pack four cells into each byte
                int idx = 0;
                // i advances three more times inside the body and once in the loop header, giving
                // one byte per four cells. Codes past the end of the data stay 0.
                for (i = 0; i < totalCells; i++) {
                    int b1 = cellKind(cellSequence[i]);

                    int b2 = 0;
                    i++;

                    if (i < totalCells) {
                        b2 = cellKind(cellSequence[i]);
                    }

                    int b3 = 0;
                    i++;

                    if (i < totalCells) {
                        b3 = cellKind(cellSequence[i]);
                    }

                    int b4 = 0;
                    i++;

                    if (i < totalCells) {
                        b4 = cellKind(cellSequence[i]);
                    }

                    // Example: codes 0, 1, 2 and 0 pack to 0 | 4 | 32 | 0 = 0x24.
                    byte b = (byte) (b1 | (b2 << 2) | (b3 << 4) | (b4 << 6));

                    record[idx] = b;
                    idx++;
                }
                rs.addRecord(record, 0, recordLen);
            } catch (IOException ignore) {
            }

            rs.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads until len bytes have been stored from data[offset] on or the stream ends. Read errors
     * are swallowed, and whatever was not read stays as it was in data.
     */
    private static void readFully(int len, byte data[], DataInputStream dis, int offset) {
        int bytesRead = 0;
        try {
            while (bytesRead < len) {
                int count = dis.read(data, offset + bytesRead, len - bytesRead);
                bytesRead += count;
                if (count == -1) {
                    break;
                }
                if (bytesRead >= len) {
                    break;
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Any of the three filled looks counts as filled.
     */
    private static boolean isFilled(byte v) {
        return (v == CELL_FILLED) || (v == CELL_FILLED2) || (v == CELL_FILLED3);
    }

    private static boolean isMarkedEmpty(byte v) {
        return (v == CELL_EMPTY);
    }

    private static boolean isUnmarked(byte v) {
        return (v == CELL_UNMARKED) || (v == CELL_UNMARKED2) || (v == CELL_UNMARKED3);
    }

    /**
     * Everything that is not filled, whether unmarked or marked empty; updateClueStatus treats
     * both as gaps between runs.
     */
    private boolean isNotFilled(byte v) {
        return isUnmarked(v) || isMarkedEmpty(v);
    }

    // Offset of a level's cells in the saved cell sequence
    private static int levelOffset(int r) {
        int id = 0;
        int i = 0;
        for (i = 0; i < r << 1; i += 2) {
            id += blockSizes[i] * blockSizes[i + 1];
        }
        return id;
    }

    /**
     * Turns the remaining unmarked cells into marked empty so the saved board shows the finished
     * picture. It then flags level s as solved, forgets the continue level and recomputes block
     * progress with the unlock flags.
     */
    private void markSolved(int s) {
        int i = 0;
        int e = 0;
        for (i = 0; i < nonogramRows; i++) {
            for (e = 0; e < nonogramCols; e++) {
                if (isUnmarked(board[e][i])) {
                    board[e][i] = CELL_EMPTY;
                }
            }
        }

        placed[s] = 1;
        savedLevel = -1;
        updateProgress(true);
    }

    /**
     * Clears every saved cell, mark and solved flag in memory, then recomputes block progress and
     * writes the save. The delete of the store named lastgrid shares the try, so if it throws, the
     * clearing before it has still happened.
     */
    private void resetGame() {
        try {
            int i = 0;
            for (i = 0; i < totalCells; i++) {
                cellSequence[i] = 0;
            }

            for (i = 0; i < LEVEL_COUNT; i++) {
                marks[i] = 0;
                placed[i] = 0;
            }
            savedLevel = -1;
            RecordStore.deleteRecordStore("lastgrid");
        } catch (Exception ignore) {
        }

        updateProgress(false);

        saveGame();

    }

    /**
     * Paints the screen for the current state, and every paint advances frameCount, which drives
     * the blinking effects. Exceptions while painting are dropped, so a failing frame leaves
     * whatever was drawn before the failure.
     */
    public final void renderFrame(Graphics g) {
        frameCount++;

        try {
            switch (state) {
                case -2:
                case -1:
                    drawLoading(g);
                    loaded = true;
                    return;
                case 0:
                    drawSplash(g);
                    return;
                // These message states also set loaded, which tells the next tick that the message
                // has reached the screen and the matching slow work may start.
                case 2:
                case 10:
                case 12:
                case 23:
                case 24:
                case 25:
                case 26:
                    drawMessage(g);
                    loaded = true;
                    return;
                // Same message, but loaded is left alone; state 3 moves on by tick without waiting
                // for it.
                case 3:
                case 17:
                    drawMessage(g);
                    return;
                case 4:
                    drawMenu(g);
                    return;
                case 5:
                    drawOptions(g);
                    return;
                case 6:
                    drawCreditsScreen(g);
                    return;
                case 7:
                    drawHelp(g);
                    return;
                case 8:
                    drawMessageScreen(g, canvas.data.texts[8] + "?");
                    return;
                case 9:
                    drawLanguages(g);
                    return;
                case 13:
                    drawGame(g);
                    return;
                case 14:
                    drawSolved(g);
                    return;
                case 15:
                    drawLevelPreview(g);
                    return;
                case 16:
                    drawSoundPrompt(g);
                    return;
                case 18:
                    drawBlockSelect(g);
                    return;
                case 19:
                    drawFinished(g);
                    return;
                case 20:
                    drawMessageScreen(g, canvas.data.texts[38]);
                    return;
                case 21:
                    drawMessageScreen(g, canvas.data.texts[43]);
                    return;
                case 22:
                    drawAbout(g);
                    return;
                default:
                    return;
            }
        } catch (Exception ignore) {
        }
    }

    private void drawLoading(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.setColor(0xffffff);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0x000000);
        g.drawString("Loading" + loadingDots, 10, centerY, Graphics.TOP | Graphics.LEFT);

        loadingDots = loadingDots + ".";

        if (loadingDots.length() > 7) {
            loadingDots = ".";
        }
    }

    /**
     * Hands a key to the handler for the current state: i is the raw key code and act its game
     * action. Key codes 21 and 22 are compared directly by the handlers, with 22 leaving or going
     * back in most of them and 21 confirming.
     */
    public final void onKeyInput(int i, int act) {
        switch (state) {
            case 0:
                onSplashDone();
                return;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 22:
                handleMenuKey(i, act);
                return;
            case 5:
                handleOptionsKey(i, act);
                return;
            case 13:
                handleGameKey(i, act);
                return;
            case 14:
                // Any key on the solved picture moves to the result screen, and any key there
                // starts the save-and-leave sequence of state 25.
                state = 19;
                return;
            case 15:
                handleLevelPreviewKey(i, act);
                return;
            case 16:
                handleSoundPromptKey(i, act);
                return;
            case 18:
                handleBlockSelectKey(i, act);
                return;
            case 19:
                loaded = false;
                state = 25;
                return;
            case 20:
                handleResetKey(i);
                return;
            case 21:
                handleDialogKey(i);
                return;
            default:
                return;
        }
    }

    /**
     * Runs the work of the current state once per tick. The -1, 2, 10, 12, 23, 24, 25 and 26 cases
     * do nothing until renderFrame has set loaded; then they do their load once and move to
     * another state.
     */
    public final void tick() {
        switch (state) {
            case -1:
                if (loaded) {
                    // State -2 keeps painting the loading text while startGame runs and keeps this
                    // case from running it a second time.
                    state = -2;
                    startGame();
                    return;
                }
                break;
            case 0:
                updateSplash();
                return;
            case 2:
                if (loaded) {
                    loadAssets();
                    state = 3;
                    return;
                }
                break;
            case 3:
                openLevelMenu();
                return;
            case 6:
                scrollCredits();
                return;
            case 10:
                if (loaded) {
                    // The texts of the new language are loaded before the options list is shown
                    // again.
                    canvas.data.loadTexts();
                    state = 5;
                    return;
                }
                break;
            case 12:
                if (loaded) {
                    if (fromMenuFlag) {
                        canvas.data.loadTexts();
                        canvas.data.saveOptions();
                    }
                    // releaseImages is inherited. openLevelMenu then either shows the main menu or
                    // starts the menu image load.
                    releaseImages();
                    openLevelMenu();
                    return;
                }
                break;
            case 13:
                if (inTutorial) {
                    scrollTitle();
                    return;
                }
                break;
            case 23:
                if (loaded) {
                    loadPuzzle(pendingLevel);
                    state = 15;
                    return;
                }
                break;
            case 24:
                if (loaded) {
                    startLevel(pendingRow);
                    // In the tutorial the cursor is hidden with -1 and the script starts at step
                    // 0; startLevel has already switched to state 13, so this case runs once.
                    if (pendingRow == -1) {
                        tutorialStep = 0;
                        nonogramSelectedX = -1;
                        nonogramSelectedY = -1;
                        return;
                    }
                }
                break;
            // Leaving a level: it is saved first; the tutorial has no saved board and returns to
            // where it was opened from, a quit from the pause menu goes to the main menu, and a
            // solved level goes on to its preview.
            case 25:
                if (loaded) {
                    if (inTutorial) {
                        leaveLevel();
                        if (tutorialFromMenu) {
                            // openLevelMenu sets state 4 and starts the menu music, and state 22
                            // then replaces it so the about list appears again.
                            leaveLevel();
                            openLevelMenu();
                            state = 22;
                        } else {
                            state = 18;
                            selectedLevel = 0;
                        }
                        inTutorial = false;
                        return;
                    }
                    // saveGame reads board and cellSequence, so it must run before leaveLevel sets
                    // board to null.
                    if (pendingFlag == 8) {
                        saveGame();
                        leaveLevel();
                        openLevelMenu();
                        return;
                    }
                    saveGame();
                    leaveLevel();
                    // queueLevel overrides the state 4 that leaveLevel set, so the preview of the
                    // same level follows.
                    queueLevel(selectedLevel);
                    return;
                }
                break;
            case 26:
                if (loaded) {
                    state = 7;
                    loadHelp();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the solution as black and white squares centred on the screen at the play cell size;
     * for example, 5 columns of 13 px are 65 px wide and start at centerX - 32.
     */
    private void drawSolved(Graphics g) {
        drawBackground(g, false);

        int cw = nonogramCols * nonogramCellSize;
        int ch = nonogramRows * nonogramCellSize;

        int screenX = centerX - (cw >> 1);
        int screenY = centerY - (ch >> 1);

        int x = 0;
        for (int y = 0; y < nonogramRows; y++) {
            for (x = 0; x < nonogramCols; x++) {
                int col = 0xffffff;
                if (solution[x][y] == CELL_FILLED) {
                    col = 0x000000;
                }
                drawFrame(g, screenX + (x * nonogramCellSize), screenY + (y * nonogramCellSize), nonogramCellSize, nonogramCellSize, 0, col);
            }
        }

        drawSoftKey(g, "Ok", 0);
    }

    /**
     * Shows the block that just passed 50% and unlocked the next, the completion message, or plain
     * praise. unlockedBlock 3 belongs to the last block, which unlocks nothing, so nothing extra is
     * shown.
     */
    private void drawFinished(Graphics g) {
        drawBackground(g, false);

        g.drawImage(headerImage, centerX - (headerImage.getWidth() >> 1), 0, Graphics.LEFT | Graphics.TOP);

        // Text 24 + block number is the block title that drawBlockSelect also shows, so 24 +
        // unlockedBlock names the block just opened.
        int y = centerY + 14;
        if (unlockedBlock == -1 && !blockCompleted) {
            drawTextCentered(g, canvas.data.texts[30], y);
        }

        y -= 26;

        y -= 7;

        if (unlockedBlock != -1) {
            if (unlockedBlock < 3) {
                drawTextCentered(g, canvas.data.texts[31], y + 24);
                drawTextCentered(g, canvas.data.texts[32], y + 36);
                drawTextCentered(g, canvas.data.texts[24 + unlockedBlock], y + 48);
            }
        } else if (blockCompleted) {
            drawTextCentered(g, canvas.data.texts[31], y + 24);
            drawTextCentered(g, canvas.data.texts[39], y + 36);
        }

        drawSoftKey(g, "Ok", 0);
    }

    /**
     * Shows the block title between blinking arrows, its solved percentage, and a locked note when
     * the previous block is under 50 percent, the same rule handleBlockSelectKey enforces.
     */
    private void drawBlockSelect(Graphics g) {
        drawBackground(g, false);
        int y = centerY;

        g.drawImage(tileImages[selectedBlock], centerX - (tileImages[selectedBlock].getWidth() >> 1), 0, Graphics.LEFT | Graphics.TOP);

        y -= 5;

        String str = canvas.data.texts[24 + selectedBlock];

        int ly = y + 12;

        ly -= 3;

        // Keeps the title on screen when the screen is very short.
        if (ly < 0) {
            ly = 0;
        }

        drawTextCentered(g, str, ly);

        drawArrows(g, str, ly);

        str = "" + blockProgress[selectedBlock] + "% " + canvas.data.texts[27];

        y -= 12;

        drawTextCentered(g, str, y + 36);

        if (selectedBlock != 0 && blockProgress[selectedBlock - 1] < 50) {
            drawTextCentered(g, canvas.data.texts[28], y + 48);
        }

        drawSoftKey(g, canvas.data.texts[18], 0);
        drawSoftKey(g, canvas.data.texts[19], 1);
    }

    /**
     * Places the two 12 x 12 halves of hintImage 5 px outside each side of the centred text,
     * taking the left one from the image's second row through the clip. They disappear on every
     * third frame, which makes them blink.
     */
    private void drawArrows(Graphics g, String level, int y) {
        if (frameCount % 3 != 1) {
            int w = textWidth(level) >> 1;

            int p = (centerX - w) - 5;
            p -= hintImage.getWidth();
            int p2 = (centerX + w) + 5;

            g.setClip(p, y, 12, 12);
            g.drawImage(hintImage, p, y - 12, Graphics.TOP | Graphics.LEFT);

            g.setClip(p2, y, 12, 12);
            g.drawImage(hintImage, p2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A solved level shows a thumbnail of its solution, any other a header image. Below come the
     * level's position in its block, its name, its size from blockSizes and a solved or started
     * note.
     */
    private void drawLevelPreview(Graphics g) {
        drawBackground(g, false);

        int y = centerY;
        if (placed[selectedLevel] == 1) {
            // The cell size drops from 7 until the picture is at most 50 px high and narrower than
            // the screen; for example, 16 rows step through 7, 6, 5, 4 and 3 and stop at 48 px.
            int cellSize = 7;

            while (nonogramRows * cellSize > 50) {
                cellSize--;
            }

            while (nonogramCols * cellSize >= screenWidth) {
                cellSize--;
            }

            int vx = (centerX - ((nonogramCols * cellSize) >> 1));
            int vy = ((centerY) >> 1) - ((nonogramRows * cellSize) >> 1);

            vy -= 5;
            y += 5;
            int i = 0;
            for (i = 0; i < nonogramRows; i++) {
                int e = 0;
                for (e = 0; e < nonogramCols; e++) {
                    int col = 0xffffff;
                    if (solution[e][i] == CELL_FILLED) {
                        col = 0x000000;
                    }

                    drawFrame(g, vx + e * cellSize, vy + (i * cellSize), cellSize, cellSize, 0, col);

                }
            }

        } else {
            // The header is placed using the width of tileImages[selectedBlock].
            g.drawImage(emptyHeader, centerX - (tileImages[selectedBlock].getWidth() >> 1), 0, Graphics.LEFT | Graphics.TOP);
            y += 5;
        }

        y -= 20;

        y -= 5;

        // Position within the block, 1 to 20; for example, level 23 in block 1 shows 4/20.
        String str = "" + ((selectedLevel - BLOCK_COUNT * selectedBlock) + 1) + "/" + BLOCK_COUNT;

        int ly = y + 12;
        drawTextCentered(g, str, ly);
        drawArrows(g, str, ly);

        drawTextCentered(g, levelName(selectedLevel), y + 24);
        drawTextCentered(g, "" + blockSizes[selectedLevel << 1] + " x " + blockSizes[(selectedLevel << 1) + 1], y + 36);

        y -= 12;

        if (placed[selectedLevel] == 1) {
            drawTextCentered(g, canvas.data.texts[27], y + 48);
        } else if (placed[selectedLevel] == 2) {
            drawTextCentered(g, canvas.data.texts[29], y + 48);
        }

        drawSoftKey(g, canvas.data.texts[18], 0);
        drawSoftKey(g, canvas.data.texts[19], 1);
    }

    /**
     * -1 is the tutorial and has its own text; other levels index the level name table.
     */
    private String levelName(int level) {
        if (level == -1) {
            return canvas.data.texts[44];
        }
        return canvas.data.levels[level];
    }

    /**
     * Paints the board into backBuffer and copies the whole buffer to the screen each frame. The
     * clue panels and overlays drawn on g afterwards therefore never enter the buffer and do not
     * build up between frames.
     */
    private void drawGame(Graphics g) {
        drawPlayfield(backGraphics);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (paused) {
            return;
        }
        drawScrollingBackground(g);
        drawBoard(g);
    }

    /**
     * Draws per-frame overlays: tutorial highlights and text, the hint banner or soft keys, and
     * the jittering marker during the press animation. It also counts pressFrames down once per
     * frame.
     */
    private void drawBoard(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (inTutorial) {
            // During tutorial steps 1 and 2 the clue numbers are underlined in a blinking colour;
            // step 2 marks only row 1 and column 1.
            if (tutorialStep == 1 || tutorialStep == 2) {

                if (frameCount % 3 != 0) {
                    g.setColor(0x777733);
                } else {
                    g.setColor(0xffffff);
                }

                int cellSize = nonogramCellSize;

                if (cellSize < 6) {
                    cellSize = 6;
                }

                int o = 0;
                int a = 0;
                for (o = 0; o < nonogramRows; o++) {
                    for (a = 0; a < rowClues[o].length; a++) {
                        if (tutorialStep != 2 || o == 1) {
                            // Same placement as the row clues in drawScrollingBackground: 10 px
                            // per clue to the left of boardX, shifted by the slide offset.
                            int px = (boardX - rowClues[o].length * 10) + a * 10;
                            px -= nonogramScrollOffset;

                            int py = boardY + (cellSize * o);
                            py += 1;

                            g.drawLine(px - 1, py + 5, px + 10 - 1, py + 5);
                            g.drawLine(px - 1, py + 6, px + 10 - 1, py + 6);
                        }
                    }
                }

                for (o = 0; o < nonogramCols; o++) {
                    for (a = 0; a < colClues[o].length; a++) {
                        if (tutorialStep != 2 || o == 1) {
                            int px = boardX + 1 + (cellSize * o);

                            int py = (boardY - colClues[o].length * 6) + a * 6;
                            py -= nonogramScrollOffset;

                            g.drawLine(px - 1, py, px - 1, py + 5);
                            g.drawLine(px - 2, py, px - 2, py + 5);

                        }
                    }
                }

            }

            drawText(g, canvas.data.tutorials[tutorialStep], titleScrollX, titleY);

            // nonogramSelectedX set to -1 hides the tutorial marker.
            if (nonogramSelectedX >= 0) {
                g.drawImage(markerImage, (boardX + ((nonogramSelectedX * nonogramCellSize) + 2) + (nonogramCellSize >> 1)), (boardY + ((nonogramSelectedY * nonogramCellSize) + 8) + (nonogramCellSize >> 1)), Graphics.BOTTOM | Graphics.LEFT);
            }

        } else {

            if (showingHint) {
                drawHeaderScroll(g, hintType);
                drawSoftKey(g, canvas.data.texts[45], 0);
            } else {
                if (!compactMode) {
                    drawSoftKey(g, canvas.data.texts[23], 0);
                }

                drawSoftKey(g, canvas.data.texts[22], 1);
            }

            if (pressFrames > 0) {

                pressFrames--;

                int px = (boardX + ((nonogramSelectedX * nonogramCellSize) + 2) + (nonogramCellSize >> 1));
                int py = (boardY + ((nonogramSelectedY * nonogramCellSize) + 8) + (nonogramCellSize >> 1));

                // With no panel open, the marker jitters randomly within half a cell around the
                // cursor. random.nextInt() % h can be negative, so with 13 px cells (h = 6) it
                // moves up to 5 px either way.
                if (scrollDirection == 0) {

                    g.drawImage(markerImage, px + (random.nextInt() % (nonogramCellSize >> 1)), py + (random.nextInt() % (nonogramCellSize >> 1)), Graphics.BOTTOM | Graphics.LEFT);

                    return;
                } else if (scrollDirection == SCROLL_MODE_ROWS) {
                    // With a clue panel open, the marker position is shifted and drawn only when
                    // it lies past the panel edge plus one cell.
                    px += 12;
                    px -= boardX;

                    if (px + (nonogramCellSize >> 1) > gridLeft + nonogramCellSize) {
                        g.drawImage(markerImage, px + (random.nextInt() % (nonogramCellSize >> 1)), py + (random.nextInt() % (nonogramCellSize >> 1)), Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if (scrollDirection == SCROLL_MODE_COLS) {
                    py += 13;
                    py -= boardY;
                    if (py + (nonogramCellSize >> 1) > gridTop + nonogramCellSize + 12) {
                        g.drawImage(markerImage, px + (random.nextInt() % (nonogramCellSize >> 1)), py + (random.nextInt() % (nonogramCellSize >> 1)), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }

        }
    }

    /**
     * Paints the play screen into backBuffer: the pause menu while paused, otherwise the grid
     * (whole or only around the cursor), the line status bars, the cursor frame and the hint
     * icons. Each call also counts sweepColumns and sweepRows down by one, which ends the opening
     * sweep.
     */
    private void drawPlayfield(Graphics g) {
        int i = 0;
        int e = 0;

        if (paused) {
            drawMenuScreen(g, new int[]{33, 34, 8}, false);

            drawTextCentered(g, canvas.data.texts[35], 20);
            drawTextCentered(g, levelName(selectedLevel), 20 + 24);
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // While the sweep is running, every frame is a full repaint.
        if (sweepColumns >= 0 && sweepRows >= 0) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            drawBackground(g, false);
        }

        boardX = gridX;
        boardY = gridY;

        // Strip layout: the board sits at (12, 13), the top strip shows the clues of the cursor's
        // row and the left strip those of its column. On partial redraws both strips are cleared
        // and their grid lines redrawn first, because these clues change as the cursor moves.
        if (!compactMode) {
            if (!needsRedraw) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, 13);
                g.fillRect(0, 0, 12, footerY);

                // Same 13 px lattice as drawBackground, offset by 3 and 6 px, so the cleared
                // strips match the rest of the page.
                int horiCells = (screenWidth / 13) + 1;
                int vertCells = (footerY / 13) + 1;

                g.setColor(0xced7fb);

                for (i = 0; i < horiCells; i++) {
                    int posX = (i * 13) - 3;

                    if (posX < 12) {
                        g.drawLine(posX, 0, posX, footerY);
                    } else {
                        g.drawLine(posX, 0, posX, 12);
                    }
                }

                for (i = 0; i < vertCells; i++) {
                    int posY = (i * 13) - 6;

                    if (posY < 13) {
                        g.drawLine(0, posY, screenWidth, posY);
                    } else {
                        g.drawLine(0, posY, 11, posY);
                    }
                }
            }

            g.drawImage(gridBackground, 1, 1, Graphics.LEFT | Graphics.TOP);

            boardY = 13;
            boardX = 12;

            for (i = 0; i < rowClues[nonogramSelectedY].length; i++) {
                drawNumber(g, rowClues[nonogramSelectedY][i], (boardX + (i * 9)) + 2, 2, 0);
            }

            for (i = 0; i < colClues[nonogramSelectedX].length; i++) {
                drawNumber(g, colClues[nonogramSelectedX][i], 2, boardY + (i << 3) + 2, 0);
            }

        }

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0xffffff);

        if (needsRedraw) {
            g.fillRect(boardX, boardY, nonogramCols * nonogramCellSize, nonogramRows * nonogramCellSize);

            for (i = 0; i < nonogramRows; i++) {
                int y = (i * nonogramCellSize);
                for (e = 0; e < nonogramCols; e++) {
                    // Marked-empty cells keep the white fill. All other cells are cut from the
                    // strip by clipping to the cell and drawing the strip shifted left by the look
                    // column and up by the animation row.
                    if (board[e][i] != CELL_EMPTY) {
                        int type = blockImageIndex(board[e][i]);

                        int ty = 2;
                        // The cursor cell shows the press animation: the row of the strip follows
                        // pressFrames.
                        if (pressFrames > 0 && e == nonogramSelectedX && i == nonogramSelectedY) {
                            // ty = 2 - pressFrames / 3: pressFrames 6 draws row 0, 5 to 3 draw
                            // row 1, 2 and 1 draw row 2, the resting look.
                            ty = 2 - (pressFrames / SCROLL_FRAME_STEP);
                        }

                        g.setClip(boardX + (e * nonogramCellSize), boardY + y, nonogramCellSize, nonogramCellSize);

                        g.drawImage(currentBlockImage, (boardX + ((e * nonogramCellSize))) - (type * nonogramCellSize), (boardY + (y)) - ((ty * nonogramCellSize)), Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0x000000);
                        g.drawRect(boardX + (e * nonogramCellSize), boardY + y, nonogramCellSize, nonogramCellSize);
                    }

                    // Cells still under the sweep are covered with the image in strip column 1,
                    // row 2; the cover shrinks as sweepColumns and sweepRows count down.
                    if (sweepColumns > e && sweepRows > i) {
                        g.setClip(boardX + (e * nonogramCellSize), boardY + y, nonogramCellSize, nonogramCellSize);
                        g.drawImage(currentBlockImage, (boardX + ((e * nonogramCellSize))) - (1 * nonogramCellSize), (boardY + (y)) - ((2 * nonogramCellSize)), Graphics.LEFT | Graphics.TOP);
                    }

                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0x999999);

            for (i = 0; i < nonogramCols; i++) {
                g.drawLine(boardX + (i * nonogramCellSize), boardY, boardX + (i * nonogramCellSize), boardY + (nonogramRows * nonogramCellSize));
            }

            for (i = 0; i < (nonogramRows); i++) {
                g.drawLine(boardX, boardY + (i * nonogramCellSize), boardX + (nonogramCols * nonogramCellSize), boardY + (i * nonogramCellSize));
            }

            // canMove is released only after a paint, so the next key acts on a board the player
            // has already seen.
            needsRedraw = false;
            canMove = true;
        } else if (!inTutorial) {

            // Partial redraw: the cursor cell and the first cells of its row and its column are
            // repainted. Then the previous cursor cell is repainted with a grey frame to erase the
            // old highlight.
            drawCell(g, nonogramSelectedX, nonogramSelectedY, true);
            drawCell(g, 0, nonogramSelectedY, false);
            drawCell(g, nonogramSelectedX, 0, false);

            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0x999999);

            g.drawLine(boardX + (lastCursorX * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), boardX + ((lastCursorX + 1) * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize));

            g.drawLine(boardX + (lastCursorX * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), boardX + (lastCursorX * nonogramCellSize), boardY + ((lastCursorY + 1) * nonogramCellSize));

            g.drawLine(boardX + (lastCursorX * nonogramCellSize), boardY + ((lastCursorY + 1) * nonogramCellSize), boardX + ((lastCursorX + 1) * nonogramCellSize), boardY + ((lastCursorY + 1) * nonogramCellSize));

            g.drawLine(boardX + ((lastCursorX + 1) * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), boardX + ((lastCursorX + 1) * nonogramCellSize), boardY + ((lastCursorY + 1) * nonogramCellSize));

            if (board[lastCursorX][lastCursorY] != CELL_EMPTY) {
                int type = blockImageIndex(board[lastCursorX][lastCursorY]);

                int ty = 2;
                if (pressFrames > 0 && lastCursorX == nonogramSelectedX && lastCursorY == nonogramSelectedY) {
                    ty = 2 - (pressFrames / SCROLL_FRAME_STEP);
                }

                g.setClip(boardX + (lastCursorX * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), nonogramCellSize, nonogramCellSize);
                g.drawImage(currentBlockImage, (boardX + ((lastCursorX * nonogramCellSize))) - (type * nonogramCellSize), (boardY + (lastCursorY * nonogramCellSize)) - ((ty * nonogramCellSize)), Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x999999);
                g.drawRect(boardX + (lastCursorX * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), nonogramCellSize, nonogramCellSize);
            } else {
                g.setColor(0xffffff);
                g.setClip(boardX + (lastCursorX * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), nonogramCellSize, nonogramCellSize);
                g.fillRect(boardX + (lastCursorX * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), nonogramCellSize, nonogramCellSize);
                g.setColor(0x999999);
                g.drawRect(boardX + (lastCursorX * nonogramCellSize), boardY + (lastCursorY * nonogramCellSize), nonogramCellSize, nonogramCellSize);
            }
            canMove = true;
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        g.setColor(0);
        g.drawRect(boardX, boardY, nonogramCols * nonogramCellSize, nonogramRows * nonogramCellSize);

        // Status bars are red for 2 and green for 1. Column bars run along the top edge (or just
        // below the grid while the column panel is open), and row bars along the left edge (or
        // just right of the grid while the row panel is open).
        for (i = 0; i < nonogramRows; i++) {
            for (e = 0; e < nonogramCols; e++) {
                if (colStatus[e] == 0) {
                    continue;
                }

                if (colStatus[e] == 2) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x00ff00);
                }

                if (compactMode || scrollDirection != SCROLL_MODE_COLS) {
                    g.fillRect(boardX + (e * nonogramCellSize), boardY, nonogramCellSize, 2);
                } else {
                    g.fillRect(boardX + (e * nonogramCellSize), boardY + (nonogramRows * nonogramCellSize), nonogramCellSize, 1);
                }
            }

            if (rowStatus[i] == 0) {
                continue;
            }

            if (rowStatus[i] == 2) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0x00ff00);
            }

            if (compactMode || scrollDirection != SCROLL_MODE_ROWS) {
                g.fillRect(boardX + 0, boardY + (i * nonogramCellSize), 2, nonogramCellSize);
            } else {
                g.fillRect(boardX + (nonogramCols * nonogramCellSize), boardY + (i * nonogramCellSize), 1, nonogramCellSize);
            }
        }

        // The white outer frame is pulled in by a pixel on any side that touches the grid edge so
        // it stays inside the black border; inside it, a red square and then a white square mark
        // the cursor.
        if (nonogramSelectedX > -1) {
            g.setColor(0xffffff);

            if (nonogramSelectedX == 0) {
                if (nonogramSelectedY == 0) {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize) + 1, boardY + (nonogramSelectedY * nonogramCellSize) + 1, nonogramCellSize - 1, nonogramCellSize - 1);
                } else if (nonogramSelectedY == nonogramRows - 1) {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize) + 1, boardY + (nonogramSelectedY * nonogramCellSize), nonogramCellSize - 1, nonogramCellSize - 1);
                } else {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize) + 1, boardY + (nonogramSelectedY * nonogramCellSize), nonogramCellSize - 1, nonogramCellSize);
                }
            } else if (nonogramSelectedX == nonogramCols - 1) {
                if (nonogramSelectedY == 0) {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize), boardY + (nonogramSelectedY * nonogramCellSize) + 1, nonogramCellSize - 1, nonogramCellSize - 1);
                } else if (nonogramSelectedY == nonogramRows - 1) {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize), boardY + (nonogramSelectedY * nonogramCellSize), nonogramCellSize - 1, nonogramCellSize - 1);
                } else {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize), boardY + (nonogramSelectedY * nonogramCellSize), nonogramCellSize - 1, nonogramCellSize);
                }
            } else {
                if (nonogramSelectedY == 0) {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize), boardY + (nonogramSelectedY * nonogramCellSize) + 1, nonogramCellSize, nonogramCellSize - 1);
                } else if (nonogramSelectedY == nonogramRows - 1) {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize), boardY + (nonogramSelectedY * nonogramCellSize), nonogramCellSize, nonogramCellSize - 1);
                } else {
                    g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize), boardY + (nonogramSelectedY * nonogramCellSize), nonogramCellSize, nonogramCellSize);
                }
            }

            g.setColor(0xFF0000);
            g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize) + 1, boardY + (nonogramSelectedY * nonogramCellSize) + 1, nonogramCellSize - 2, nonogramCellSize - 2);
            g.setColor(0xffffff);
            g.drawRect(boardX + (nonogramSelectedX * nonogramCellSize) + 2, boardY + (nonogramSelectedY * nonogramCellSize) + 2, nonogramCellSize - 4, nonogramCellSize - 4);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // In the compact layout the level name is written at the top only when the column-clue
        // area starts more than 17 px down the screen.
        if (compactMode) {
            int ld = boardY - gridTop;

            if (ld > 17) {
                drawTextCentered(g, levelName(selectedLevel), 5);
            }
        }

        if (inTutorial) {
            drawTopBar(g);
        } else {
            // Three hint icons are stacked up the right edge above the right soft key. Used hints
            // show the image's second 12 px frame and the others its first.
            int y = (screenHeight - 10) - buttonImages[1].getHeight();

            for (e = 0; e < 3; e++) {
                g.setClip(screenWidth - 12 - 2, y - 12 - (e * 12), 12, 12);

                if (e < marks[selectedLevel]) {
                    g.drawImage(markImage, screenWidth - 12 - 2, y - 12 - (e * 12) - 12, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(markImage, screenWidth - 12 - 2, y - 12 - (e * 12), Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        sweepColumns--;
        sweepRows--;
    }

    /**
     * Repaints one cell for the partial redraw: its look from the strip, animated only when
     * selector is set, or white when marked empty, framed in grey.
     */
    private void drawCell(Graphics g, int x, int y, boolean selector) {
        if (board[x][y] != CELL_EMPTY) {
            int type = blockImageIndex(board[x][y]);

            int ty = 2;
            if (pressFrames > 0 && selector) {
                ty = 2 - (pressFrames / SCROLL_FRAME_STEP);
            }

            g.setClip(boardX + (x * nonogramCellSize), boardY + (y * nonogramCellSize), nonogramCellSize, nonogramCellSize);
            g.drawImage(currentBlockImage, (boardX + ((x * nonogramCellSize))) - (type * nonogramCellSize), (boardY + (y * nonogramCellSize)) - (ty * nonogramCellSize), Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x999999);
            g.drawRect(boardX + (x * nonogramCellSize), boardY + (y * nonogramCellSize), nonogramCellSize, nonogramCellSize);
        } else {
            g.setColor(0xffffff);
            g.setClip(boardX + (x * nonogramCellSize), boardY + (y * nonogramCellSize), nonogramCellSize, nonogramCellSize);
            g.fillRect(boardX + (x * nonogramCellSize), boardY + (y * nonogramCellSize), nonogramCellSize, nonogramCellSize);
            g.setColor(0x999999);
            g.drawRect(boardX + (x * nonogramCellSize), boardY + (y * nonogramCellSize), nonogramCellSize, nonogramCellSize);
        }
    }

    /**
     * Draws what lies over the buffered board each frame: the sliding panel background in the
     * strip layout, then the clue numbers. In compact mode both clue lists surround the board at
     * all times; otherwise only the panel chosen by scrollDirection is drawn, shifted by the
     * remaining nonogramScrollOffset.
     */
    private void drawScrollingBackground(Graphics g) {
        int i = 0;
        int e = 0;
        if (scrollDirection == SCROLL_MODE_COLS) {
            // Example: with gridTop 24, the offset drawn is 14, then 4, then 0 from then on.
            nonogramScrollOffset -= SCROLL_STEP;

            if (nonogramScrollOffset < 0) {
                nonogramScrollOffset = 0;
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            int tileCount = (screenWidth / scrollTile.getWidth()) + 1;

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, gridTop - nonogramScrollOffset);

            for (i = 0; i < tileCount; i++) {
                g.drawImage(scrollTile, i * scrollTile.getWidth(), gridTop - nonogramScrollOffset, Graphics.LEFT | Graphics.TOP);
            }
        } else if (scrollDirection == SCROLL_MODE_ROWS) {
            nonogramScrollOffset -= SCROLL_STEP;

            if (nonogramScrollOffset < 0) {
                nonogramScrollOffset = 0;
            }

            g.setClip(0, 0, screenWidth - nonogramScrollOffset, screenHeight);

            int tileCount = (screenHeight / scrollTileVertical.getHeight()) + 1;

            g.setColor(0xffffff);
            g.fillRect(0, 0, gridLeft - nonogramScrollOffset, screenHeight);

            for (i = 0; i < tileCount; i++) {
                g.drawImage(scrollTileVertical, gridLeft - nonogramScrollOffset, i * scrollTileVertical.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }

        // With a panel open, boardX or boardY is set to the panel edge so the clues and overlays
        // drawn after this line up with it.
        if (scrollDirection == SCROLL_MODE_ROWS) {
            boardX = gridLeft;
        } else if (scrollDirection == SCROLL_MODE_COLS) {
            boardY = gridTop;
        }

        if (compactMode || scrollDirection == SCROLL_MODE_ROWS) {
            // Row-clue rows are spaced at least 6 px apart and each clue takes 10 px; drawNumber
            // gets style 1 for the cursor's row and 0 for the others.
            int cellSize = nonogramCellSize;
            if (cellSize < 6) {
                cellSize = 6;
            }

            for (i = 0; i < nonogramRows; i++) {
                int py = boardY + (cellSize * i) + 1;

                int ml = rowClues[i].length;

                for (e = 0; e < ml; e++) {
                    int px = boardX - (ml - e) * 10;

                    px -= nonogramScrollOffset;

                    if (i == nonogramSelectedY) {
                        drawNumber(g, rowClues[i][e], px, py, 1);
                    } else {
                        drawNumber(g, rowClues[i][e], px, py, 0);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x000000);

                    // A one-pixel dot follows each number, further right after two-digit clues.
                    if (rowClues[i][e] > 9) {
                        g.drawLine(px + 8, py + 4, px + 8, py + 4);
                    } else {
                        g.drawLine(px + 4, py + 4, px + 4, py + 4);
                    }
                }
            }
        }

        if (compactMode || scrollDirection == SCROLL_MODE_COLS) {

            int cellSize = nonogramCellSize;

            // Cell sizes below 9 give column clues an 8 px spacing; only the strip layout uses
            // such sizes.
            if (cellSize < 9) {
                cellSize = 8;
            }

            for (i = 0; i < nonogramCols; i++) {
                int px = boardX + (cellSize * i);

                int ml = colClues[i].length;

                for (e = 0; e < ml; e++) {
                    int py = (boardY - (ml - e) * 6);
                    py -= nonogramScrollOffset;

                    if (i == nonogramSelectedX) {
                        drawNumber(g, colClues[i][e], px, py, 1);
                    } else {
                        drawNumber(g, colClues[i][e], px, py, 0);
                    }
                }
            }
        }

    }

    /**
     * Slides the hint banner down over the top 24 px. Once it is fully in, the text scrolls 5 px
     * left per frame and restarts at the right edge after it has passed the left edge.
     */
    private void drawHeaderScroll(Graphics g, int text) {
        nonogramScrollOffset -= SCROLL_STEP;
        if (nonogramScrollOffset < 0) {
            nonogramScrollOffset = 0;

            scrollX -= 5;

            if (scrollX < -textWidth(canvas.data.texts[46 + text])) {
                scrollX = screenWidth;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int tileCount = (screenWidth / scrollTile.getWidth()) + 1;

        g.setColor(0xffffff);

        int blackH = 24;

        g.fillRect(0, 0, screenWidth, blackH - nonogramScrollOffset);

        drawText(g, canvas.data.texts[46 + text], scrollX, ((blackH - nonogramScrollOffset) - 12) >> 1);

        for (int i = 0; i < tileCount; i++) {
            g.drawImage(scrollTile, i * scrollTile.getWidth(), blackH - nonogramScrollOffset, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Strip column of a look: filled looks use 0 to 2 and unmarked looks 3 to 5. Marked empty has
     * no column and returns -1, so callers skip it before drawing.
     */
    private static int blockImageIndex(byte data) {
        switch (data) {
            case CELL_UNMARKED:
                return 3;
            case CELL_FILLED:
                return 0;
            case CELL_FILLED2:
                return 1;
            case CELL_FILLED3:
                return 2;
            case CELL_UNMARKED2:
                return 4;
            case CELL_UNMARKED3:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Two banner images stacked 10 px apart in the middle of the screen. banners[0] lies over the
     * upper one when musicOn is false and over the lower one when it is true, and UP or DOWN flips
     * it.
     */
    private void drawSoundPrompt(Graphics g) {
        drawBackground(g, false);
        int y = centerY - ((banners[1].getHeight() << 1) + 10 >> 1);

        int markerY = y + 1;
        if (canvas.data.musicOn) {
            markerY = (y + banners[1].getHeight()) + 11;
        }

        g.drawImage(banners[0], centerX, markerY, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(banners[1], centerX, y, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(banners[2], centerX, (y + banners[1].getHeight()) + 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * offsetX picks the splash image; image 0 is drawn from the top edge and the later ones are
     * centred vertically.
     */
    private void drawSplash(Graphics g) {
        drawBackground(g, false);
        int py = 0;

        if (offsetX != 0) {
            py = centerY - (sprites[offsetX].getHeight() >> 1);
        }

        g.drawImage(sprites[offsetX], centerX - (sprites[offsetX].getWidth() >> 1), py, Graphics.LEFT | Graphics.TOP);
    }

    private void drawMessage(Graphics g) {
        drawBackground(g, false);
        drawTextCentered(g, canvas.data.texts[17], centerY);
    }

    private void drawMenu(Graphics g) {

        int[] items = {21, 6, 7, 8};

        drawMenuScreen(g, items, true);
    }

    /**
     * White page with light blue lines every 13 px, offset 3 px horizontally and 6 px vertically,
     * with the title image on top when asked for.
     */
    private void drawBackground(Graphics g, boolean withTitle) {
        fillBackground(0xffffff, g);

        int horiLines = screenWidth / 13 + 1;
        int vertLines = screenHeight / 13 + 1;

        g.setColor(0xced7fb);

        for (int i = 0; i < horiLines; i++) {
            int px = i * 13 - 3;
            g.drawLine(px, 0, px, screenHeight);
        }

        for (int i = 0; i < vertLines; i++) {
            int py = i * 13 - 6;
            g.drawLine(0, py, screenWidth, py);
        }

        if (withTitle) {
            g.drawImage(titleImage, centerX - (titleImage.getWidth() >> 1), 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Highlight behind a list entry: a centred row of 12 px tiles a little wider than the text,
     * cut from four frames of dotImage stacked vertically. The first tile uses frame 0, the last
     * frame 3, and the tiles between alternate frames 2 and 1.
     */
    private void drawDots(Graphics g, String s, int y) {
        int count = textWidth(s) / dotImage.getWidth() + 2;
        int x = centerX - (count * dotImage.getWidth() >> 1);

        for (int i = 0; i < count; i++) {
            g.setClip(x + i * 12, y, 12, 12);

            if (i == 0) {
                g.drawImage(dotImage, x + i * 12, y, Graphics.LEFT | Graphics.TOP);
            } else if (i == count - 1) {
                g.drawImage(dotImage, x + i * 12, y - 36, Graphics.LEFT | Graphics.TOP);
            } else if (i % 2 == 0) {
                g.drawImage(dotImage, x + i * 12, y - 24, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(dotImage, x + i * 12, y - 12, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Lays out a list of text indices 12 px apart above the soft keys, with the highlight behind
     * cursorIndex, and stores the list length in menuItemCount for the key handlers. Example: 4
     * items on a 208 px screen start at 208 - 30 - 48 + 4 = 134.
     */
    private void drawMenuScreen(Graphics g, int[] items, boolean withTitle) {
        drawBackground(g, withTitle);

        if (items != null) {
            menuItemCount = items.length;

            int y = screenHeight - 30 - menuItemCount * 12;
            y += 8;
            y -= 4;

            drawDots(g, canvas.data.texts[items[cursorIndex]], y + cursorIndex * 12);

            for (int i = 0; i < menuItemCount; i++) {
                drawTextCentered(g, canvas.data.texts[items[i]], y + i * 12);
            }

            // On the options list, the left soft key label appears only for the last two entries,
            // the ones acted on with FIRE; on other lists it always appears.
            if (state != 5 || cursorIndex == menuItemCount - 1 || cursorIndex == menuItemCount - 2) {
                drawSoftKey(g, canvas.data.texts[18], 0);
            }

            // The main menu labels the right key with text 8; other lists use text 19.
            if (state == 4) {
                drawSoftKey(g, canvas.data.texts[8], 1);
                return;
            }

            drawSoftKey(g, canvas.data.texts[19], 1);
        }
    }

    /**
     * Side 0 draws the left button image at footerY with its label 5 px in. Any other side draws
     * the right button at the bottom right with its label right-aligned 5 px from the edge.
     */
    private void drawSoftKey(Graphics g, String s, int side) {
        if (side == 0) {
            g.drawImage(buttonImages[0], 0, footerY, Graphics.LEFT | Graphics.TOP);
            drawText(g, s, 5, screenHeight - 14);
            return;
        }

        g.drawImage(buttonImages[1], screenWidth - buttonImages[1].getWidth(), screenHeight - buttonImages[1].getHeight(), Graphics.LEFT | Graphics.TOP);
        drawText(g, s, screenWidth - 5 - textWidth(s), screenHeight - 14);
    }

    /**
     * Three entries, which activateItem in state 22 maps to help, tutorial and back.
     */
    private void drawAbout(Graphics g) {
        drawMenuScreen(g, new int[]{7, 44, 19}, true);
    }

    /**
     * Entry texts follow the settings: music and vibration each switch between two texts, and the
     * language entry shows text number language. Arrows mark the first three entries, the ones
     * changed with LEFT and RIGHT.
     */
    private void drawOptions(Graphics g) {
        int[] items = {10, 11, canvas.data.language, 9, 37};

        if (!canvas.data.vibrationOn) {
            items[1] = 13;
        }

        if (!canvas.data.musicOn) {
            items[0] = 12;
        }

        drawMenuScreen(g, items, false);

        if (cursorIndex != menuItemCount - 1 && cursorIndex != menuItemCount - 2) {
            int y = screenHeight - 30 - menuItemCount * 12 + cursorIndex * 12;
            y += 8;
            y -= 4;

            drawArrows(g, canvas.data.texts[items[cursorIndex]], y);
        }
    }

    /**
     * Line i is drawn at i * 12 - creditsIdx + screenHeight, so the list rises 2 px per tick, and
     * lines reaching footerY - 14 are skipped to keep the soft key clear. Once the last line has
     * passed the top, creditsIdx returns to 10 and the scroll starts again from the bottom.
     */
    private void drawCreditsScreen(Graphics g) {
        credits[1] = "ver. " + canvas.midlet.version;

        int max = footerY - 12 - 2;

        drawBackground(g, false);

        for (int i = 0; i < credits.length; i++) {
            if (i * 12 - creditsIdx + screenHeight - 2 >= max) {
                continue;
            }

            if (credits[i].charAt(0) == '^') {
                drawDots(g, credits[i].substring(1), i * 12 - creditsIdx + screenHeight);
                drawTextCentered(g, credits[i].substring(1), i * 12 - creditsIdx + screenHeight);
            } else {
                drawTextCentered(g, credits[i], i * 12 - creditsIdx + screenHeight);
            }
        }

        if (credits.length * 12 - creditsIdx + screenHeight < 0) {
            creditsIdx = 10;
        }

        drawSoftKey(g, canvas.data.texts[19], 1);
    }

    /**
     * Picks the help.txt section whose index equals language. Sections end with '^' followed
     * by two more bytes that are skipped. The "% %" prefix makes the version its own paragraph
     * followed by an empty one. Bytes are read one per char, so the file is single-byte text.
     */
    private void loadHelp() {
        helpText = "Pixudoku v" + canvas.midlet.getAppProperty("MIDlet-Version") + " % %";
        helpBase = 0;
        helpPage = 0;

        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/help.txt"));
            int section = 0;

            // Sections are separated by '^', one per language
            while (helpPage == 0) {
                if (section == canvas.data.language) {
                    for (char c = (char) dis.readUnsignedByte(); c != '^'; c = (char) dis.readUnsignedByte()) {
                        helpText = helpText + c;
                    }
                    helpPage = 1;
                    continue;
                }

                for (char c = (char) dis.readUnsignedByte(); c != '^'; c = (char) dis.readUnsignedByte()) {
                }
                dis.readUnsignedByte();
                dis.readUnsignedByte();
                section++;
            }

            helpPage++;
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paints the help text at the current scroll position with a back label on the right key.
     */
    private void drawHelp(Graphics g) {
        drawBackground(g, false);

        drawHelpText(g, helpText);

        drawSoftKey(g, canvas.data.texts[19], 1);
    }

    /**
     * Breaks s into lines of at most about 19 characters at spaces and draws only those between y
     * 5 and endY; it returns the y of the last line. Example: "aaaa bbbb cccc dddd eeee" breaks at
     * the space at 19, giving "aaaa bbbb cccc dddd" and then "eeee" 12 px lower. wrapMore ends
     * true when the last line falls at or below endY.
     */
    private int drawWrappedText(Graphics g, int py, String s) {
        int endY = screenHeight - buttonImages[0].getHeight() - 12;
        int cy = py;

        if (!wrapping) {
            wrapping = true;
            int cursor = 0;
            int width = 19;

            try {
                while (true) {
                    int index = s.lastIndexOf(' ', cursor + width);

                    if (index != -1 && cursor <= s.length() && cursor + width <= s.length() - 1) {
                        String ss = s.substring(cursor, index);
                        if (cy < endY) {
                            if (cy > 5) {
                                drawText(g, ss, 5, cy);
                            }
                            wrapMore = false;
                        } else {
                            wrapMore = true;
                        }
                        cursor = index + 1;
                        cy += 12;

                        continue;
                    }

                    String ss = s.substring(cursor, s.length());

                    if (cy < endY) {
                        if (cy > 5) {
                            drawText(g, ss, 5, cy);
                        }
                        wrapMore = false;
                    } else {
                        wrapMore = true;
                    }

                    break;
                }
            } catch (Exception x) {
            }

            wrapping = false;
        }

        return cy;
    }

    /**
     * Splits s at '%' into paragraphs and wraps each one, starting one line below the previous
     * paragraph's last line. helpBase shifts all lines, so lowering it scrolls the text up. Small
     * arrows at the top and bottom right show that more text lies above or below.
     */
    private void drawHelpText(Graphics g, String s) {
        wrapMore = false;

        try {
            int cursor = 0;
            int index = 0;
            int y = helpBase;
            y += 7;

            // '%' separates paragraphs
            while (true) {
                index = s.indexOf('%', cursor);
                if (index == -1) {
                    drawWrappedText(g, y, s.substring(cursor, s.length()));
                    break;
                }

                int y2 = drawWrappedText(g, y, s.substring(cursor, index));
                cursor = index + 1;
                y = y2 + 12;
            }
        } catch (Exception x) {
        }

        if (helpBase < 0) {
            g.setClip(screenWidth - 13, 2, 11, 6);
            g.drawImage(arrowImage, screenWidth - 13, 2, Graphics.LEFT | Graphics.TOP);
        }

        if (wrapMore) {
            g.setClip(screenWidth - 13, screenHeight - 14 - 12, 11, 6);
            g.drawImage(arrowImage, screenWidth - 13, screenHeight - 14 - 18, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        helpMore = wrapMore;
    }

    /**
     * Drops the help text when the help screen is left; loadHelp builds it again on the next
     * visit.
     */
    private void clearHelp() {
        helpText = null;
        System.gc();
    }

    /**
     * Confirmation screen: the question centred, with texts 15 and 16 on the left and right soft
     * keys.
     */
    private void drawMessageScreen(Graphics g, String s) {
        drawBackground(g, false);
        drawTextCentered(g, s, centerY);

        drawSoftKey(g, canvas.data.texts[15], 0);
        drawSoftKey(g, canvas.data.texts[16], 1);
    }

    /**
     * The six language names are texts 0 to 5, drawn 13 px apart. cursorIndex is both the
     * highlighted row and the language activateItem picks.
     */
    private void drawLanguages(Graphics g) {
        drawBackground(g, false);

        drawDots(g, canvas.data.texts[cursorIndex], 20 + cursorIndex * 13);

        int i = 0;

        for (i = 0; i < 6; i++) {
            drawText(g, canvas.data.texts[i], (centerX - 28), 20 + (i * 13));
        }

        drawSoftKey(g, "Ok", 0);
    }

    private void scrollCredits() {
        creditsIdx += 2;
    }

    /**
     * Each splash image stays until offsetY passes 3000 at 90 per tick, about 35 ticks. After the
     * fourth image the game asks for a language if firstRun is set, otherwise it loads the texts.
     */
    private void updateSplash() {
        if (offsetY > 3000) {
            offsetY = 0;
            offsetX++;
        } else {
            offsetY += 90;
        }

        if (sprites != null && offsetX >= 4) {
            if (firstRun) {
                menuItemCount = 6;
                cursorIndex = 0;
                state = 9;
                return;
            }
            loaded = false;
            state = 12;
        }
    }

    private void scrollTitle() {
        titleScrollX -= 7;
        if (titleScrollX < -textWidth(canvas.data.tutorials[tutorialStep])) {
            titleScrollX = screenWidth;
        }
    }

    /**
     * UP or DOWN flips musicOn; FIRE or keys 21 and 22 save the choice and start the splash
     * sequence.
     */
    private void handleSoundPromptKey(int i, int act) {
        if (act == Canvas.DOWN || act == Canvas.UP) {
            canvas.data.musicOn = !canvas.data.musicOn;
        }
        if (act == Canvas.FIRE || i == 22 || i == 21) {
            canvas.data.saveOptions();
            state = 0;
        }
    }

    /**
     * A key skips to the next splash image, and after the fourth it continues exactly as
     * updateSplash does.
     */
    private void onSplashDone() {
        offsetX++;
        if (offsetX >= 4) {
            if (firstRun) {
                menuItemCount = 6;
                cursorIndex = 0;
                state = 9;
                return;
            }
            loaded = false;
            state = 12;
        }
    }

    /**
     * Answer to the first-play question: 22 goes to block select and 21 starts the tutorial.
     * Because tutorialFromMenu is false, the tutorial later returns to block select.
     */
    private void handleDialogKey(int i) {
        if (i == 22) {
            state = 18;
            return;
        }
        if (i == 21) {
            titleScrollX = screenWidth;
            tutorialFromMenu = false;
            inTutorial = true;
            queueAction(-1);
        }
    }

    /**
     * 22 cancels back to the options list; 21 clears all progress and returns to the main menu.
     */
    private void handleResetKey(int i) {
        if (i == 22) {
            state = 5;
            return;
        }
        if (i == 21) {
            resetGame();
            state = 4;
        }
    }

    /**
     * Handles game keys in order of precedence: tutorial keys, the hint banner, the pause toggle
     * on 22, the pause menu, panel cycling on 21 in the strip layout, then one cursor move, cell
     * press or reveal per painted frame.
     */
    private void handleGameKey(int i, int act) {
        if (inTutorial) {
            handleHelpKey(i);
            return;
        }

        if (showingHint) {
            if (i == 21) {
                showingHint = false;
            }
            return;
        }

        if (i == 22) {
            paused = !paused;
            needsRedraw = true;
            cursorIndex = 0;
            return;
        }

        if (paused) {
            handleMenuKey(i, act);
            return;
        }

        if (i == 21 && !compactMode) {
            scrollDirection++;

            if (scrollDirection > 2) {
                scrollDirection = 0;
            }

            if (scrollDirection == SCROLL_MODE_COLS) {
                nonogramScrollOffset = gridTop;
                return;
            }

            if (scrollDirection == SCROLL_MODE_ROWS) {
                nonogramScrollOffset = gridLeft;
            }
            return;
        }

        if (canMove) {
            canMove = false;

            if (act == Canvas.DOWN) {
                lastCursorX = nonogramSelectedX;
                lastCursorY = nonogramSelectedY;

                nonogramSelectedY = nonogramSelectedY + 1;
                pressFrames = 0;
            }
            if (act == Canvas.UP) {
                lastCursorX = nonogramSelectedX;
                lastCursorY = nonogramSelectedY;

                nonogramSelectedY = nonogramSelectedY - 1;
                pressFrames = 0;
            }
            if (act == Canvas.RIGHT) {
                lastCursorX = nonogramSelectedX;
                lastCursorY = nonogramSelectedY;

                nonogramSelectedX = nonogramSelectedX + 1;
                pressFrames = 0;
            }
            if (act == Canvas.LEFT) {
                lastCursorX = nonogramSelectedX;
                lastCursorY = nonogramSelectedY;

                nonogramSelectedX = nonogramSelectedX - 1;
                pressFrames = 0;
            }

            // The cursor wraps around; for example, with 5 columns, RIGHT from column 4 gives 5,
            // which wraps to 0.
            if (nonogramSelectedY > nonogramRows - 1) {
                nonogramSelectedY = 0;
            }
            if (nonogramSelectedY < 0) {
                nonogramSelectedY = nonogramRows - 1;
            }

            if (nonogramSelectedX > nonogramCols - 1) {
                nonogramSelectedX = 0;
            }
            if (nonogramSelectedX < 0) {
                nonogramSelectedX = nonogramCols - 1;
            }

            int ri = Math.abs(random.nextInt() % 3);

            // FIRE steps a cell through a cycle: unmarked (0, 5, 6) becomes filled (2, 3, 4),
            // filled becomes marked empty (1), and 1 becomes unmarked again. The new look within
            // each group is random, and pressFrames starts the six-frame press animation.
            if (act == Canvas.FIRE) {
                if (isMarkedEmpty(board[nonogramSelectedX][nonogramSelectedY])) {
                    if (ri == 0) {
                        board[nonogramSelectedX][nonogramSelectedY] = CELL_UNMARKED;
                    } else if (ri == 1) {
                        board[nonogramSelectedX][nonogramSelectedY] = CELL_UNMARKED2;
                    } else if (ri == 2) {
                        board[nonogramSelectedX][nonogramSelectedY] = CELL_UNMARKED3;
                    }
                    pressFrames = 6;
                } else if (isUnmarked(board[nonogramSelectedX][nonogramSelectedY])) {
                    if (ri == 0) {
                        board[nonogramSelectedX][nonogramSelectedY] = CELL_FILLED;
                    } else if (ri == 1) {
                        board[nonogramSelectedX][nonogramSelectedY] = CELL_FILLED2;
                    } else if (ri == 2) {
                        board[nonogramSelectedX][nonogramSelectedY] = CELL_FILLED3;
                    }
                    pressFrames = 6;
                } else {
                    // A filled cell becomes marked empty without the press animation.
                    board[nonogramSelectedX][nonogramSelectedY] = CELL_EMPTY;
                }

                // updateClueStatus runs before checkWin, so a queued wrong-line vibration of 300
                // is replaced by 400 when the move also wins.
                updateClueStatus(false);
                checkWin();
            } else if (i == 42 && marks[selectedLevel] < 3) {
                // Reveal the current row and column
                marks[selectedLevel]++;
                int k = 0;
                // Key 42 is Canvas.KEY_STAR. The reveal copies solution values straight into
                // board, and needsRedraw repaints the whole grid because a full row and column can
                // change.
                for (k = 0; k < nonogramCols; k++) {
                    board[k][nonogramSelectedY] = solution[k][nonogramSelectedY];
                }
                for (k = 0; k < nonogramRows; k++) {
                    board[nonogramSelectedX][k] = solution[nonogramSelectedX][k];
                }
                needsRedraw = true;

                updateClueStatus(false);
                checkWin();
            }
            // canMove is cleared here even when no branch matched, so every key waits for the next
            // paint.
            canMove = false;

            // pendingVibration is set by updateClueStatus (300 when a new wrong line appears) or by
            // checkWin (400 on a win) and is consumed here once per key.
            if (pendingVibration > 0) {
                vibrate(pendingVibration);
                pendingVibration = 0;
            }

        }
    }

    /**
     * LEFT and RIGHT cycle the three blocks. FIRE or 21 opens the preview, but only for block 0 or
     * when the previous block is at least 50 percent solved. A selected level outside the block is
     * reset to the block's first level; for example, block 1 covers levels 20 to 39.
     */
    private void handleBlockSelectKey(int i, int act) {

        if (i == 22) {
            state = 4;
            return;
        }

        if (act != Canvas.FIRE && i != 21) {
            if (act == Canvas.RIGHT) {
                selectedBlock++;
            }
            if (act == Canvas.LEFT) {
                selectedBlock--;
            }

            if (selectedBlock > 2) {
                selectedBlock = 0;
            }
            if (selectedBlock < 0) {
                selectedBlock = 2;
            }
            return;
        }

        if (selectedBlock == 0 || blockProgress[selectedBlock - 1] > 49) {
            if (selectedLevel < selectedBlock * BLOCK_COUNT || selectedLevel > (selectedBlock + 1) * BLOCK_COUNT - 1) {
                selectedLevel = selectedBlock * BLOCK_COUNT;
            }
            queueLevel(selectedLevel);
        }
    }

    /**
     * LEFT and RIGHT step through the block's 20 levels with wrap-around, and a solved level is
     * loaded again through state 23 so its thumbnail appears. FIRE or 21 starts the level through
     * state 24, and 22 returns to block select.
     */
    private void handleLevelPreviewKey(int i, int act) {

        if (i == 22) {
            state = 18;
            return;
        }

        if (act != Canvas.FIRE && i != 21) {
            int old = selectedLevel;
            if (act == Canvas.RIGHT) {
                selectedLevel++;
            }
            if (act == Canvas.LEFT) {
                selectedLevel--;
            }

            if (selectedLevel > (selectedBlock + 1) * BLOCK_COUNT - 1) {
                selectedLevel = selectedBlock * BLOCK_COUNT;
            }
            if (selectedLevel < selectedBlock * BLOCK_COUNT) {
                selectedLevel = (((selectedBlock + 1) * BLOCK_COUNT) - 1);
            }

            if (old != selectedLevel) {
                if (placed[selectedLevel] == 1) {
                    queueLevel(selectedLevel);
                }
            }
            return;
        }

        queueAction(selectedLevel);
    }

    /**
     * UP and DOWN move within the list. FIRE or 21 acts only on the credits and reset entries,
     * while LEFT and RIGHT change music, vibration or language.
     */
    private void handleOptionsKey(int i, int act) {

        // Item 1 is skipped, so later entries shift by one
        int ci = cursorIndex;

        if (ci > 0) {
            ci++;
        }

        if (i == 22) {
            goBack();
            return;
        }

        if (act == Canvas.DOWN) {
            if (cursorIndex < menuItemCount - 1) {
                cursorIndex++;
                return;
            }
        } else if (act == Canvas.UP) {
            if (cursorIndex > 0) {
                cursorIndex--;
                return;
            }
        } else if (i == 21 || act == Canvas.FIRE) {
            switch (ci) {
                case 4:
                    cursorIndex = 0;
                    creditsIdx = 10;
                    state = 6;
                    return;
                case 5:
                    cursorIndex = 0;
                    state = 20;
                    break;
                default:
                    break;
            }
            return;
        } else if (act == Canvas.LEFT || act == Canvas.RIGHT) {

            switch (ci) {
                case 0:
                    // Switching music on restarts the menu tune unless canvas.data.difficulty is
                    // 2, the same test openLevelMenu makes.
                    canvas.data.musicOn = !canvas.data.musicOn;
                    if (!canvas.data.musicOn) {
                        stopMusic();
                        return;
                    }
                    if (canvas.data.difficulty != 2) {
                        playMusic(0, -1);
                        return;
                    }

                    break;
                case 1:
                    if (!canvas.data.musicOn) {
                        stopMusic();
                    }
                    if (act == Canvas.RIGHT) {
                        canvas.data.difficulty++;
                    } else {
                        canvas.data.difficulty--;
                    }

                    if (canvas.data.difficulty < 0) {
                        canvas.data.difficulty = 2;
                        return;
                    }
                    if (canvas.data.difficulty > 2) {
                        canvas.data.difficulty = 0;
                        return;
                    }

                    break;

                case 2:
                    canvas.data.vibrationOn = !canvas.data.vibrationOn;
                    vibrate(200);
                    return;
                case 3:
                    if (act == Canvas.RIGHT) {
                        canvas.data.language++;
                    } else {
                        canvas.data.language--;
                    }

                    if (canvas.data.language < 0) {
                        canvas.data.language = 5;
                    } else if (canvas.data.language > 5) {
                        canvas.data.language = 0;
                    }

                    // A language change goes through state 10, which paints a message before the
                    // new texts are loaded.
                    loaded = false;
                    state = 10;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by the menu-like states: 22 goes back, UP and DOWN move the cursor within
     * menuItemCount, and 21 or FIRE activates the entry. On the help screen UP and DOWN also
     * scroll by 5 px, down only while more text remains and up only until the top.
     */
    private void handleMenuKey(int i, int act) {
        if (i == 22) {
            goBack();
        } else if (i != 21 && act != Canvas.FIRE) {
            if (act == Canvas.DOWN) {
                if (cursorIndex < menuItemCount - 1) {
                    cursorIndex++;
                }
            } else if (act == Canvas.UP && cursorIndex > 0) {
                cursorIndex--;
            }
        } else {
            activateItem();
        }

        if (state == 7) {
            if (act == Canvas.DOWN) {
                if (helpMore) {
                    helpBase -= 5;
                    return;
                }
            } else if (act == Canvas.UP) {
                if (helpBase < 0) {
                    helpBase += 5;
                }
            }
        }
    }

    private void handleHelpKey(int i) {
        if (i == 21) {
            runTutorialStep();
            return;
        }

        if (i == 22) {
            inTutorial = false;
            leaveLevel();
            if (tutorialFromMenu) {
                state = 22;
                return;
            }
            state = 18;
            selectedLevel = 0;
        }
    }

    /**
     * Shows the main menu, passing first through the loading states when the menu images are not
     * yet in memory. Unless difficulty is 2, music starts with pendingFlag and argument 1 when
     * pendingFlag is nonzero, or with 0 and -1 otherwise. pendingFlag is cleared either way.
     */
    private void openLevelMenu() {
        if (!assetsLoaded) {
            loaded = false;
            state = 2;
        } else {
            cursorIndex = 0;
            state = 4;
            if (canvas.data.difficulty != 2) {
                if (pendingFlag != 0) {
                    playMusic(pendingFlag, 1);
                } else {
                    playMusic(pendingFlag, -1);
                }
            }
        }
        pendingFlag = 0;
    }

    /**
     * Acts on the highlighted entry of the list for the current state.
     */
    private void activateItem() {

        int ci = cursorIndex;

        if (state == 4) {
            switch (ci) {
                case 0:
                    // Continue: a level quit through the pause menu preselects its block and
                    // level.
                    if (savedLevel != -1) {
                        selectedBlock = (savedLevel / BLOCK_COUNT);
                        selectedLevel = savedLevel;
                    }

                    state = 18;

                    // The first time this entry is chosen, the tutorial question comes first, and
                    // the flag is saved at once so it is asked only once.
                    if (!canvas.data.hintShown) {
                        state = 21;
                        canvas.data.hintShown = true;
                        canvas.data.saveOptions();
                        return;
                    }

                    break;
                case 1:
                    cursorIndex = 0;
                    state = 5;
                    return;
                case 2:
                    cursorIndex = 0;
                    state = 22;
                    return;
                case 3:
                    cursorIndex = 0;
                    state = 8;
                    break;
                default:
                    break;
            }
            return;
        }

        if (state == 22) {
            switch (ci) {
                case 0:
                    cursorIndex = 0;
                    loaded = false;
                    state = 26;
                    return;
                case 1:
                    canvas.data.hintShown = true;
                    canvas.data.saveOptions();
                    titleScrollX = screenWidth;
                    inTutorial = true;
                    tutorialFromMenu = true;
                    queueAction(-1);
                    return;
                case 2:
                    cursorIndex = 0;
                    state = 4;
                    break;
                default:
                    break;
            }
            return;
        }

        if (state == 9) {
            canvas.data.language = cursorIndex;
            fromMenuFlag = true;
            loaded = false;
            state = 12;
            return;
        }

        // Exit confirmed: music stops and the saved cells are released before the application
        // exits.
        if (state == 8) {
            cursorIndex = 0;
            stopMusic();
            cellSequence = null;
            canvas.exitApp();
            return;
        }

        // Pause menu: 0 resumes, 1 restarts with a fresh unmarked board and no hints used, and 2
        // saves and quits. A level quit unsolved is marked 2 so that its board is restored next
        // time.
        if (state == 13) {
            if (cursorIndex == 0) {
                paused = false;
                needsRedraw = true;
                return;
            }

            if (cursorIndex == 1) {
                randomizeBoard();
                paused = false;
                needsRedraw = true;
                return;
            }

            if (cursorIndex == 2) {
                if (placed[selectedLevel] != 1) {
                    placed[selectedLevel] = 2;
                }
                savedLevel = selectedLevel;
                pendingFlag = 8;
                state = 25;
            }
        }
    }

    /**
     * Back key for each state: the main menu asks about exit, options are saved first, and the
     * exit question, credits and about list all return to the main menu. Help frees its text and
     * returns to the about list.
     */
    private void goBack() {
        if (state == 4) {
            cursorIndex = 0;
            state = 8;
            return;
        }
        if (state == 5) {
            canvas.data.saveOptions();
            openLevelMenu();
            return;
        }
        if (state == 8) {
            openLevelMenu();
            return;
        }
        if (state == 6) {
            openLevelMenu();
            return;
        }
        if (state == 22) {
            openLevelMenu();
            return;
        }
        if (state == 7) {
            clearHelp();
            cursorIndex = 0;
            state = 22;
        }
    }

    /**
     * Loads the title and block tile images once; later calls only set assetsLoaded.
     */
    private void loadAssets() {
        if (titleImage == null) {
            titleImage = resources.loadImage((byte) 10);

            tileImages = new Image[3];
            tileImages[0] = resources.loadImage((byte) 1);
            tileImages[1] = resources.loadImage((byte) 11);
            tileImages[2] = resources.loadImage((byte) 7);
            emptyHeader = resources.loadImage((byte) 21);
        }
        assetsLoaded = true;
    }

    /**
     * Asks for level's solution to be loaded for the preview on a later tick, after a message
     * frame.
     */
    private void queueLevel(int level) {
        pendingLevel = level;
        loaded = false;
        state = 23;
    }

    /**
     * Reads the level data: a column count, a row count, then cols * rows bytes row by row into
     * solution[x][y]. Level -1 reads resource 60. On an error, solution may be left null or partly
     * filled.
     */
    private void loadPuzzle(int level) {
        if (solution != null) {
            solution = null;
            System.gc();
        }
        try {

            DataInputStream dis;
            if (level == -1) {
                dis = resources.openData((byte) 60);
            } else {
                dis = resources.openData((byte) level);
            }
            nonogramCols = (byte) dis.readUnsignedByte();
            nonogramRows = (byte) dis.readUnsignedByte();

            solution = new byte[nonogramCols][nonogramRows];

            int i = 0;
            int e = 0;
            for (i = 0; i < nonogramRows; i++) {
                for (e = 0; e < nonogramCols; e++) {
                    solution[e][i] = (byte) dis.readUnsignedByte();
                }
            }

            dis.close();
            System.gc();
        } catch (Exception ignore) {
        }
    }

    /**
     * Asks for a level, or -1 for the tutorial, to be started on a later tick, after a message
     * frame.
     */
    private void queueAction(int scene) {
        this.pendingRow = scene;
        state = 24;
        loaded = false;
    }

    /**
     * Opens a level for play: resets per-level flags, loads the solution, derives clues, picks the
     * layout and cell size, loads the play images and restores the saved board or starts a fresh
     * one. It may then show one of the first-play hints. inTutorial must already be set for the
     * tutorial, because the mark reset and the hints depend on it.
     */
    private void startLevel(int scene) {
        selectedLevel = scene;
        scrollDirection = 0;
        unlockedBlock = -1;
        blockCompleted = false;
        paused = false;
        nonogramScrollOffset = 0;
        pressFrames = 0;
        pendingVibration = 0;

        loadPuzzle(scene);
        board = new byte[nonogramCols][nonogramRows];
        rowClues = new byte[nonogramRows][];
        colClues = new byte[nonogramCols][];
        colStatus = new byte[nonogramCols];
        rowStatus = new byte[nonogramRows];

        int e = 0;
        int i = 0;

        // Clues are built in two passes: the first counts runs to size the array, the second adds
        // each filled cell to the current run and moves to the next run when an empty cell follows
        // a filled one. Example: a row 2 2 1 2 1 gives runs 2 and 1.
        for (i = 0; i < nonogramRows; i++) {
            int ml = 0;
            for (e = 0; e < nonogramCols; e++) {
                if (solution[e][i] == CELL_FILLED) {
                    if (e == 0 || solution[e - 1][i] == CELL_EMPTY) {
                        ml++;
                    }
                }
            }
            rowClues[i] = new byte[ml];

            int j = 0;
            for (e = 0; e < nonogramCols; e++) {
                if (solution[e][i] == CELL_FILLED) {
                    rowClues[i][j]++;
                }
                if (solution[e][i] == CELL_EMPTY) {
                    if (e != 0) {
                        if (solution[e - 1][i] == CELL_FILLED) {
                            j++;
                        }
                    }
                }
            }
        }

        for (i = 0; i < nonogramCols; i++) {
            int ml = 0;
            for (e = 0; e < nonogramRows; e++) {
                if (solution[i][e] == CELL_FILLED) {
                    if (e == 0 || solution[i][e - 1] == CELL_EMPTY) {
                        ml++;
                    }
                }
            }
            colClues[i] = new byte[ml];

            int j = 0;
            for (e = 0; e < nonogramRows; e++) {
                if (solution[i][e] == CELL_FILLED) {
                    colClues[i][j]++;
                }
                if (solution[i][e] == CELL_EMPTY) {
                    if (e != 0) {
                        if (solution[i][e - 1] == CELL_FILLED) {
                            j++;
                        }
                    }
                }
            }
        }

        // The row-clue area is as wide as the longest list at 11 px per number; the column-clue
        // area is 6 px per number plus one spare row.
        int h = 0;
        for (i = 0; i < nonogramRows; i++) {
            int lh = clueListWidth(rowClues[i]);
            if (lh >= h) {
                h = lh;
            }
        }

        gridLeft = h;

        h = 0;
        for (i = 0; i < nonogramCols; i++) {
            if (h < colClues[i].length) {
                h = colClues[i].length;
            }
        }

        gridTop = (h + 1) * 6;

        // The compact layout is tried first with the full clue areas. If even 9 px cells do not
        // fit, the strip layout tries sizes down to 6 and falls back to 5. Example on a 176 x 208
        // screen: a 5 x 5 grid with gridLeft 22 and gridTop 18 needs 87 by 83 px at 13 px, which
        // fits.
        compactMode = true;

        if (fitsGrid(13, compactMode)) {
            nonogramCellSize = 13;
        } else if (fitsGrid(11, compactMode)) {
            nonogramCellSize = 11;
        } else if (fitsGrid(9, compactMode)) {
            nonogramCellSize = 9;
        } else {
            compactMode = false;

            if (fitsGrid(13, compactMode)) {
                nonogramCellSize = 13;
            } else if (fitsGrid(11, compactMode)) {
                nonogramCellSize = 11;
            } else if (fitsGrid(9, compactMode)) {
                nonogramCellSize = 9;
            } else if (fitsGrid(7, compactMode)) {
                nonogramCellSize = 7;
            } else if (fitsGrid(6, compactMode)) {
                nonogramCellSize = 6;
            } else {
                nonogramCellSize = 5;
            }
        }

        if (!compactMode) {
            gridX = 1;
            gridY = 1;
        } else {
            // Centres grid and clues in the width left of the 14 px icon column. For the example
            // above, gridX = ((176 - 14 - 87) >> 1) + 22 = 59 and gridY = 104 - 41 + 9 - 12 = 60.
            gridX = ((screenWidth - 12 - 2 - (gridLeft + (nonogramCellSize * nonogramCols))) >> 1) + gridLeft;
            gridY = centerY - ((gridTop + (nonogramCellSize * nonogramRows)) >> 1) + (gridTop >> 1);
            gridY -= 12;
        }

        loadImages();
        // Every cell size chosen above has its own strip in this switch.
        switch (nonogramCellSize) {
            case 5:
                currentBlockImage = blockImages[0];
                break;
            case 6:
                currentBlockImage = blockImages[1];
                break;
            case 7:
                currentBlockImage = blockImages[2];
                break;
            case 9:
                currentBlockImage = blockImages[3];
                break;
            case 11:
                currentBlockImage = blockImages[4];
                break;
            case 13:
                currentBlockImage = blockImages[5];
                break;
            default:
                break;
        }

        nonogramSelectedX = nonogramCols >> 1;
        nonogramSelectedY = nonogramRows >> 1;
        lastCursorX = nonogramSelectedX;
        lastCursorY = nonogramSelectedY;

        // Played levels get their saved board from cellSequence in row order; unplayed levels and
        // the tutorial start all unmarked.
        if (scene != -1 && placed[scene] != 0) {
            i = levelOffset(scene);

            for (int row = 0; row < nonogramRows; row++) {
                for (int col = 0; col < nonogramCols; col++) {
                    board[col][row] = cellSequence[i];
                    i++;
                }
            }

            updateClueStatus(true);
        } else {
            randomizeBoard();
        }

        stopMusic();

        // The sweep starts two steps larger than the grid so that the first frames cover it
        // completely.
        sweepColumns = nonogramCols + 2;
        sweepRows = nonogramRows + 2;

        state = 13;
        needsRedraw = true;

        // First-play hints, at most one per level start. Progress 0 shows hint 0. Progress 1 shows
        // hint 1 once block 0 has a solved level, or hint 2 in the strip layout. Progress 2 shows
        // hint 2 in the strip layout. Progress 3 shows hint 1 once block 0 has a solved level, and
        // 4 ends the sequence.
        if (canvas.data.progress != 4) {
            if (!inTutorial) {
                if (canvas.data.progress == 0) {
                    hintType = 0;

                    canvas.data.progress = 1;
                    canvas.data.saveOptions();

                    scrollX = screenWidth;

                    showingHint = true;
                    nonogramScrollOffset = 24;
                    return;
                } else if (canvas.data.progress == 1) {
                    if (blockProgress[0] != 0) {
                        hintType = 1;

                        canvas.data.progress = 2;
                        canvas.data.saveOptions();

                        scrollX = screenWidth;

                        showingHint = true;
                        nonogramScrollOffset = 24;
                        return;
                    } else {
                        if (!compactMode) {
                            hintType = 2;

                            canvas.data.progress = 3;
                            canvas.data.saveOptions();

                            scrollX = screenWidth;

                            showingHint = true;
                            nonogramScrollOffset = 24;
                            return;
                        }
                    }
                } else if (canvas.data.progress == 2) {
                    if (!compactMode) {
                        hintType = 2;

                        canvas.data.progress = 4;
                        canvas.data.saveOptions();

                        scrollX = screenWidth;

                        showingHint = true;
                        nonogramScrollOffset = 24;
                        return;
                    }
                } else if (blockProgress[0] != 0) {
                    hintType = 1;

                    canvas.data.progress = 4;
                    canvas.data.saveOptions();

                    scrollX = screenWidth;

                    showingHint = true;
                    nonogramScrollOffset = 24;
                }
            }
        }
    }

    // Whether a grid with the given cell size fits on screen, with or without the clue areas
    private boolean fitsGrid(int b, boolean scroll) {
        int width = b * nonogramCols;
        int height = b * nonogramRows;

        // The compact layout adds the clue areas and the strip layout its fixed 12 by 13 px
        // strips. The width must leave 14 px for the icon column and the height 30 px for the soft
        // keys.
        if (scroll) {
            width += gridLeft;
            height += gridTop;
        } else {
            width += 12;
            height += 13;
        }

        if (width > screenWidth - 12 - 2) {
            return false;
        }
        if (height >= screenHeight - 30) {
            return false;
        }

        return true;
    }

    /**
     * 11 px per number: 10 for the digits plus 1 of spacing.
     */
    private static int clueListWidth(byte[] data) {
        int v = 0;
        int i = 0;

        for (i = 0; i < data.length; i++) {
            v += 10;
            v += 1;
        }

        return v;
    }

    /**
     * Loads the six block strips and the play images, together with a screen-sized back buffer,
     * once per level visit; releaseLevelImages undoes this when the level is left.
     */
    private void loadImages() {
        if (blockImages == null) {
            blockImages = new Image[6];
            blockImages[0] = resources.loadImage((byte) 16);
            blockImages[1] = resources.loadImage((byte) 17);
            blockImages[2] = resources.loadImage((byte) 18);
            blockImages[3] = resources.loadImage((byte) 19);
            blockImages[4] = resources.loadImage((byte) 14);
            blockImages[5] = resources.loadImage((byte) 15);

            gridBackground = resources.loadImage((byte) 0);
            headerImage = resources.loadImage((byte) 6);
            scrollTile = resources.loadImage((byte) 4);
            scrollTileVertical = resources.loadImage((byte) 5);
            markerImage = resources.loadImage((byte) 20);
            markImage = resources.loadImage((byte) 8);

            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Drops the play images and the back buffer so that memory is free while the menus run.
     */
    private void releaseLevelImages() {
        if (blockImages != null) {
            int i = 0;
            for (i = 0; i < 6; i++) {
                blockImages[i] = null;
            }
        }
        blockImages = null;
        gridBackground = null;
        headerImage = null;
        scrollTile = null;
        scrollTileVertical = null;
        markerImage = null;
        markImage = null;

        backBuffer = null;
        backGraphics = null;

        System.gc();
    }

    /**
     * Drops the level's arrays and images and returns to the main menu state; callers that want
     * another state set it afterwards. Anything that reads board, such as saveGame, must run
     * before this.
     */
    private void leaveLevel() {
        solution = null;
        board = null;
        rowClues = null;
        colClues = null;
        colStatus = null;
        rowStatus = null;
        releaseLevelImages();
        System.gc();
        state = 4;
        cursorIndex = 0;
    }

    /**
     * Fills the board with unmarked cells in random looks. Line status is recomputed with init set
     * so that no vibration follows, and outside the tutorial the hint count is reset.
     */
    private void randomizeBoard() {

        int c = 0;
        int i = 0;
        int e = 0;

        for (i = 0; i < nonogramCols; i++) {
            for (e = 0; e < nonogramRows; e++) {
                c = Math.abs(random.nextInt() % 3);
                if (c == 0) {
                    board[i][e] = CELL_UNMARKED;
                } else if (c == 1) {
                    board[i][e] = CELL_UNMARKED2;
                } else {
                    board[i][e] = CELL_UNMARKED3;
                }
            }
        }
        updateClueStatus(true);
        if (!inTutorial) {
            marks[selectedLevel] = 0;
        }
    }

    // Marks each row and column as solved (1), wrong (2) or open (0)
    private void updateClueStatus(boolean init) {
        int i = 0;
        int e = 0;
        for (i = 0; i < nonogramRows; i++) {
            int sl = 0;
            int sol = 0;
            int ml = 0;

            for (e = 0; e < nonogramCols; e++) {
                if (isFilled(board[e][i])) {
                    sl++;
                }

                if (solution[e][i] == CELL_FILLED) {
                    sol++;
                }

                if (isFilled(board[e][i])) {
                    if (e == 0) {
                        ml++;
                    } else if (isNotFilled(board[e - 1][i])) {
                        ml++;
                    }
                }
            }

            rowStatus[i] = 0;

            // A line with more filled cells than its solution is wrong at once. Otherwise its runs
            // are compared with the clue: equal runs mean solved, and the right number of filled
            // cells in a different number of runs means wrong. Example for clue 2 1: F F F . .
            // gives one run of 3 and is wrong, F F . F . is solved, and F . . . . stays open.
            if (sl > sol) {
                rowStatus[i] = 2;
            } else {
                byte[] line = new byte[ml];
                int j = 0;
                for (e = 0; e < nonogramCols; e++) {
                    if (isFilled(board[e][i])) {
                        line[j]++;
                    }
                    if (isNotFilled(board[e][i])) {
                        if (e != 0) {
                            if (isFilled(board[e - 1][i])) {
                                j++;
                            }
                        }
                    }
                }

                boolean areEqual = false;

                if (line.length == rowClues[i].length) {
                    areEqual = true;
                    for (j = 0; j < line.length; j++) {
                        if (line[j] != rowClues[i][j]) {
                            areEqual = false;
                            break;
                        }
                    }
                }

                if (areEqual) {
                    rowStatus[i] = 1;
                } else if (sl == sol) {
                    if (line.length != rowClues[i].length) {
                        rowStatus[i] = 2;
                    }
                }
            }
        }

        // Same rules for each column, reading down.
        for (i = 0; i < nonogramCols; i++) {
            int sl = 0;
            int sol = 0;
            int ml = 0;

            for (e = 0; e < nonogramRows; e++) {
                if (isFilled(board[i][e])) {
                    sl++;
                }
                if (solution[i][e] == CELL_FILLED) {
                    sol++;
                }
                if (isFilled(board[i][e])) {
                    if (e == 0) {
                        ml++;
                    } else {
                        if (isNotFilled(board[i][e - 1])) {
                            ml++;
                        }
                    }
                }
            }

            colStatus[i] = 0;

            if (sl > sol) {
                colStatus[i] = 2;
            } else {
                byte[] line = new byte[ml];

                int j = 0;
                for (e = 0; e < nonogramRows; e++) {
                    if (isFilled(board[i][e])) {
                        line[j]++;
                    }
                    if (isNotFilled(board[i][e])) {
                        if (e != 0) {
                            if (isFilled(board[i][e - 1])) {
                                j++;
                            }
                        }
                    }
                }

                boolean areEqual = false;

                if (line.length == colClues[i].length) {
                    areEqual = true;
                    for (j = 0; j < line.length; j++) {
                        if (line[j] != colClues[i][j]) {
                            areEqual = false;
                            break;
                        }
                    }
                }

                if (areEqual) {
                    colStatus[i] = 1;
                } else if (sl == sol) {
                    if (line.length != colClues[i].length) {
                        colStatus[i] = 2;
                    }
                }

            }
        }

        // Totals of solved and wrong lines over all rows and columns.
        int t1 = 0;
        int t2 = 0;

        for (i = 0; i < nonogramCols; i++) {
            if (colStatus[i] == 1) {
                t1++;
            } else if (colStatus[i] == 2) {
                t2++;
            }
        }

        for (i = 0; i < nonogramRows; i++) {
            if (rowStatus[i] == 1) {
                t1++;
            } else if (rowStatus[i] == 2) {
                t2++;
            }
        }

        // solvedLines holds the solved-line count and wrongLines the wrong-line count from the
        // previous call. The vibration bonus fires only when wrong lines grew without any new
        // solved line. Passing init true just sets the baseline.
        if (!init) {
            if (t1 <= solvedLines && t2 > wrongLines) {
                pendingVibration = 300;
            }
        }

        solvedLines = t1;
        wrongLines = t2;
    }

    /**
     * The board wins when every cell agrees with the solution: filled where the solution is
     * filled, and unmarked or marked empty where it is empty. On a win the level is recorded, the
     * solved picture comes next and a 400 vibration is queued for handleGameKey.
     */
    private void checkWin() {

        int i = 0;
        int e = 0;
        boolean win = true;
        for (i = 0; i < nonogramCols; i++) {
            for (e = 0; e < nonogramRows; e++) {
                if (!(isFilled(board[i][e]) && solution[i][e] == CELL_FILLED)) {
                    if (!(isMarkedEmpty(board[i][e]) && solution[i][e] == CELL_EMPTY)) {
                        if (!(isUnmarked(board[i][e]) && solution[i][e] == CELL_EMPTY)) {
                            win = false;
                        }
                    }
                }
                if (!win) {
                    break;
                }
            }
        }

        if (win) {
            markSolved(selectedLevel);
            state = 14;
            pendingVibration = 400;
        }
    }

    /**
     * Tutorial only: on full repaints it clears the 16 px text strip at titleY and redraws its
     * background lines, and it always labels the soft keys with texts 20 and 8.
     */
    private void drawTopBar(Graphics g) {
        if (needsRedraw) {

            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0xffffff);
            g.fillRect(0, titleY, screenWidth, 16);

            int hc = (screenWidth / 13) + 1;
            int vc = (footerY / 13) + 1;

            g.setColor(0xced7fb);

            for (int i = 0; i < hc; i++) {
                int px = (i * 13) - 3;

                g.drawLine(px, titleY, px, titleY + 14 + 1);

            }
            for (int i = 0; i < vc; i++) {
                int py = (i * 13) - 6;

                if (py <= titleY + 14 + 1) {
                    if (py >= titleY) {
                        g.drawLine(0, py, screenWidth, py);
                    }
                }
            }
        }

        drawSoftKey(g, canvas.data.texts[20], 0);
        drawSoftKey(g, canvas.data.texts[8], 1);
    }

    /**
     * Plays the tutorial script: each of steps 2 to 6 sets cells for the player and moves the
     * marker, and step 7 ends on the solved screen with music and vibration. Clue status is then
     * recomputed so the bars show the result, and the step advances to the next text.
     */
    private void runTutorialStep() {
        titleScrollX = screenWidth;

        // Step 2 fills all of column 1, from the top row to the bottom.
        if (tutorialStep == 2) {
            int i = 0;
            for (i = 0; i < nonogramRows; i++) {
                board[1][i] = CELL_FILLED;
            }
            nonogramSelectedX = 1;
            nonogramSelectedY = 3;
        } else if (tutorialStep == 3) {
            board[0][1] = CELL_FILLED2;
            nonogramSelectedX = 0;
            nonogramSelectedY = 1;
        } else if (tutorialStep == 4) {
            board[2][2] = CELL_FILLED2;
            board[2][1] = CELL_FILLED3;
            nonogramSelectedX = 2;
            nonogramSelectedY = 2;
        } else if (tutorialStep == 5) {
            board[3][2] = CELL_FILLED;
            board[4][1] = CELL_FILLED2;
            nonogramSelectedX = 4;
            nonogramSelectedY = 1;
        } else if (tutorialStep == 6) {
            board[3][3] = CELL_FILLED3;
            board[2][1] = CELL_UNMARKED;
            nonogramSelectedX = -1;
        } else if (tutorialStep == 7) {
            state = 14;
            playMusic(7, 1);
            vibrate(400);
        }

        updateClueStatus(false);
        tutorialStep++;
        needsRedraw = true;
    }

    /**
     * Takes the canvas size and centre and, once the button images exist, the soft-key top and the
     * tutorial strip position; it does nothing before the canvas is set.
     */
    public final void sizeChanged(PlayCanvas b) {
        try {
            if (b == null) {
                return;
            }
            if (canvas == null) {
                return;
            }

            screenWidth = b.getWidth();
            screenHeight = b.getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;

            if (buttonImages != null) {
                if (buttonImages[0] != null) {
                    footerY = screenHeight - buttonImages[0].getHeight();
                    titleY = footerY - 24 + 4;
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The next play-screen paint repaints the whole grid into backBuffer instead of only the cells
     * around the cursor.
     */
    public final void requestRedraw() {
        needsRedraw = true;
    }

}
