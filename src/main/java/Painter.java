/*
 * Draws text from a bitmap font sheet and numbers from a digit sheet, fills frames and
 * backgrounds, and plays MIDI music and vibration according to musicOn and vibrationOn in
 * canvas.data. Text drawing keeps its pen and glyph state in fields. drawText and textWidth apply
 * the same character mapping through mapChar, so measured and drawn widths agree. The clip is
 * narrowed for each glyph or digit: drawText resets it to the full screen afterwards, but
 * drawNumber does not. screenWidth, screenHeight, centerX, fontImage and digitImage must be set
 * before drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Painter {

    public ResourceLoader resources;

    public int frameCount;
    public int offsetX;
    public int offsetY;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    public Random random;
    public PlayCanvas canvas;

    /**
     * -1 means no track is playing.
     */
    public int currentTrack;
    public Player player;

    public boolean firstRun;
    public boolean loaded;
    /**
     * Font sheet laid out in columns 12 px wide, each holding 8 glyphs 14 px tall.
     */
    public Image fontImage;
    public Image digitImage;
    public Image[] sprites;
    public Image[] banners;
    public byte[] scratch;

    // Character width table for text rendering
    public byte[] glyphWidths;

    // Text rendering scratch variables
    public int penX;
    public int charIndex;
    public int glyphIndex;
    public int glyphColumn;
    public int charCode;

    // Flags and state
    public boolean paused;
    public boolean inTutorial;
    /**
     * Screen state number; only state 13 lets pause set paused.
     */
    public int state;

    public Painter() {
        scratch = new byte[5];
        frameCount = 0;
        random = new Random();
        paused = false;
        inTutorial = false;
        glyphWidths = new byte[]{3, 3, 5, 9, 9, 9, 8, 4, 5, 4, 7, 10, 4, 6, 3, 7, 8, 8, 9, 8, 9, 10, 8, 10, 7, 10, 4, 3, 8, 10, 8, 5, 10, 10, 10, 8, 9, 8, 7, 9, 10, 3, 9, 10, 9, 12, 9, 9, 9, 11, 11, 10, 10, 10, 9, 12, 9, 10, 12, 6, 7, 5, 10, 7, 4, 6, 6, 6, 7, 5, 8, 7, 6, 5, 6, 8, 4, 11, 9, 5, 7, 8, 6, 7, 6, 8, 8, 10, 7, 7, 8, 5, 11, 6, 5, 8, 10, 8, 10, 5, 9, 6, 10, 6, 10, 5, 9, 9, 5, 3, 9, 9, 6, 10, 6, 10, 6, 8, 4, 4, 5, 9, 6, 9, 8, 5, 6, 8, 4, 5, 6, 5, 9, 6, 5, 5};
    }

    public final void drawText(final Graphics g, final String text, final int x, final int y) {
        penX = x;
        // Lines wholly above or below the screen are skipped, but the clip is still reset at the
        // end.
        if (y < screenHeight && y > -14) {
            for (charIndex = 0; charIndex < text.length(); charIndex++) {
                charCode = text.charAt(charIndex);
                // Special character mapping
                if (charCode == 169) {
                    // Code 169 is drawn with the glyph of code 64.
                    charCode = 64;
                } else if (charCode > 126) {
                    // mapChar returns a glyph code of 127 or more, or 32 for a character the font
                    // lacks.
                    charCode = mapChar(charCode);
                }
                // Compute glyph index in font sheet (8 glyphs per 12px wide column, 14px height)
                glyphIndex = (charCode - 33) + 1;
                // Example: 'A' (65) gives glyphIndex 33, column 33 >> 3 = 4 and row 33 & 7 = 1.
                // The sheet is drawn at penX - 48, y - 14, so the 12x14 clip shows only that cell.
                // A space (32) gives index 0.
                g.setClip(penX, y, 12, 14);
                glyphColumn=glyphIndex >> 3;
                // Glyphs past the left or right edge are not drawn but still advance penX.
                if (penX >= 0 && penX < screenWidth)
                    g.drawImage(fontImage, penX - (glyphColumn*12), y - ((glyphIndex & 7) * 14), Graphics.TOP | Graphics.LEFT);
                // The pen advances by the glyph's own width rather than the 12 px cell, which
                // gives proportional spacing.
                penX += glyphWidths[glyphIndex];
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final int textWidth(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if (c == 169) {
                c = 64;
            } else if (c > 126) {
                c = mapChar(c);
            }
            // Adds the same advances drawText adds, without drawing anything.
            width += glyphWidths[(c - 33) + 1];
        }
        return width;
    }

    /**
     * First match wins, so the later entries for 246, 214 and 205 are never reached; unmapped
     * codes return a space, since the font has no glyph for them.
     */
    private static int mapChar(final int c) {
        // Accented characters mapped to extra glyphs
        if (c == 252) return 127;  // ü
        if (c == 220) return 128;  // Ü
        if (c == 250) return 129;  // ú
        if (c == 218) return 130;  // Ú
        if (c == 246) return 131;  // ö
        if (c == 214) return 132;  // Ö
        if (c == 228) return 133;  // ä
        if (c == 196) return 134;  // Ä
        if (c == 229) return 135;  // å
        if (c == 197) return 136;  // Å
        if (c == 246) return 137;  // ö (lowercase)
        if (c == 214) return 138;  // Ö (uppercase)
        if (c == 223) return 139;  // ß
        if (c == 191) return 140;  // ¿
        if (c == 161) return 141;  // ¡
        if (c == 241) return 142;  // ñ
        if (c == 209) return 143;  // Ñ
        if (c == 225) return 144;  // á

        if (c == 193) return 145;  // Á
        if (c == 227) return 146;  // ã
        if (c == 195) return 147;  // Ã
        if (c == 231) return 148;  // ç
        if (c == 199) return 149;  // Ç
        if (c == 205) return 150;  // Í
        if (c == 205) return 151;  // Í (duplicate)
        if (c == 243) return 152;  // ó
        if (c == 211) return 153;  // Ó
        if (c == 245) return 154;  // õ
        if (c == 213) return 155;  // Õ
        if (c == 201) return 156;  // É
        if (c == 233) return 157;  // é
        if (c == 234) return 158;  // ê
        if (c == 202) return 159;  // Ê
        if (c == 205) return 160;  // Í (another)
        if (c == 237) return 161;  // í
        if (c == 236) return 162;  // ì
        if (c == 204) return 163;  // Ì
        if (c == 163) return 164;  // £
        if (c == 186) return 167;  // º
        if (c == 224) return 165;  // à
        if (c == 232) return 166;  // è
        // Unmapped characters
        return 32;
    }

    public final void drawTextCentered(final Graphics g, final String text, final int y) {
        // Example: a width of 60 with centerX 120 starts the text at x 90.
        drawText(g, text, centerX - (textWidth(text) >> 1), y);
    }

    /**
     * Digit cells are 3x5: digit d sits 3*d px into the sheet, and row shifts the sheet up by row
     * * 5 to pick a band. Because posX also grows by 1 on each step, digit i lands at x + 4*i, so
     * 205 is drawn at x, x+4 and x+8. The clip is left on the last digit's cell.
     */
    public final void drawNumber(final Graphics g, final int number, final int x, final int y, final int row) {
        final String s = new StringBuffer("").append(number).toString();
        int posX = x;
        for (int i = 0; i < s.length(); i++) {
            g.setClip(posX + (i * 3), y, 3, 5);
            g.drawImage(digitImage, posX + (i * 3) - 3 * (s.charAt(i) - 48), y - row * 5, Graphics.TOP | Graphics.LEFT);
            posX++;
        }
    }

    public final void resetTrack() {
        // Forgets the current track so the next playMusic call starts it again.
        currentTrack = -1;
    }

    /**
     * Afterwards sprites and banners are null and must be reloaded before any drawing uses them.
     */
    public final void releaseImages() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
        for (int i = 0; i < 3; i++)
            banners[i] = null;
        sprites = null;
        banners = null;
        System.gc();
    }

    public final void stopMusic() {
        try {
            if (player != null) {
                currentTrack = -1;
                // stop, deallocate and close release the player in turn; player is then set to
                // null, so a second call does nothing.
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                System.gc();
            }
        } catch (final Exception ignore) {
        }
    }

    public final void playMusic(final int track, final int loopCount) {
        // Only track 0 is ever started, and only while music is switched on; its file is /0.mid.
        if(track==0 && canvas.data.musicOn)
        {
            try {
                if (track != 0 || currentTrack != track) {
                    stopMusic();
                    currentTrack = track;
                    player = Manager.createPlayer(
                            getClass().getResourceAsStream(new StringBuffer("/").append(track).append(".mid").toString()),
                            "audio/midi");
                    // The loop count is set before start because a started player cannot take a
                    // new one; a count of -1 loops forever.
                    player.realize();
                    player.setLoopCount(loopCount);
                    player.prefetch();
                    player.start();
                }
            } catch (final MediaException ex) {
                // A media failure leaves the music silent.
                System.gc();
            } catch (final Exception ignore) {
            }
        }
    }

    public final void vibrate(final int duration) {
        if (canvas.data.vibrationOn) {
            try {
                final Display display = Display.getDisplay(canvas.midlet);
                // Display.vibrate takes the length in milliseconds; a failure is ignored.
                display.vibrate(duration);
            } catch (final Exception ignore) {
            }
        }
    }

    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int borderColor, final int fillColor) {
        g.setColor(borderColor);
        // drawRect covers w+1 by h+1 pixels, so the fill of w-1 by h-1 at x+1, y+1 covers exactly
        // the inside and keeps the border.
        g.drawRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
    }

    public final void fillBackground(final int color, final Graphics g) {
        // Resets the clip first so a clip left by drawNumber or by a glyph cannot shrink the fill.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void pause(){
        // Music stops in every state, even when no pause menu opens.
        stopMusic();
        // The pause menu opens only in play (state 13) and not in the tutorial.
        if (state == 13 && !inTutorial) {
            paused = true;
        }
    }

}
