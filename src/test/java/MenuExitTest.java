/*
 * Checks that SOFT_RIGHT on the main menu asks to exit (8) and that SOFT_RIGHT there answers no.
 * The fourth menu item leads to the same question, where SOFT_LEFT destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest extends MidletHarness {

    @Test
    public void exitAsksAndNoReturnsToTheMenuWhileYesDestroysTheMidlet() throws Exception {
        startFresh();
        toMainMenu();
        press(SOFT_RIGHT);
        waitState(8);
        press(SOFT_RIGHT);
        waitState(4);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        assertEquals(3, game.cursorIndex);
        press(FIRE);
        waitState(8);
        // keyPressed is called directly rather than through press, because press waits for frames
        // that a destroyed MIDlet no longer counts.
        canvas.keyPressed(SOFT_LEFT);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertFalse(midlet.running);
    }
}
