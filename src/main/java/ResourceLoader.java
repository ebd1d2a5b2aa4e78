/*
 * Maps small indexes to resource paths and opens them. openData returns a stream over one of the
 * numbered data files or /tut, and loadImage builds an Image from one of the PNG paths. Both take
 * a byte index, so callers pass a position in dataPaths (0 to 60, where 60 is /tut) or in
 * imagePaths (0 to 30). An unreadable image makes loadImage return null, and System.gc is called
 * after each open.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private final String[] archivePaths = {"/game.arc", "/midi.arc", "/levels.arc"};
    public final String[] imagePaths = {"/arrows.png", "/easy.png", "/firstLogo.png", "/fonts.png", "/guideh.png", "/guidev.png", "/happy.png", "/hard.png", "/hint.png", "/iwlogo.png", "/logo.png", "/medium.png", "/menu_arr.png", "/numbers.png", "/p11.png", "/p13.png", "/p5.png", "/p6.png", "/p7.png", "/p9.png", "/pen.png", "/puzzled.png", "/scroll.png", "/sk_left.png", "/sk_right.png", "/slogo.png", "/sound_box.png", "/sound_off.png", "/sound_on.png", "/splash.png", "/yellow.png"};
    private final int[] imageOffsets = {0, 146, 2455, 9556, 11969, 12309, 12703, 16563, 19459, 20287, 24087, 26537, 29069, 29639, 29806, 30775, 31905, 32305, 32867, 33414, 34090, 35535, 37883, 38259, 38753, 39244, 40860, 41185, 41623, 41995, 50924, 51333};
    private final int[] midiOffsets = {0, 878};
    private final int[] dataOffsets = {0, 17, 44, 100, 193, 230, 322, 396, 606, 678, 720, 806, 848, 967, 1081, 1213, 1257, 1350, 1460, 1560, 1660, 1716, 1817, 1919, 2026, 2252, 2398, 2481, 2600, 2734, 2904, 3130, 3258, 3400, 3510, 3736, 3859, 4085, 4311, 4443, 4573, 4757, 4983, 5165, 5359, 5482, 5680, 5892, 6104, 6218, 6444, 6670, 6792, 6970, 7196, 7333, 7543, 7769, 7931, 8113, 8339, 8361};
    public final String[] dataPaths = {"/000", "/001", "/002", "/003", "/004", "/005", "/006", "/007", "/008", "/009", "/010", "/011", "/012", "/013", "/014", "/015", "/016", "/017", "/018", "/019", "/020", "/021", "/022", "/023", "/024", "/025", "/026", "/027", "/028", "/029", "/030", "/031", "/032", "/033", "/034", "/035", "/036", "/037", "/038", "/039", "/040", "/041", "/042", "/043", "/044", "/045", "/046", "/047", "/048", "/049", "/050", "/051", "/052", "/053", "/054", "/055", "/056", "/057", "/058", "/059", "/tut"};

    public final DataInputStream openData(final byte i) {
        DataInputStream inputStream = null;
        try {
            // Any failure here, including an index outside dataPaths, returns null; the caller
            // gets the open stream and must close it.
            inputStream = new DataInputStream(getClass().getResourceAsStream(dataPaths[i]));
        } catch (final Exception ignore) {
        }
        System.gc();
        return inputStream;
    }

    public final Image loadImage(final byte index) {
        // A negative index returns null without reading imagePaths.
        if (index < 0) {
            return null;
        }
        Image img = null;
        try {
            img = Image.createImage(imagePaths[index]);
            System.gc();
        } catch (final IOException ignore) {
        }
        return img;
    }

}
