/*
 * Drives the game, started in MicroEmulator through Phone, through one job per test: startup, a
 * background that does not fit, the first language choice, the menus, falling pairs, suspend and
 * resume, save and restore across a restart, game over and name entry, the score table, options,
 * help, music, touch, hide and show, and the JAD theme. Most tests call hold so that their own
 * frames and key presses step the game. They then read and set the MIDlet's static fields, and the
 * view's and store's fields, by name. Each test starts on wiped record stores, and OnThePhone
 * stops the MIDlet's threads afterwards.
 */
package eltanor;

import static eltanor.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/** One test for each job of shared/jobs.md, run in MicroEmulator as a player runs the game. */
public class JobsTest extends OnThePhone {
    @Test
    public void startLoadsEverythingBehindTheSplashAndAKeySkipsIt() throws Exception {
        // start waits for state 9 before hold. FIRE then leads to state 1 within two frames, and
        // by then every image and the first six sounds must be loaded.
        phone = Phone.start("OCEAN", "en-US", 9).hold().press(FIRE).frames(2);
        assertEquals(1, phone.state());
        Object[] images = (Object[]) phone.get("images");
        for (int i = 0; i < images.length; i++) {
            assertNotNull("image " + i, images[i]);
        }
        // Only the first six entries of sounds are checked, while every entry of images is.
        Object[] sounds = (Object[]) phone.get(phone.view, "sounds");
        for (int i = 0; i < 6; i++) {
            assertNotNull("sound " + i, sounds[i]);
        }
        // On the default device the game must count as a medium screen. en-US gives language "en",
        // and a first start has level 1 and sound mode 1.
        assertEquals(true, phone.get("mediumScreen"));
        assertEquals("en", phone.get("language"));
        assertEquals(1, phone.get("startLevel"));
        assertEquals(1, phone.get("soundMode"));
        assertEquals(phone.text(25), phone.get("currentItem"));
    }

    @Test
    public void aBackgroundThatDoesNotFitShowsTheErrorAndAnyKeyQuits() throws Exception {
        // A resizable 240 by 300 device replaces the default one, and the game is held once state
        // 13 shows.
        phone = Phone.start("OCEAN", "en-US", 13, "--resizableDevice", "240", "300").hold().frames(1);
        Vector<?> lines = (Vector<?>) phone.get("messageLines");
        // The first wrapped line, trimmed, must begin text 51, so the check holds however the
        // message is broken into lines.
        assertTrue(phone.text(51).startsWith(((String) lines.elementAt(0)).trim()));
        // RIGHT is a key that quits here, and quitBy waits until the MIDlet is gone.
        phone.quitBy(RIGHT);
    }

    @Test
    public void aFirstStartInAnUnlistedLanguageAsksForOne() throws Exception {
        // A de-DE locale with empty record stores stops in state 11, with English texts, such as
        // text 25 reading "New game", and language "en".
        phone = Phone.start("OCEAN", "de-DE", 11).hold().frames(1);
        assertEquals("New game", phone.text(25));
        assertEquals("en", phone.get("language"));
        // BACK leaves the picker in state 11.
        phone.press(BACK);
        assertEquals(11, phone.state());
        // The language changes with each key as it is highlighted: UP from en reaches zh-CN, and
        // two DOWNs from there reach fr.
        phone.press(UP);
        assertEquals("zh-CN", phone.get("language"));
        phone.press(DOWN, DOWN);
        assertEquals("fr", phone.get("language"));
        // SELECT confirms and reaches state 9. Six frames later the menu is in state 1 in French,
        // and the store returns fr.
        phone.press(SELECT);
        assertEquals(9, phone.state());
        phone.frames(6);
        assertEquals(1, phone.state());
        assertEquals("Nouvelle partie", phone.get("currentItem"));
        assertEquals("fr", phone.call(phone.store, "loadLanguage"));
    }

