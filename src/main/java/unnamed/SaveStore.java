/*
 * Persists the game's settings, high-score table and an in-progress game in MIDP record stores,
 * and loads the localized message table. Each save or load method opens the store it needs through
 * openStore, reads or writes one record built with Data streams, then calls closeStores, which
 * closes every open handle and nulls the shared static fields. The saved game is serialized field
 * by field straight from QuadraPop's static state, so loadGame must read the exact sequence
 * saveGame writes. The language choice flows from the constructor into saveLanguage and
 * loadMessages, and getMessage falls back to English when no table is loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import eltanor.QuadraPop;

/**
 * All state is static, so every caller shares the same store handles, score table and messages;
 * constructing an instance only serves to pick the start-up language.
 */
public class SaveStore {
    /**
     * Open store handles; each is null while its store is closed, and closeStores resets every one
     * to null.
     */
    private static RecordStore levelStore = null;
    private static RecordStore soundStore = null;
    private static RecordStore highScoreStore = null;
    private static RecordStore gameStore = null;
    private static RecordStore languageStore = null;
    /**
     * Five-slot high-score table; scores[i] belongs to scoreNames[i], and saveHighScores and
     * loadHighScores move the two arrays together in that pairing.
     */
    public static int[] scores = {0, 0, 0, 0, 0};
    public static String[] scoreNames = {"", "", "", "", ""};
    public static Hashtable cache = new Hashtable();

    /**
     * Filled by loadMessages with up to 52 entries, indexed by the order of non-empty lines in the
     * chosen resource.
     */
    public static String[] messages;
    /**
     * Locale prefixes that the constructor tries in order against the platform locale; this must
     * be assigned before a SaveStore is constructed, since its length is read there.
     */
    public static String[] locales;
    public static int[] languageNameIds;



    /**
     * A previously saved language wins and returns early without loading messages here. Otherwise
     * the first entry of locales that prefixes the platform locale, such as "en" for "en-US", is
     * saved and loaded. With no match or no platform locale nothing is saved, and getMessage later
     * falls back to English.
     */
    public SaveStore() {
        try {
            String s = loadLanguage();
            if (s != null) {
                return;
            }
        }
        catch (RecordStoreException ex1) {
            ex1.printStackTrace();
        }

        String systemlocale = System.getProperty("microedition.locale");
        for (int i = 0; i < locales.length; i++) {
            String locale = locales[i];
            // Because startsWith is used, order matters: if "zh" were listed before "zh-TW", a
            // platform locale of "zh-TW" would match "zh".
            if (systemlocale != null && systemlocale.startsWith(locale)) {
                saveLanguage(locale);
                loadMessages(locale);
                break;
            }
        }

    }

    /**
     * Lazily loads English when no table exists, or when the last load failed before storing its
     * first line, since loadMessages allocates a fresh all-null array before reading. x must lie
     * in 0..51; an index past the lines the resource held returns null.
     */
    public static String getMessage(int x) {
        if (messages == null) {
            loadMessages("en");
        } else if (messages[0] == null) {
            loadMessages("en");
        }

        return messages[x];
    }



    /**
     * Stores the value as a 4-byte big-endian int. The first save adds a record; later saves
     * overwrite the newest record, whose ID is getNextRecordID() - 1 because record IDs are handed
     * out in increasing order. Any failure is swallowed, so callers cannot tell whether the value
     * was kept.
     */
    public static void saveLevel(int level) {
        try {
            openStore("rsLevel");

            // create byte array
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteOutputStream);

            try {
                dos.writeInt(level);
            }
            catch (IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
            byte[] data = byteOutputStream.toByteArray();
            if (levelStore.getNumRecords() == 0) {
                levelStore.addRecord(data, 0, data.length);
            }
            else {
                levelStore.setRecord(levelStore.getNextRecordID() - 1, data, 0, data.length);
            }

            // closeStores closes every open store, not just this one, so no handle stays open
            // between calls.
            closeStores();
        }
        catch (Exception e) {
        }
    }

