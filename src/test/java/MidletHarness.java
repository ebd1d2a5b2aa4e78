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
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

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
            midlet.stop();
            waitFor("the old loop to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
            String[] stores = RecordStore.listRecordStores();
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
            new Thread(() -> Headless.main(new String[]{"--usesystemclassloader",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "TheMain"})).start();
            waitFor("the host to start the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof TheMain);
        } else {
            if (midlet.running) {
                midlet.stop();
                waitFor("the old loop to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
            }
            new TheMain();
        }
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof TheMain
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof PlayCanvas);
        midlet = (TheMain) MIDletBridge.getCurrentMIDlet();
        canvas = (PlayCanvas) Display.getDisplay(midlet).getCurrent();
        game = canvas.game;
        waitState(16);
    }

    /** From the sound prompt through the splash (and on a first run the language list) to the main menu. */
    void toMainMenu() throws Exception {
        press(FIRE);
        waitState(0);
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
        if (game.lastKey == 9) {
            press(FIRE);
        }
        waitState(4);
    }

    /** From the main menu through Play (declining the tutorial on the first Play) to the block screen. */
    void toBlocks() throws Exception {
        press(FIRE);
        if (game.lastKey == 21) {
            press(SOFT_RIGHT);
        }
        waitState(18);
    }

    /** From the block screen into the block's first level (or the one last viewed), past a hint banner. */
    void playLevel() throws Exception {
        press(FIRE);
        waitState(15);
        press(FIRE);
        waitState(13);
        if (game.showingHint) {
            press(SOFT_LEFT);
        }
    }

    /** The picture of a level as its data file holds it, [column][row], true where filled. */
    static boolean[][] picture(String path) throws Exception {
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

    static boolean filled(byte cell) {
        return cell >= 2 && cell <= 4;
    }

    void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        final int frame = game.frameCount;
        waitFor("a frame after key " + keyCode, () -> game.frameCount >= frame + 2);
    }

    void waitState(final int state) throws Exception {
        waitFor("state " + state + " (now " + game.lastKey + ")", () -> game.lastKey == state);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