    @Test
    public void theMainMenuMovesOpensAndQuits() throws Exception {
        // With no saved game the first entry is null, so the cursor wraps over the remaining four
        // entries.
        phone = Phone.start().hold().frames(1);
        String[] items = (String[]) phone.get("menuItems");
        assertNull(items[0]);
        // Three DOWNs from text 25 reach text 12, a fourth wraps back to text 25, and UP wraps the
        // other way.
        phone.press(DOWN, DOWN, DOWN);
        assertEquals(phone.text(12), phone.get("currentItem"));
        phone.press(DOWN);
        assertEquals(phone.text(25), phone.get("currentItem"));
        phone.press(UP);
        assertEquals(phone.text(12), phone.get("currentItem"));
        // UP then FIRE opens state 4. BACK, DOWN and SELECT then open state 2, and BACK twice
        // leaves the menu and quits.
        phone.press(UP, FIRE);
        assertEquals(4, phone.state());
        phone.press(BACK).frames(1).press(DOWN, SELECT);
        assertEquals(2, phone.state());
        phone.press(BACK).frames(1).quitBy(BACK);
    }

    @Test
    public void aPairFallsMovesRotatesDropsAndLands() throws Exception {
        // newGame fixes the random sequence, so the pair's colours and start column are the same
        // on every run.
        newGame(1);
        assertEquals(true, phone.get("gameActive"));
        Object first = phone.get("currentPiece1"), second = phone.get("currentPiece2");
        int x = (Integer) call(first, "getPosX"), y = (Integer) call(first, "getPosY");
        // Three frames are enough for the first piece's y to grow.
        phone.frames(3);
        assertTrue((Integer) call(first, "getPosY") > y);
        // A column is 20 pixels wide, so LEFT and then two RIGHTs leave the pair one column right
        // of its start.
        phone.press(LEFT);
        assertEquals(x - 20, call(first, "getPosX"));
        phone.press(RIGHT, RIGHT);
        assertEquals(x + 20, call(first, "getPosX"));
        // After UP the pair stands in orientation 1, with both pieces in the same column.
        phone.press(UP);
        assertEquals(1, phone.get("orientation"));
        assertEquals(call(first, "getPosX"), call(second, "getPosX"));
        // DOWN sets the drop speed to speeds[0].
        phone.press(DOWN);
        assertEquals(((int[]) phone.get("speeds"))[0], phone.get("dropSpeed"));
        // The grid is indexed col * 11 + row, so 3 * 11 + 10 and 3 * 11 + 9 are the two lowest
        // cells of column 3, where the upright pair lands. A new pair object is falling
        // afterwards.
        phone.settle();
        assertNotNull(((Object[]) phone.get("grid"))[3 * 11 + 10]);
        assertNotNull(((Object[]) phone.get("grid"))[3 * 11 + 9]);
        assertNotSame(first, phone.get("currentPiece1"));
    }

    @Test
    public void endSuspendsTheGameAndContinueResumesTheSameBoard() throws Exception {
        // Five frames let the pair fall a little before END suspends the game.
        newGame(1).frames(5);
        Object first = phone.get("currentPiece1");
        int y = (Integer) call(first, "getPosY");
        phone.press(END);
        assertEquals(false, phone.get("gameActive"));
        assertEquals(1, phone.state());
        // After one frame the menu's first entry is text 35 and is highlighted. SELECT resumes
        // with the same piece object, its y no smaller than before.
        phone.frames(1);
        assertEquals(phone.text(35), ((String[]) phone.get("menuItems"))[0]);
        assertEquals(phone.text(35), phone.get("currentItem"));
        phone.press(SELECT);
        assertEquals(true, phone.get("gameActive"));
        assertSame(first, phone.get("currentPiece1"));
        assertTrue((Integer) call(first, "getPosY") >= y);

        // A red pair is moved two columns left and dropped. The test then waits up to 500 frames
        // until clearingCount is nonzero, and it must be 2.
        phone.board("G.....", "RRR...").pair(0, 0).press(LEFT, LEFT, DOWN);
        for (int i = 0; i < 500 && (Integer) phone.get("clearingCount") == 0; i++) {
            phone.frames(1);
        }
        assertEquals(2, phone.get("clearingCount"));
        // From the menu, DOWN moves past text 35 to the next entry, SELECT starts a new game, and
        // the last DOWN drops its pair. Once that pair settles, only its two pieces are on the
        // board.
        phone.press(END).frames(1).press(DOWN, SELECT, DOWN).settle();
        assertEquals("a new game drops no piece of the suspended one", 2,
                String.join("", phone.board()).replace(".", "").length());
    }