    /**
     * Stores the tag's raw bytes with no length prefix, which loadLanguage turns back into a
     * String over the whole record. The QuadraPop language fields are set after the try, so they
     * change even when writing the record fails.
     */
    public static void saveLanguage(String lang) {
        try {
            openStore("rsLanguage");

            // create byte array
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteOutputStream);

            try {
                dos.write(lang.getBytes());
            }
            catch (IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
            byte[] data = byteOutputStream.toByteArray();
            if (languageStore.getNumRecords() == 0) {
                languageStore.addRecord(data, 0, data.length);
            }
            else {
                languageStore.setRecord(languageStore.getNextRecordID() - 1, data, 0, data.length);
            }

            closeStores();
        }
        catch (Exception e) {
        }
        QuadraPop.savedLanguage = lang;
        QuadraPop.language = QuadraPop.savedLanguage;

    }

    /**
     * Same one-int record layout and add-or-overwrite rule as saveLevel, kept in the soundMode
     * store.
     */
    public static void saveSoundMode(int level) {
        try {
            openStore("rsSoundMode");

            // create byte array
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteOutputStream);

            try {
                dos.writeInt(level);
            }
            catch (IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
            byte[] data = byteOutputStream.toByteArray();
            if (soundStore.getNumRecords() == 0) {
                soundStore.addRecord(data, 0, data.length);
            }
            else {
                soundStore.setRecord(soundStore.getNextRecordID() - 1, data, 0, data.length);
            }

            closeStores();
        }
        catch (Exception e) {
        }
    }

    /**
     * Removes the newest game record, so hasGame turns false when that was the only one; failures
     * are ignored.
     */
    public static void deleteGame() {
        try {
            openStore("rsGame");
            if (gameStore.getNumRecords() != 0) {
                gameStore.deleteRecord(gameStore.getNextRecordID() - 1);
            }
            closeStores();
        }
        catch (Exception e) {
        }
    }

    /**
     * Opening with create set to true makes an empty store if none exists, so a game that was
     * never saved reads as false rather than as an error; any other error is logged and also read
     * as no game.
     */
    public static boolean hasGame() {
        try {
            openStore("rsGame");
            if (gameStore.getNumRecords() != 0) {
                closeStores();
                return true;
            }
            else {
                closeStores();
                return false;
            }
        }
        catch (Exception e) {
            System.out.println("Error " + e);
            return false;
        }
    }

    /**
     * Same check for the high-score store, where saveHighScores only adds a record when the store
     * is empty.
     */
    public static boolean hasHighScore() {
        try {
            openStore("rsHighScore");
            if (highScoreStore.getNumRecords() != 0) {
                closeStores();
                return true;
            }
            else {
                closeStores();
                return false;
            }
        }
        catch (Exception e) {
            System.out.println("Error " + e);
            return false;
        }
    }

