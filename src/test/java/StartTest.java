/*
 * From the sound prompt, DOWN flips musicOn and FIRE goes to the splash (0), where offsetX counts
 * the four images one FIRE at a time. A fresh store then reaches the language list (9).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends MidletHarness {

    @Test
    public void loadingGivesWayToSoundPromptThenSplashImagesGoByKey() throws Exception {
        startFresh();
        boolean music = game.canvas.data.musicOn;
        press(DOWN);
        assertEquals(!music, canvas.data.musicOn);
        press(FIRE);
        waitState(0);
        for (int image = 0; image < 4; image++) {
            assertEquals(image, game.offsetX);
            press(FIRE);
        }
        waitState(9);
    }
}