    @Test
    public void quittingSavesTheGameAndTheNextStartRestoresIt() throws Exception {
        // A small board is laid and settled, and a few frames run, so the save holds placed pieces
        // and a falling pair. Score, speed level and combo level are then set to values that no
        // start would give.
        newGame(1).board("B.....", "RX..G.").settle().frames(4);
        phone.set("score", 1234).set("speedLevel", 3).set("comboLevel", 2);
        // The snapshot is taken before END and quitting. The next start must rebuild every field
        // so that the two texts are equal.
        String saved = snapshot(phone);
        phone.press(END).frames(1).quitBy(BACK);
        phone = Phone.start().hold().frames(1);
        // A restored save shows text 35 as the first and highlighted entry, and SELECT resumes the
        // game.
        assertEquals(phone.text(35), ((String[]) phone.get("menuItems"))[0]);
        assertEquals(phone.text(35), phone.get("currentItem"));
        assertEquals(saved, snapshot(phone));
        phone.press(SELECT).frames(1);
        assertEquals(true, phone.get("gameActive"));
    }

    /** every field that a saved game holds, as text. */
    private static String snapshot(Phone phone) throws Exception {
        // Each field is written on its own line with its name, so a failed comparison shows which
        // field differs.
        StringBuilder b = new StringBuilder();
        for (String name : new String[] {"speedLevel", "score", "comboCount", "comboTimer", "lastCombo", "comboLevel",
                "pairMode", "orientation", "dropSpeed", "clearingCount"}) {
            b.append(name).append('=').append(phone.get(name)).append('\n');
        }
        // Each cell is listed with its index, and only grid entries add their placed flag.
        // nextPieces, singlePiece and the two falling pieces follow, then the path array.
        Object[] grid = (Object[]) phone.get("grid");
        for (int i = 0; i < grid.length; i++) {
            b.append(i).append(':').append(actor(grid[i], true)).append('\n');
        }
        Object[] next = (Object[]) phone.get("nextPieces");
        b.append(actor(next[0], false)).append(actor(next[1], false)).append(actor(phone.get("singlePiece"), false))
                .append(actor(phone.get("currentPiece1"), false)).append(actor(phone.get("currentPiece2"), false));
        for (int p : (int[]) phone.get("path")) {
            b.append(p).append(',');
        }
        return b.toString();
    }

    private static String actor(Object a, boolean placed) throws Exception {
        // A null entry prints as a dash. Otherwise five getters and five fields are joined with
        // spaces, and the entry ends in a semicolon.
        if (a == null) {
            return "-";
        }
        StringBuilder b = new StringBuilder();
        for (String getter : new String[] {"getState", "getSide", "getConnections", "getPosX", "getPosY"}) {
            b.append(call(a, getter)).append(' ');
        }
        for (String field : new String[] {"running", "canWander", "frameCounter", "animFrame", "mode"}) {
            b.append(Phone.field(a, field).get(a)).append(' ');
        }
        return b.append(placed ? Phone.field(a, "placed").get(a) : "").append(';').toString();
    }