    /**
     * Rebuilds QuadraPop's play state from the newest game record, reading values in exactly the
     * order saveGame writes them; a change to the field order in one method must be made in the
     * other, or records saved under the old layout will be misread. A truncated record raises an
     * IOException midway and leaves the state partly restored, while errors from the store itself,
     * such as an absent record, reach the outer catch.
     */
    public static void loadGame() {
        try {
            openStore("rsGame");

            ByteArrayInputStream bis = new ByteArrayInputStream(gameStore.getRecord(gameStore.getNextRecordID() - 1));
            DataInputStream dis = new DataInputStream(bis);
            try {
                QuadraPop.speedLevel = dis.readInt();
                QuadraPop.score = dis.readInt();
                QuadraPop.comboCount = dis.readInt();
                QuadraPop.comboTimer = dis.readInt();
                QuadraPop.lastCombo = dis.readInt();
                QuadraPop.comboLevel = dis.readInt();

                // grid of 6 columns by 11 rows, read bottom row first
                for (int i = 0; i < 6; i++) {
                    for (int j = 10; j >= 0; j--) {
                        if (dis.readBoolean()) {
                            // Cell index is column * 11 + row, so column 2, row 10 is 2 * 11 + 10
                            // = 32. A presence flag precedes each cell, and only flagged cells
                            // carry a body, which for grid cells starts with the placed flag that
                            // the other pieces lack.
                            QuadraPop.grid [i * 11 + j] = new Actor(1, 0);
                            QuadraPop.grid [i * 11 + j].placed = dis.readBoolean();
                            QuadraPop.grid [i * 11 + j].setState(dis.readInt());
                            // The value written from getSide is restored through setSide.
                            QuadraPop.grid [i * 11 + j].setSide(dis.readInt());
                            QuadraPop.grid [i * 11 + j].running = dis.readBoolean();
                            QuadraPop.grid [i * 11 + j].setConnections(dis.readInt());
                            QuadraPop.grid [i * 11 + j].setPosX(dis.readInt());
                            QuadraPop.grid [i * 11 + j].setPosY(dis.readInt());
                            QuadraPop.grid [i * 11 + j].canWander = dis.readBoolean();
                            QuadraPop.grid [i * 11 + j].frameCounter = dis.readInt();
                            QuadraPop.grid [i * 11 + j].animFrame = dis.readInt();
                            QuadraPop.grid [i * 11 + j].mode = dis.readInt();
                        } else {
                            // An absent cell clears any actor still in the grid from the running
                            // game.
                            QuadraPop.grid [i * 11 + j] = null;
                        }
                    }
                }

                // Both next pieces and both current pieces get fresh Actor objects, while
                // singlePiece below is updated in place and so must already exist.
                for (int i = 0; i < 2; i++) {
                    QuadraPop.nextPieces[i] = new Actor(1, 0);
                    QuadraPop.nextPieces[i].setState (dis.readInt());
                    QuadraPop.nextPieces[i].setSide (dis.readInt());
                    QuadraPop.nextPieces[i].running = dis.readBoolean();
                    QuadraPop.nextPieces[i].setConnections (dis.readInt());
                    QuadraPop.nextPieces[i].setPosX (dis.readInt());
                    QuadraPop.nextPieces[i].setPosY (dis.readInt());
                    QuadraPop.nextPieces[i].canWander = dis.readBoolean();
                    QuadraPop.nextPieces[i].frameCounter = dis.readInt();
                    QuadraPop.nextPieces[i].animFrame = dis.readInt();
                    QuadraPop.nextPieces[i].mode = dis.readInt();
                }

                QuadraPop.pairMode = dis.readBoolean();
                QuadraPop.singlePiece.setState (dis.readInt());
                QuadraPop.singlePiece.setSide (dis.readInt());
                QuadraPop.singlePiece.running = dis.readBoolean();
                QuadraPop.singlePiece.setConnections (dis.readInt());
                QuadraPop.singlePiece.setPosX (dis.readInt());
                QuadraPop.singlePiece.setPosY (dis.readInt());
                QuadraPop.singlePiece.canWander = dis.readBoolean();
                QuadraPop.singlePiece.frameCounter = dis.readInt();
                QuadraPop.singlePiece.animFrame = dis.readInt();
                QuadraPop.singlePiece.mode = dis.readInt();

                QuadraPop.currentPiece1 = new Actor(1, 0);
                QuadraPop.currentPiece1.setState (dis.readInt());
                QuadraPop.currentPiece1.setSide (dis.readInt());
                QuadraPop.currentPiece1.running = dis.readBoolean();
                QuadraPop.currentPiece1.setConnections (dis.readInt());
                QuadraPop.currentPiece1.setPosX (dis.readInt());
                QuadraPop.currentPiece1.setPosY (dis.readInt());
                QuadraPop.currentPiece1.canWander = dis.readBoolean();
                QuadraPop.currentPiece1.frameCounter = dis.readInt();
                QuadraPop.currentPiece1.animFrame = dis.readInt();
                QuadraPop.currentPiece1.mode = dis.readInt();

                QuadraPop.currentPiece2 = new Actor(1, 0);
                QuadraPop.currentPiece2.setState (dis.readInt());
                QuadraPop.currentPiece2.setSide (dis.readInt());
                QuadraPop.currentPiece2.running = dis.readBoolean();
                QuadraPop.currentPiece2.setConnections (dis.readInt());
                QuadraPop.currentPiece2.setPosX (dis.readInt());
                QuadraPop.currentPiece2.setPosY (dis.readInt());
                QuadraPop.currentPiece2.canWander = dis.readBoolean();
                QuadraPop.currentPiece2.frameCounter = dis.readInt();
                QuadraPop.currentPiece2.animFrame = dis.readInt();
                QuadraPop.currentPiece2.mode = dis.readInt();

                QuadraPop.orientation = dis.readInt();
                QuadraPop.dropSpeed = dis.readInt();
                // clearingCount is read first because it fixes how many entries follow;
                // clearingPieces must be long enough to hold that many.
                QuadraPop.clearingCount = dis.readInt();

                for (int i = 0; i < QuadraPop.clearingCount; i++) {
                    if (dis.readBoolean()) {
                        QuadraPop.clearingPieces[i] = new Actor(1, 0);
                        QuadraPop.clearingPieces[i].setState (dis.readInt());
                        QuadraPop.clearingPieces[i].setSide (dis.readInt());
                        QuadraPop.clearingPieces[i].running = dis.readBoolean();
                        QuadraPop.clearingPieces[i].setConnections (dis.readInt());
                        QuadraPop.clearingPieces[i].setPosX (dis.readInt());
                        QuadraPop.clearingPieces[i].setPosY (dis.readInt());
                        QuadraPop.clearingPieces[i].canWander = dis.readBoolean();
                        QuadraPop.clearingPieces[i].frameCounter = dis.readInt();
                        QuadraPop.clearingPieces[i].animFrame = dis.readInt();
                        QuadraPop.clearingPieces[i].mode = dis.readInt();
                    } else {
                        QuadraPop.clearingPieces[i] = null;
                    }
                }

                // The path is 30 coordinate pairs, 60 ints in all, with pair i in slots 2i and
                // 2i+1.
                for (int i = 0; i < 30; i++) {
                    QuadraPop.path[i * 2 + 0] = dis.readInt();
                    QuadraPop.path[i * 2 + 1] = dis.readInt();
                }

            }
            catch (IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
            closeStores();
        }
        catch (Exception e) {
            System.out.println("load GameError " + e);
            e.printStackTrace();
        }
    }

    /**
     * When freshStart is set, the saved game is dropped instead of written, so hasGame finds
     * nothing. Otherwise the whole state goes into one record. With an empty board and no clearing
     * pieces that record is 513 bytes: 24 for the six header ints, 66 one-byte empty-cell flags,
     * five 34-byte pieces (170), 1 for pairMode, 12 for the next three ints and 240 for the path.
     */
    public static void saveGame() {
        try {
            if (!QuadraPop.freshStart) {

                openStore("rsGame");

                // create byte array
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(byteOutputStream);

                try {
                    dos.writeInt(QuadraPop.speedLevel);
                    dos.writeInt(QuadraPop.score);
                    dos.writeInt(QuadraPop.comboCount);
                    dos.writeInt(QuadraPop.comboTimer);
                    dos.writeInt(QuadraPop.lastCombo);
                    dos.writeInt(QuadraPop.comboLevel);
                    // start saving
                    for (int i = 0; i < 6; i++) {
                        for (int j = 10; j >= 0; j--) {
                            if (QuadraPop.grid[i * 11 + j] != null) {
                                // An occupied cell costs 36 bytes: this flag, three more booleans
                                // and eight ints.
                                dos.writeBoolean(true);
                                dos.writeBoolean(QuadraPop.grid [i * 11 + j].placed);
                                dos.writeInt(QuadraPop.grid [i * 11 + j].getState ());
                                dos.writeInt(QuadraPop.grid [i * 11 + j].getSide ());
                                dos.writeBoolean(QuadraPop.grid [i * 11 + j].running);
                                dos.writeInt(QuadraPop.grid [i * 11 + j].getConnections ());
                                dos.writeInt(QuadraPop.grid [i * 11 + j].getPosX ());
                                dos.writeInt(QuadraPop.grid [i * 11 + j].getPosY ());
                                dos.writeBoolean(QuadraPop.grid [i * 11 + j].canWander);
                                dos.writeInt(QuadraPop.grid [i * 11 + j].frameCounter);
                                dos.writeInt(QuadraPop.grid [i * 11 + j].animFrame);
                                dos.writeInt(QuadraPop.grid [i * 11 + j].mode);
                            } else {
                                dos.writeBoolean(false);
                            }
                        }
                    }

                    // Every piece outside the grid is written with the same ten-value, 34-byte
                    // body and no presence flag, so nextPieces, singlePiece and both current
                    // pieces must be non-null here.
                    for (int i = 0; i < 2; i++) {
                        dos.writeInt(QuadraPop.nextPieces[i].getState ());
                        dos.writeInt(QuadraPop.nextPieces[i].getSide ());
                        dos.writeBoolean(QuadraPop.nextPieces[i].running);
                        dos.writeInt(QuadraPop.nextPieces[i].getConnections ());
                        dos.writeInt(QuadraPop.nextPieces[i].getPosX ());
                        dos.writeInt(QuadraPop.nextPieces[i].getPosY ());
                        dos.writeBoolean(QuadraPop.nextPieces[i].canWander);
                        dos.writeInt(QuadraPop.nextPieces[i].frameCounter);
                        dos.writeInt(QuadraPop.nextPieces[i].animFrame);
                        dos.writeInt(QuadraPop.nextPieces[i].mode);
                    }

                    dos.writeBoolean(QuadraPop.pairMode);
                    dos.writeInt(QuadraPop.singlePiece.getState ());
                    dos.writeInt(QuadraPop.singlePiece.getSide ());
                    dos.writeBoolean(QuadraPop.singlePiece.running);
                    dos.writeInt(QuadraPop.singlePiece.getConnections ());
                    dos.writeInt(QuadraPop.singlePiece.getPosX ());
                    dos.writeInt(QuadraPop.singlePiece.getPosY ());
                    dos.writeBoolean(QuadraPop.singlePiece.canWander);
                    dos.writeInt(QuadraPop.singlePiece.frameCounter);
                    dos.writeInt(QuadraPop.singlePiece.animFrame);
                    dos.writeInt(QuadraPop.singlePiece.mode);

                    dos.writeInt(QuadraPop.currentPiece1.getState ());
                    dos.writeInt(QuadraPop.currentPiece1.getSide ());
                    dos.writeBoolean(QuadraPop.currentPiece1.running);
                    dos.writeInt(QuadraPop.currentPiece1.getConnections ());
                    dos.writeInt(QuadraPop.currentPiece1.getPosX ());
                    dos.writeInt(QuadraPop.currentPiece1.getPosY ());
                    dos.writeBoolean(QuadraPop.currentPiece1.canWander);
                    dos.writeInt(QuadraPop.currentPiece1.frameCounter);
                    dos.writeInt(QuadraPop.currentPiece1.animFrame);
                    dos.writeInt(QuadraPop.currentPiece1.mode);

                    dos.writeInt(QuadraPop.currentPiece2.getState ());
                    dos.writeInt(QuadraPop.currentPiece2.getSide ());
                    dos.writeBoolean(QuadraPop.currentPiece2.running);
                    dos.writeInt(QuadraPop.currentPiece2.getConnections ());
                    dos.writeInt(QuadraPop.currentPiece2.getPosX ());
                    dos.writeInt(QuadraPop.currentPiece2.getPosY ());
                    dos.writeBoolean(QuadraPop.currentPiece2.canWander);
                    dos.writeInt(QuadraPop.currentPiece2.frameCounter);
                    dos.writeInt(QuadraPop.currentPiece2.animFrame);
                    dos.writeInt(QuadraPop.currentPiece2.mode);

                    dos.writeInt(QuadraPop.orientation);
                    dos.writeInt(QuadraPop.dropSpeed);
                    dos.writeInt(QuadraPop.clearingCount);

                    // Only the first clearingCount slots are written, each with its own presence
                    // flag, matching the loop loadGame drives from the same count.
                    for (int i = 0; i < QuadraPop.clearingCount; i++) {
                        if (QuadraPop.clearingPieces[i] != null) {
                            dos.writeBoolean(true);

                            dos.writeInt(QuadraPop.clearingPieces[i].getState ());
                            dos.writeInt(QuadraPop.clearingPieces[i].getSide ());
                            dos.writeBoolean(QuadraPop.clearingPieces[i].running);
                            dos.writeInt(QuadraPop.clearingPieces[i].getConnections ());
                            dos.writeInt(QuadraPop.clearingPieces[i].getPosX ());
                            dos.writeInt(QuadraPop.clearingPieces[i].getPosY ());
                            dos.writeBoolean(QuadraPop.clearingPieces[i].canWander);
                            dos.writeInt(QuadraPop.clearingPieces[i].frameCounter);
                            dos.writeInt(QuadraPop.clearingPieces[i].animFrame);
                            dos.writeInt(QuadraPop.clearingPieces[i].mode);
                        } else {
                            dos.writeBoolean(false);
                        }
                    }

                    for (int i = 0; i < 30; i++) {
                        dos.writeInt(QuadraPop.path[i * 2 + 0]);
                        dos.writeInt(QuadraPop.path[i * 2 + 1]);
                    }

                }
                catch (IOException ex) {
                    System.out.println(ex);
                    ex.printStackTrace();
                }

                // A record is added only to an empty store and otherwise the newest one is
                // overwritten, so saving never grows the store past one record.
                byte[] data = byteOutputStream.toByteArray();
                if (gameStore.getNumRecords() == 0) {
                    gameStore.addRecord(data, 0, data.length);
                }
                else {
                    gameStore.setRecord(gameStore.getNextRecordID() - 1, data, 0, data.length);
                }

                closeStores();
            } else { //DROP THE SAVED GAME
                openStore("rsGame");
                if (gameStore.getNumRecords() != 0) {
                    gameStore.deleteRecord(gameStore.getNextRecordID() - 1);
                }
                closeStores();
            }
        }
        catch (Exception e) {
            System.out.println("Save Game error " + e);
            e.printStackTrace();

        }
    }

    /**
     * Clears all five slots to empty names and zero scores, then writes the cleared table; that
     * record is 30 bytes, since each slot is a 4-byte int plus the 2-byte length of an empty UTF
     * string.
     */
    public static void resetHighScores() {
        scoreNames[0] = "";
        scores[0] = 0;

        scoreNames[1] = "";
        scores[1] = 0;

        scoreNames[2] = "";
        scores[2] = 0;

        scoreNames[3] = "";
        scores[3] = 0;

        scoreNames[4] = "";
        scores[4] = 0;

        saveHighScores();

    }

    /**
     * Writes the five slots as int and modified-UTF name pairs, the order loadHighScores reads.
     * The table lives in record 1: it is added to an empty store, whose first ID is 1, and
     * overwritten in place afterwards. A null name makes writeUTF throw NullPointerException,
     * which neither catch handles, so every scoreNames entry must be non-null.
     */
    public static void saveHighScores() {
        try {
            // create byte array
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteOutputStream);

            try {
                // openStore throws RecordStoreException, which bypasses the inner IOException
                // catch and lands in the outer one before anything is stored.
                openStore("rsHighScore");

                for (int x = 0; x < 5; x++) {
                    dos.writeInt(scores[x]);
                    dos.writeUTF(scoreNames[x]);
                }

            }
            catch (IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
            byte[] data = byteOutputStream.toByteArray();
            if (highScoreStore.getNumRecords() == 0) {
                highScoreStore.addRecord(data, 0, data.length);
            }
            else {
                highScoreStore.setRecord(1, data, 0, data.length);
            }

            closeStores();
        }
        catch (RecordStoreException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();
        }
    }

    /**
     * Maps a key to its store name and opens that store, creating it if absent. The high-score,
     * sound and level stores reuse a handle that is still open; the language and game stores are
     * reopened on every call. Any key other than the four named ones, such as "rsLevel", selects
     * the level store named "set".
     */
    private static void openStore(String storeName) throws RecordStoreException {
        if (storeName.equals("rsHighScore")) {
            if (highScoreStore == null) {
                highScoreStore = RecordStore.openRecordStore("highscore", true);
            }
        }
        else if (storeName.equals("rsLanguage")) {
            languageStore = RecordStore.openRecordStore("language", true);
        }
        else if (storeName.equals("rsGame")) {
            gameStore = RecordStore.openRecordStore("game", true);
        }
        else if (storeName.equals("rsSoundMode")) {
            if (soundStore == null) {
                soundStore = RecordStore.openRecordStore("soundMode", true);
            }
        }
        else {
            if (levelStore == null) {
                levelStore = RecordStore.openRecordStore("set", true);
            }
        }
    }

    /**
     * Closes each open handle and nulls its field so the next openStore opens it afresh. A
     * RecordStoreException from one close propagates at once, before the later fields are checked.
     */
    private static void closeStores() throws RecordStoreException {
        if (levelStore != null) {
            levelStore.closeRecordStore();
            levelStore = null;
        }
        if (highScoreStore != null) {
            highScoreStore.closeRecordStore();
            highScoreStore = null;
        }
        if (gameStore != null) {
            gameStore.closeRecordStore();
            gameStore = null;
        }
        if (languageStore != null) {
            languageStore.closeRecordStore();
            languageStore = null;
        }
        if (soundStore != null) {
            soundStore.closeRecordStore();
            soundStore = null;
        }
    }

    /**
     * Reads the five pairs from record 1, the record saveHighScores maintains. A short record ends
     * in EOFException after filling some slots and leaves the rest as they were; an absent record
     * or other store error is logged by the outer catch and the arrays stay unchanged.
     */
    public static void loadHighScores() {
        try {
            openStore("rsHighScore");

            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(highScoreStore.getRecord(1));
                DataInputStream dis = new DataInputStream(bis);

                for (int x = 0; x < 5; x++) {
                    scores[x] = dis.readInt();
                    scoreNames[x] = dis.readUTF();
                }
            }
            catch (EOFException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
            closeStores();
        }
        catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the stored value cannot be read, and gives an empty store a default record of
     * 1 first.
     */
    public static int loadLevel() throws RecordStoreException {
        int level = 1;
        // Errors opening the store here propagate to the caller, unlike the read errors caught
        // below.
        openStore("rsLevel");

        if (levelStore.getNumRecords() == 0) {
            saveLevel(1);
            // saveLevel ends with closeStores, which nulls levelStore, so the store must be opened
            // again before it is read.
            openStore("rsLevel");
        }

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(levelStore.getRecord(levelStore.getNextRecordID() - 1));
            DataInputStream dis = new DataInputStream(bis);
            try {
                level = dis.readInt();
            }
            catch (EOFException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }

        }
        catch (RecordStoreException ex1) {
            System.out.println(ex1);
            ex1.printStackTrace();
        }
        catch (IOException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();
        }

        closeStores();

        return level;
    }

    /**
     * Returns null when no language was ever saved, which tells the constructor to pick one from
     * the platform locale. The bytes are decoded with the platform default charset, the same one
     * getBytes used in saveLanguage.
     */
    public static String loadLanguage() throws RecordStoreException {
        String lang = null;
        openStore("rsLanguage");

        if (languageStore.getNumRecords() != 0) {
            try {
                lang = new String(languageStore.getRecord(languageStore.getNextRecordID() - 1));
            }
            catch (RecordStoreException ex1) {
                System.out.println(ex1);
                ex1.printStackTrace();
            }
            closeStores();
        }
        return lang;
    }

    /**
     * Mirrors loadLevel on the soundMode store, defaulting to 1 both for a new store and when the
     * value cannot be read.
     */
    public static int loadSoundMode() throws RecordStoreException {
        int mode = 1;
        openStore("rsSoundMode");

        if (soundStore.getNumRecords() == 0) {
            saveSoundMode(1);
            // saveSoundMode closed all stores and nulled soundStore, so it is reopened before
            // reading.
            openStore("rsSoundMode");
        }

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(soundStore.getRecord(soundStore.getNextRecordID() - 1));
            DataInputStream dis = new DataInputStream(bis);
            try {
                mode = dis.readInt();
            }
            catch (EOFException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }

        }
        catch (RecordStoreException ex1) {
            System.out.println(ex1);
            ex1.printStackTrace();
        }
        catch (IOException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();
        }

        closeStores();

        return mode;
    }

