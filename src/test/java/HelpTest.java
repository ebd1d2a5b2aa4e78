/*
 * Opens the help text from the third main-menu item through state 22, then reads the private
 * helpText by reflection. The text must end with the version and the first section of help.txt. It
 * then checks that the scroll offset stops at the top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class HelpTest extends MidletHarness {

    @Test
    public void helpShowsTheVersionAndTheLanguageSectionAndScrolls() throws Exception {
        startFresh();
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(22);
        press(FIRE);
        waitState(7);

        InputStream in = getClass().getResourceAsStream("/help.txt");
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        // help.txt is read as ISO-8859-1 and cut at the caret line ending each section. With the
        // language still 0, the shown text must end with section 0.
        String english = new String(bytes, "ISO-8859-1").split("\\^\r\n")[0];
        Field helpText = GameEngine.class.getDeclaredField("helpText");
        helpText.setAccessible(true);
        String shown = (String) helpText.get(game);
        assertTrue(shown, shown.endsWith(" v1.0.0 % %" + english));

        // Two DOWNs bring helpBase to -10, and three UPs bring it back only to 0, so scrolling
        // never goes above the top.
        press(DOWN);
        press(DOWN);
        assertEquals(-10, game.helpBase);
        press(UP);
        press(UP);
        press(UP);
        assertEquals(0, game.helpBase);
        press(SOFT_RIGHT);
        waitState(22);
    }
}