    @Test
    public void gameOverAsksForANameOnlyForAHighScore() throws Exception {
        // A red is placed at the bottom of column 2, and another is put straight into row 0, the
        // top cell of that column, so the next drop ends the game.
        newGame(1).board("..R...");
        ((Object[]) phone.get("grid"))[2 * 11] = phone.piece(0, 2, 0);
        phone.press(DOWN).settle();
        // With score 0 the game ends in state 7, which asks for no name, and SELECT returns to
        // state 1.
        assertEquals(7, phone.state());
        phone.frames(1).press(SELECT);
        assertEquals(1, phone.state());

        // The second game is blocked in row 0 of column 3, and its score is set to 300. That game
        // ends in state 8, the name entry.
        phone.frames(1).press(SELECT).frames(1);
        ((Object[]) phone.get("grid"))[3 * 11] = phone.piece(0, 3, 0);
        phone.set("score", 300);
        phone.press(DOWN).settle();
        assertEquals(8, phone.state());
        // The keys type B, K and a space, and two CLEARs remove the space and the K.
        phone.frames(1).press(RIGHT, SELECT, DOWN, SELECT, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals("BK_", phone.get("playerName").toString().replace(' ', '_'));
        phone.press(CLEAR, CLEAR);
        assertEquals("B", phone.get("playerName"));
        // Five more SELECTs leave the name at five characters, B and four spaces.
        phone.press(SELECT, SELECT, SELECT, SELECT, SELECT);
        assertEquals("B    ", phone.get("playerName"));
        // BACK stores the name and 300 as the first row of the table, then shows state 2 with row
        // 1 highlighted.
        phone.press(BACK);
        assertEquals(2, phone.state());
        assertEquals("B    ", ((String[]) phone.get(phone.store, "scoreNames"))[0]);
        assertEquals(300, ((int[]) phone.get(phone.store, "scores"))[0]);
        assertEquals(1, phone.get("highlightRow"));
    }

    @Test
    public void theHighScoreTableCanBeReset() throws Exception {
        // A score of 500 for ANN is written straight into the store and saved before the menu
        // opens the table.
        phone = Phone.start().hold();
        ((int[]) phone.get(phone.store, "scores"))[0] = 500;
        ((String[]) phone.get(phone.store, "scoreNames"))[0] = "ANN";
        phone.call(phone.store, "saveHighScores");
        phone.frames(1).press(DOWN, SELECT).frames(1);
        assertEquals(2, phone.state());
        // SELECT opens state 3, and BACK from there keeps the saved 500.
        phone.press(SELECT);
        assertEquals(3, phone.state());
        phone.frames(1).press(BACK);
        assertEquals(2, phone.state());
        phone.call(phone.store, "loadHighScores");
        assertEquals(500, ((int[]) phone.get(phone.store, "scores"))[0]);
        // SELECT opens state 3 again, and a second SELECT confirms, returning to state 2.
        phone.press(SELECT).frames(1).press(SELECT);
        assertEquals(2, phone.state());
        ((int[]) phone.get(phone.store, "scores"))[0] = 1;
        phone.call(phone.store, "loadHighScores");
        assertEquals(0, ((int[]) phone.get(phone.store, "scores"))[0]);
        assertEquals("", ((String[]) phone.get(phone.store, "scoreNames"))[0]);
        phone.press(BACK);
        assertEquals(1, phone.state());
    }

    @Test
    public void optionsChangeLevelSoundAndLanguageAndKeepThem() throws Exception {
        // DOWN, DOWN, SELECT opens state 4 with the start level row selected.
        phone = Phone.start().hold().frames(1).press(DOWN, DOWN, SELECT).frames(1);
        assertEquals(4, phone.state());
        // LEFT wraps the level from 1 to 9. From 9, two SELECTs and a RIGHT reach 3, so going up
        // wraps back to 1.
        phone.press(LEFT);
        assertEquals(9, phone.get("startLevel"));
        phone.press(SELECT, SELECT, RIGHT);
        assertEquals(3, phone.get("startLevel"));
        // settingIndex is a short, so the expected value is cast.
        phone.press(DOWN);
        assertEquals((short) 2, phone.get("settingIndex"));
        // Sound modes run from 0 to 3. Three SELECTs from 1 wrap to 0, and LEFT from 0 wraps to 3.
        phone.press(SELECT, SELECT, SELECT);
        assertEquals(0, phone.get("soundMode"));
        phone.press(LEFT);
        assertEquals(3, phone.get("soundMode"));
        // The next row switches the language to fr, and texts 41 and 25 are French at once.
        phone.press(DOWN, SELECT).frames(1);
        assertEquals("fr", phone.get("language"));
        assertEquals("Options", phone.text(41));
        assertEquals("Nouvelle partie", phone.text(25));
        phone.press(BACK).frames(1).quitBy(BACK);

        // After quitting and starting again, level, sound mode and language come back from the
        // store. A new game then starts at speed level 3, the stored start level.
        phone = Phone.start().hold();
        assertEquals(3, phone.get("startLevel"));
        assertEquals(3, phone.get("soundMode"));
        assertEquals("fr", phone.get("language"));
        assertEquals("Nouvelle partie", phone.get("currentItem"));
        phone.frames(1).press(SELECT);
        assertEquals(3, phone.get("speedLevel"));
    }

    @Test
    public void helpScrollsTheInstructionsAndListsTheKeys() throws Exception {
        // UP wraps to the menu's last entry, which opens state 10. Its first entry opens the
        // scrolling text in state 5.
        phone = Phone.start().hold().frames(1).press(UP, SELECT).frames(1);
        assertEquals(10, phone.state());
        phone.press(SELECT).frames(1);
        assertEquals(5, phone.state());
        // The text must be longer than the visible rows, or the scroll limits could not be
        // reached.
        int rows = (Integer) phone.get("visibleRows"), lines = ((Vector<?>) phone.get("scrollLines")).size();
        assertTrue(lines > rows);
        // UP at the top keeps offset 0. As many DOWNs as there are lines stop at lines - rows, and
        // UP then goes back one.
        phone.press(UP);
        assertEquals(0, phone.get("scrollOffset"));
        for (int i = 0; i < lines; i++) {
            phone.press(DOWN);
        }
        assertEquals(lines - rows, phone.get("scrollOffset"));
        phone.press(UP);
        assertEquals(lines - rows - 1, phone.get("scrollOffset"));
        // Back in state 10, DOWN highlights text 5, which opens state 6. Two BACKs return to state
        // 1.
        phone.press(BACK).frames(1).press(DOWN);
        assertEquals(phone.text(5), phone.get("helpChoice"));
        phone.press(SELECT).frames(1);
        assertEquals(6, phone.state());
        phone.press(BACK).frames(1).press(BACK);
        assertEquals(1, phone.state());
    }

    @Test
    public void menusPlayTheMenuMusicGamesTheGameMusicAndOffStopsIt() throws Exception {
        // Without hold the threads keep running, so the sound thread starts players by itself and
        // awaitSound polls for them.
        phone = Phone.start();
        Object[] sounds = (Object[]) phone.get(phone.view, "sounds");
        // The menu plays sounds[5] and the game plays sounds[4], and END brings the menu music
        // back.
        awaitSound(sounds[5]);
        phone.press(SELECT);
        awaitSound(sounds[4]);
        phone.press(END);
        awaitSound(sounds[5]);
        // After END the menu has one more entry at the top, so three DOWNs are needed to reach
        // state 4.
        phone.press(DOWN, DOWN, DOWN, SELECT);
        phone.await(4);
        // DOWN and three SELECTs take the sound mode from 1 to 0. After a short wait, neither a
        // current nor a pending sound may be left.
        phone.press(DOWN, SELECT, SELECT, SELECT);
        assertEquals(0, phone.get("soundMode"));
        Thread.sleep(700);
        assertNull(phone.get(phone.view, "currentSound"));
        assertNull(phone.get(phone.view, "pendingSound"));
    }

    private void awaitSound(Object player) throws Exception {
        // Polls every 20 ms for up to five seconds until the view's current sound is the given
        // player, then checks its state.
        long end = System.currentTimeMillis() + 5000;
        while (phone.get(phone.view, "currentSound") != player) {
            assertTrue("sound not started", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(400, call(player, "getState")); // Player.STARTED
    }

    @Test
    public void touchSelectsRowsEntersLettersScrollsAndMovesThePair() throws Exception {
        phone = Phone.start("OCEAN", "de-DE", 11).hold().frames(1);
        // In the picker, tapping row 1 both picks fr and confirms it, reaching state 9.
        phone.tap(88, row(1));
        assertEquals("fr", phone.get("language"));
        assertEquals(9, phone.state());
        phone.frames(6).frames(1);
        // On the menu without a saved game, row 1 opens state 2, and a tap at 170, 215 goes back
        // to state 1.
        phone.tap(88, row(1)).frames(1);
        assertEquals(2, phone.state());
        phone.tap(170, 215).frames(1);
        assertEquals(1, phone.state());
        // Row 2 opens state 4. Tapping row 1 there selects the sound row and moves the mode from 1
        // to 2, and a tap at 5, 215 moves it on to 3.
        phone.tap(88, row(2)).frames(1);
        assertEquals(4, phone.state());
        phone.tap(88, row(1));
        assertEquals((short) 2, phone.get("settingIndex"));
        assertEquals(2, phone.get("soundMode"));
        phone.tap(5, 215);
        assertEquals(3, phone.get("soundMode"));
        // Back on the menu, row 3 opens state 10, and its row 0 opens state 5.
        phone.tap(170, 215).frames(1).tap(88, row(3)).frames(1);
        assertEquals(10, phone.state());
        phone.tap(88, row(0)).frames(1);
        assertEquals(5, phone.state());
        // Dragging down from row 1 to row 5 scrolls by one line, and the same drag upward scrolls
        // back to 0.
        phone.swipe(88, row(1), 88, row(5));
        assertEquals(1, phone.get("scrollOffset"));
        phone.swipe(88, row(5), 88, row(1));
        assertEquals(0, phone.get("scrollOffset"));
        // A sideways drag is not checked. Two taps at 170, 215 then lead back through state 10 to
        // the menu.
        phone.swipe(88, row(1), 5, row(1));
        phone.tap(170, 215).frames(1);
        assertEquals(10, phone.state());
        phone.tap(170, 215).frames(1);

        // With the random sequence fixed, tapping row 0 starts a game.
        phone.set("random", new Random(7)).tap(88, row(0)).frames(1);
        assertEquals(true, phone.get("gameActive"));
        Object first = phone.get("currentPiece1");
        int x = (Integer) call(first, "getPosX");
        // A 60 pixel drag left moves the pair only one 20 pixel column, and a drag right moves it
        // back. An upward drag rotates it to orientation 1, and a downward drag drops it.
        phone.swipe(100, 100, 40, 100);
        assertEquals(x - 20, call(first, "getPosX"));
        phone.swipe(60, 100, 120, 100);
        assertEquals(x, call(first, "getPosX"));
        phone.swipe(80, 150, 80, 90);
        assertEquals(1, phone.get("orientation"));
        phone.swipe(80, 60, 80, 120);
        assertEquals(((int[]) phone.get("speeds"))[0], phone.get("dropSpeed"));

        ((Object[]) phone.get("grid"))[2 * 11] = phone.piece(0, 2, 0);
        phone.set("score", 300).settle();
        assertEquals(8, phone.state());
        phone.frames(1);
        // Letters are tapped by cell from the grid's origin: one cell right in row 0 gives B, and
        // three cells right in row 1 gives M.
        int left = (Integer) phone.get(phone.view, "touchOriginX"), width = (Integer) phone.get(phone.view, "cellWidth");
        phone.tap(left + width + 2, row(0));
        assertEquals("B", phone.get("playerName"));
        phone.tap(left + 3 * width + 2, row(1));
        assertEquals("BM", phone.get("playerName"));
        // A leftward drag in the row above the letter grid removes the last letter.
        int above = (Integer) phone.get(phone.view, "touchOriginY") - (Integer) phone.get(phone.view, "cellHeight");
        phone.swipe(120, above, 60, above);
        assertEquals("B", phone.get("playerName"));
    }

    /** the y of the middle of a row that the screen laid out for touch. */
    private int row(int n) throws Exception {
        // The result is the origin, plus n cells, plus half a cell. A cellHeight of 20 and an
        // origin of 40 give 70 for row 1.
        return (Integer) phone.get(phone.view, "touchOriginY") + n * (Integer) phone.get(phone.view, "cellHeight")
                + (Integer) phone.get(phone.view, "cellHeight") / 2;
    }

    @Test
    public void hidingTheCanvasSuspendsAndShowingItRestartsTheThreads() throws Exception {
        // hideNotify must clear both thread fields and stop the sound. It also suspends the game,
        // with text 35 highlighted.
        phone = Phone.start();
        phone.press(SELECT);
        assertEquals(true, phone.get("gameActive"));
        call(phone.canvas, "hideNotify");
        assertNull(phone.get("gameThread"));
        assertNull(phone.get(phone.view, "soundThread"));
        assertEquals(false, phone.get("gameActive"));
        assertEquals(phone.text(35), phone.get("currentItem"));
        assertNull(phone.get(phone.view, "currentSound"));
        // showNotify starts new live threads, and SELECT resumes the game.
        call(phone.canvas, "showNotify");
        assertTrue(((Thread) phone.get("gameThread")).isAlive());
        assertTrue(((Thread) phone.get(phone.view, "soundThread")).isAlive());
        phone.press(SELECT);
        assertEquals(true, phone.get("gameActive"));
    }

    @Test
    public void theJadChoosesTheTheme() throws Exception {
        // The arrays are indexed by theme. The name written into the JAD's QP-GameTheme line must
        // set themeId to its index, and the colour, frameCount and singlePiece's frameLimit must
        // match that index's entries.
        String[] names = {"OCEAN", "ABSTRACT", "ROBOTIC", "PLAIN"};
        int[] colors = {0x66984D, 0xA32324, 0xC2C6D1, 0xFF952D};
        int[] sprites = {16, 8, 16, 16}, frames = {8, 16, 16, 16};
        for (int theme = 0; theme < 4; theme++) {
            phone = Phone.start(names[theme], "en-US", 1).hold();
            assertEquals((byte) theme, phone.get("themeId"));
            assertEquals(colors[theme], phone.get("themeColor"));
            assertEquals(sprites[theme], phone.get("frameCount"));
            assertEquals(frames[theme], phone.get(phone.get("singlePiece"), "frameLimit"));
            // Each phone is closed inside the loop, because the After method closes only the last
            // one.
            phone.close();
        }
    }
}