    /**
     * Loads the message table for a language tag from the classpath resource /<tag>.properties,
     * then sets QuadraPop's wrap flag and language and reloads its scroll text. Lines are taken
     * whole, with no key=value parsing, so line order in the resource fixes each message index.
     */
    public static void loadMessages(String lang) {
        // A fresh array is allocated before reading, so a failed load leaves every entry null,
        // which getMessage treats as no table.
        messages = new String[52];
        // one message per non-empty line of the resource
        InputStreamReader r = null;

        StringBuffer sb = new StringBuffer(1024);

        try {
            r = new InputStreamReader(
                sb.getClass().getResourceAsStream(
                    "/" + lang + ".properties"), "UTF-8");
            char[] chars = new char[1024];
            int len;
            // The whole resource is read in 1024-char chunks, decoded as UTF-8, before any line is
            // split.
            while ((len = r.read(chars, 0, chars.length)) != -1) {
                sb.append(chars, 0, len);
            }
            r.close();

            String text = new String(sb);

            StringBuffer line = new StringBuffer();

            int count = 0;
            for (int x = 0; x < text.length(); x++) {

                char c = text.charAt(x);
                // Treating CR and LF alike and skipping empty lines keeps a CRLF pair from
                // creating a blank message. Text after the final line break is never stored, so
                // the resource must end with a line break.
                if (c=='\r' || c=='\n') {
                    if(line.length()!=0){
                        // A 53rd non-empty line overflows the 52-entry array; the catch below then
                        // skips the wrap-flag, scroll-text and language updates.
                        messages[count] = new String(line);
                        count++;
                        line = new StringBuffer();
                    }
                }else{
                    line.append(c);
                }
            }
            // Only tags with a "zh-" prefix enable wrapping: "zh-TW" does, while a bare "zh" does
            // not.
            if(lang.startsWith("zh-")){
                QuadraPop.wordWrap=true;
            }else{
                QuadraPop.wordWrap=false;
            }
            QuadraPop.loadScrollText();
            QuadraPop.language=lang;
        }
        catch (Exception e) {
            // Errors are only printed, so QuadraPop.language keeps its previous value.
            System.out.println("Error In Reading Language Resource : " + e.toString());
        }

    }
}
