import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host on a thread of the test, and drives it with
 * the host's key codes. One host per JVM: each test starts the MIDlet again on a wiped record
 * store, as on a new phone.
 */
public abstract class MidletHarness {
    /**
     * The host's key codes; STAR is the character code of '*'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Static, so later tests in the same JVM restart the MIDlet inside the one host instead of
     * starting another host.
     */
    static boolean hostStarted;

    static TheMain midlet;
    static PlayCanvas canvas;
    static GameEngine game;

    interface Condition {
        boolean holds();
    }

    /** A new start on a wiped record store; it ends on the sound prompt (16). */
    void startFresh() throws Exception {
        if (hostStarted) {
            // The old MIDlet must end before its record stores are deleted; before the first start
            // there is nothing to delete.
            endLoop();
            String[] stores = RecordStore.listRecordStores();
            // listRecordStores returns null when there are no stores.
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
        startAgain();
    }

    /** Starts the MIDlet (again) on the record store as it is. */
    void startAgain() throws Exception {
        if (!hostStarted) {
            hostStarted = true;
            // The host runs on its own thread, so the test thread stays free to send keys and
            // poll.
            new Thread(() -> Headless.main(new String[]{"--usesystemclassloader",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "TheMain"})).start();
            waitFor("the host to start the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof TheMain);
        } else {
            endLoop();
            // The host's next MIDlet: constructed, then started as the host starts one.
            TheMain next = new TheMain();
            MIDletBridge.getMIDletAccess(next).startApp();
        }
        // The canvas is shown only after the MIDlet starts, so the wait is for both the MIDlet and
        // its canvas.
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof TheMain
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof PlayCanvas);
        midlet = (TheMain) MIDletBridge.getCurrentMIDlet();
        canvas = (PlayCanvas) Display.getDisplay(midlet).getCurrent();
        game = canvas.game;
        // Every start ends on the sound prompt, state 16.
        waitState(16);
    }

    /** Ends the MIDlet's loop; the MIDlet then tells the host it is destroyed. */
    void endLoop() throws Exception {
        midlet.stop();
        waitFor("the old MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    /** From the sound prompt through the splash (and on a first run the language list) to the main menu. */
    void toMainMenu() throws Exception {
        press(FIRE);
        waitState(0);
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
        // Only a first run shows the language list (9); FIRE picks its first entry.
        if (game.state == 9) {
            press(FIRE);
        }
        waitState(4);
    }

    /** From the main menu through Play (declining the tutorial on the first Play) to the block screen. */
    void toBlocks() throws Exception {
        press(FIRE);
        // State 21 is the tutorial question of the first Play; SOFT_RIGHT declines it.
        if (game.state == 21) {
            press(SOFT_RIGHT);
        }
        waitState(18);
    }

    /** From the block screen to the preview, then along the block to a level and into it, past a hint banner. */
    void playLevel(int level) throws Exception {
        press(FIRE);
        waitState(15);
        while (game.selectedLevel != level) {
            press(RIGHT);
            waitState(15);
        }
        press(FIRE);
        waitState(13);
        // Some levels open with a hint banner, which SOFT_LEFT dismisses.
        if (game.showingHint) {
            press(SOFT_LEFT);
        }
    }

    /** A new start on a wiped record store, through the menus into a level of the first block. */
    void playFresh(int level) throws Exception {
        startFresh();
        toMainMenu();
        toBlocks();
        playLevel(level);
    }

    /** The pause menu's item: 0 Resume, 1 Restart, 2 Quit. */
    void pauseMenu(int item) throws Exception {
        press(SOFT_RIGHT);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The picture of a level as its data file holds it, [column][row], true where filled. */
    static boolean[][] picture(String path) throws Exception {
        // The file layout is a column byte, a row byte, then the cells row by row, one byte each,
        // with 2 for filled; a 5 by 5 file is 27 bytes.
        java.io.DataInputStream in = new java.io.DataInputStream(MidletHarness.class.getResourceAsStream(path));
        int cols = in.readUnsignedByte(), rows = in.readUnsignedByte();
        boolean[][] cells = new boolean[cols][rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                cells[x][y] = in.readUnsignedByte() == 2;
            }
        }
        return cells;
    }

    /**
     * Board values 2, 3 and 4 all count as filled.
     */
    static boolean filled(byte cell) {
        return cell >= 2 && cell <= 4;
    }

    void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // The frame running when the key came may have begun before it; two more frames ensure one
        // whole frame ran after the key.
        final int frame = game.frameCount;
        waitFor("a frame after key " + keyCode, () -> game.frameCount >= frame + 2);
    }

    /** Waits for the state, then for the frame that it was set in to end. */
    void waitState(final int state) throws Exception {
        // The frame that set the state may still be drawing; waiting past it lets the test read
        // what that frame finishes.
        waitFor("state " + state + " (now " + game.state + ")", () -> game.state == state);
        final int frame = game.frameCount;
        waitFor("the frame to end", () -> game.frameCount > frame);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Each wait gets ten seconds and is polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
