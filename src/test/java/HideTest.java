/*
 * Checks that hideNotify during a drawn level pauses it and drops the player, and that showNotify
 * asks for a redraw. Resume then unpauses, and the host's pauseApp pauses again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideTest extends MidletHarness {

    @Test
    public void hidingALevelShowsItsPauseMenuAndShowingRedrawsIt() throws Exception {
        playFresh(0);
        // Waiting for the first drawing means the redraw flag checked after showNotify can only
        // come from showNotify.
        waitFor("the level to be drawn", () -> !game.needsRedraw);

        canvas.hideNotify();
        assertTrue(game.paused);
        assertNull(game.player);
        canvas.showNotify();
        assertTrue(game.needsRedraw);
        pauseMenu(0);
        assertFalse(game.paused);

        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(game.paused);
    }
}
