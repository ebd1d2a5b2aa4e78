/*
 * Keeps the player's options and the localized strings. initOptions reads six ints from the record
 * store OptionsPixudoku; if that fails, it sets defaults and writes them back at once. It then
 * calls loadTexts, which fills texts, tutorials and levels from per-language resource files. Each
 * file is read byte by byte up to a '^' marker and split into lines by readLine, which advances
 * the shared readOffset cursor. Every loader resets that cursor to 0 before parsing, so the
 * loaders must run one after another. saveOptions and loadOptions share one record layout and read
 * or replace the record added last.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameData {

    public int language;
    public int difficulty;
    public int progress;
    public boolean musicOn;
    public boolean vibrationOn;
    public boolean hintShown;
    public String[] texts;
    public String[] levels;
    public String[] tutorials;

    /**
     * Position in the string being parsed where the next readLine starts; texts, tutorials and
     * levels all share it.
     */
    public int readOffset;

    public GameData() {
        difficulty = 1;  // default
        readOffset = 0;
        // Sized to the 49 strings loadTexts parses; tutorials stays null until loadTutorials
        // creates it.
        texts = new String[49];
        levels = new String[GameEngine.LEVEL_COUNT];
    }

    /**
     * Returns true only when no saved options could be loaded; the defaults are then stored right
     * away so the next start finds them. Texts are loaded in both cases, once language is known.
     */
    public final boolean initOptions() {
        boolean isFirstRun = false;
        if (!loadOptions()) {
            language = 0;
            musicOn = true;
            vibrationOn = true;
            hintShown = false;
            difficulty = 1;
            progress = 0;
            isFirstRun = true;
            saveOptions();
        }
        loadTexts();
        return isFirstRun;
    }

    /**
     * Reloads all three text tables for language; a missing or unreadable file leaves every
     * entry as "".
     */
    public final void loadTexts() {
        String menuData = "";
        readOffset = 0;

        // Set all text strings to null for GC
        for (int i = 0; i < 49; i++) {
            // Dropping the old strings before System.gc lets them be collected before the new file
            // is read.
            texts[i] = null;
        }
        System.gc();

        // Load text data file: /s{language}.txt, terminated by '^'
        int b;
        // A missing file, or one without '^', ends in an exception that is swallowed; whatever was
        // read before it stays in menuData and is parsed as is.
        try {
            final DataInputStream input = new DataInputStream(
                    getClass().getResourceAsStream(
                            new StringBuffer("/s").append(language).append(".txt").toString()
                    ));
            b = input.readUnsignedByte();
            while (b != '^') {
                // (char) b turns each byte into a code from 0 to 255, so a single-byte file yields
                // the codes above 126 that the font remaps to accented glyphs.
                menuData = new StringBuffer(menuData).append((char) b).toString();
                b = input.readUnsignedByte();
            }
            input.close();
            System.gc();
        } catch (final Exception ignore) {
        }

        // Parse each text string from the file
        for (int j = 0; j < 49; j++) {
            texts[j] = readLine(menuData);
        }
        System.gc();

        loadTutorials();
        loadLevels();
    }

    private void loadTutorials() {
        String tutData = "";
        readOffset = 0;

        // The array is created on first use and reused afterwards, always with 8 entries.
        if (tutorials != null) {
            for (int i = 0; i < 8; i++) {
                tutorials[i] = null;
            }
        } else {
            tutorials = new String[8];
        }
        System.gc();
        int b;
        try {
            final DataInputStream input = new DataInputStream(
                    getClass().getResourceAsStream(
                            new StringBuffer("/tut").append(language).append(".txt").toString()
                    ));
            b = input.readUnsignedByte();
            while (b != '^') {
                tutData = new StringBuffer(tutData).append((char) b).toString();
                b = input.readUnsignedByte();
            }
            input.close();
            System.gc();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        for (int j = 0; j < 8; j++) {
            tutorials[j] = readLine(tutData);
        }
        System.gc();
    }

    private void loadLevels() {
        String levData = "";
        readOffset = 0;

        for (int i = 0; i < GameEngine.LEVEL_COUNT; i++) {
            levels[i] = null;
        }
        System.gc();
        int b;
        try {
            final DataInputStream input = new DataInputStream(
                    getClass().getResourceAsStream(
                            new StringBuffer("/lvl").append(language).append(".txt").toString()
                    ));
            b = input.readUnsignedByte();
            while (b != '^') {
                // Underscores in the level files become spaces in the parsed text.
                if (b == '_') {
                    levData = new StringBuffer(levData).append(' ').toString();
                } else {
                    levData = new StringBuffer(levData).append((char) b).toString();
                }
                b = input.readUnsignedByte();
            }
            input.close();
            System.gc();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < GameEngine.LEVEL_COUNT; i++) {
            levels[i] = readLine(levData);
        }
        System.gc();
    }

    // Reads the next line from readOffset, dropping the character before '\n'
    private String readLine(final String text) {
        String line = "";
        try {
            int i = readOffset;
            char c;
            // Example: for "Ab\r\nCd\r\n" at offset 0 this reads A, b and \r, stops at the \n at
            // index 3, sets readOffset to 4 and returns "Ab". With no \n left, charAt throws and
            // "" comes back with readOffset unchanged.
            while ((c = text.charAt(i)) != '\n') {
                line = new StringBuffer(line).append(c).toString();
                i++;
            }
            // readOffset moves past the \n before substring runs, so an empty line, where
            // substring throws, still advances the cursor and gives "".
            readOffset = i + 1;
            return line.substring(0, line.length() - 1);
        } catch (final Exception ignore) {
        }
        return "";
    }

    /**
     * Keeps one record by deleting the newest before adding the new one. Field order must match
     * loadOptions: music, vibration, language, difficulty, hint, progress.
     */
    public final void saveOptions() {
        RecordStore recordStore = null;
        try {
            // true creates the store on the first save.
            recordStore = RecordStore.openRecordStore("OptionsPixudoku", true);
            if (recordStore.getNumRecords() > 0) {
                // getNextRecordID() - 1 is taken as the ID of the record added last.
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            try
            {
                // Each value is one 4-byte int, with booleans as 1 or 0, so the record is 24
                // bytes. For example, music on, vibration off, language 2, difficulty 1, no hint
                // and progress 5 are stored as 1, 0, 2, 1, 0, 5.
                if (musicOn) {
                    dos.writeInt(1);
                } else {
                    dos.writeInt(0);
                }
                if (vibrationOn) {
                    dos.writeInt(1);
                } else {
                    dos.writeInt(0);
                }
                dos.writeInt(language);
                dos.writeInt(difficulty);
                if (hintShown) {
                    dos.writeInt(1);
                } else {
                    dos.writeInt(0);
                }
                dos.writeInt(progress);
                dos.flush();
            }
            catch ( final IOException e){}

            final byte[] data = baos.toByteArray();
            recordStore.addRecord(data, 0, data.length);

            dos.close();
            baos.close();
        } catch (final RecordStoreException e) {
        } catch (final Exception e2) {
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Returns false when the store does not exist yet, which makes initOptions write defaults;
     * other store errors are swallowed and also give false. Otherwise it reads the six ints back
     * in save order.
     */
    private boolean loadOptions() {
        boolean result = false;
        RecordStore recordStore = null;
        try {
            // false means the store is not created here, so a first run raises
            // RecordStoreNotFoundException.
            recordStore = RecordStore.openRecordStore("OptionsPixudoku", false);

            final ByteArrayInputStream bais =
                    new ByteArrayInputStream(recordStore.getRecord(recordStore.getNextRecordID() - 1));

            final DataInputStream dis = new DataInputStream(bais);
            try
            {
                // Any stored value other than 1 reads as false.
                musicOn=dis.readInt()==1;
                vibrationOn=dis.readInt()==1;
                language=dis.readInt();
                difficulty =dis.readInt();
                hintShown =dis.readInt()==1;
                progress =dis.readInt();
            }
            catch ( final IOException e){}

            result = true;

            dis.close();
            bais.close();
        } catch (final RecordStoreNotFoundException e) {
            result = false;
        } catch (final RecordStoreException e2) {
        } catch (final Exception e3) {
        } finally {
            closeStore(recordStore);
        }
        return result;
    }

    /**
     * Closes the options store also when reading or writing it failed; a store that did not open
     * is left alone.
     */
    private static void closeStore(final RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (final RecordStoreException e) {
        }
    }
}
