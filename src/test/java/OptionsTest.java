/*
 * A fresh start has music and vibration on and progress 0. On the options screen RIGHT turns music
 * off and LEFT on the second item turns vibration off. The fourth item opens the credits (6),
 * which scroll with no key pressed. A restart reads both options back as off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends MidletHarness {

    @Test
    public void musicVibrationAndCreditsAndLeavingSavesTheOptions() throws Exception {
        startFresh();
        assertTrue(canvas.data.musicOn);
        assertTrue(canvas.data.vibrationOn);
        assertEquals(0, canvas.data.progress);
        toMainMenu();
        press(DOWN);
        press(FIRE);
        waitState(5);
        press(RIGHT);
        assertEquals(false, canvas.data.musicOn);
        press(DOWN);
        press(LEFT);
        assertEquals(false, canvas.data.vibrationOn);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(6);
        // creditsIdx advances by itself from frame to frame. Waiting for five steps past the first
        // reading proves the scrolling.
        final int scrolled = game.creditsIdx;
        waitFor("the credits to scroll", () -> game.creditsIdx > scrolled + 4);
        assertEquals("ver. 1.0.0", GameEngine.credits[1]);
        press(SOFT_RIGHT);
        waitState(4);
        // The options are entered and left once more before the restart.
        press(DOWN);
        press(FIRE);
        waitState(5);
        press(SOFT_RIGHT);
        waitState(4);

        startAgain();
        assertEquals(false, canvas.data.musicOn);
        assertEquals(false, canvas.data.vibrationOn);
    }
}
