/*
 * Picks a language on the first-run list and changes it on the options screen. Each change reloads
 * texts, level names and tutorials, and the choice survives a restart on the same store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends MidletHarness {

    @Test
    public void firstRunListAndOptionsChooseTheLanguageAndTheChoiceIsSaved() throws Exception {
        startFresh();
        press(FIRE);
        waitState(0);
        // Four FIREs pass the splash images, and a wiped store then shows the language list (9).
        // DOWN and FIRE pick entry 1.
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
        waitState(9);
        press(DOWN);
        press(FIRE);
        waitState(4);
        assertEquals(1, canvas.data.language);
        assertEquals("Spielen", canvas.data.texts[21]);

        press(DOWN);
        press(FIRE);
        waitState(5);
        // On the options screen the third item takes the language. RIGHT moves it from 1 to 2 and
        // reloads every text table at once.
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        waitState(5);
        assertEquals(2, canvas.data.language);
        assertEquals("Jouer", canvas.data.texts[21]);
        assertEquals("Flèche", canvas.data.levels[0]);
        assertEquals("Tête de chat", canvas.data.levels[14]);
        assertEquals(true, canvas.data.tutorials[7].startsWith("Toutes les lignes"));
        // A letter that the font lacks is measured and drawn as a space, and the frame goes on.
        assertEquals(game.textWidth("Ch teau"), game.textWidth("Château"));
        game.drawText(javax.microedition.lcdui.Image.createImage(176, 20).getGraphics(), "Château", 0, 0);
        press(SOFT_RIGHT);
        waitState(4);

        // startAgain keeps the record store, so language 2 comes back and the list is skipped.
        startAgain();
        assertEquals(2, canvas.data.language);
        assertEquals("Jouer", canvas.data.texts[21]);
        toMainMenu();
    }
}
