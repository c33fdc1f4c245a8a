/*
 * Checks the game rules the jobs depend on: clearing and scoring, chained combos and the speed
 * level, grey single pieces, wall kicks and the swap in a one-column well, the score table, the
 * sounds of each mode, and how the locale picks the language and line wrapping. Most tests lay out
 * cells with Phone.board, drop a pair of chosen colours with dropLeft, and read the results from
 * the game's fields. board writes only the cells it names, so a later layout in a test lies over
 * what earlier drops left.
 */
package eltanor;

import static eltanor.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** The rules that the jobs rest on: clearing, combos, levels, rotation, ranks, sound modes, languages. */
public class RulesTest extends OnThePhone {
    /** drops the falling pair, in the given colours, into columns 0 and 1 and lets the board settle. */
    private Phone dropLeft(int first, int second) throws Exception {
        // Two LEFTs take the pair from its start to column 0, and DOWN drops it. settle waits for
        // the next pair and for the combo timer to run out, so all clearing is over.
        return phone.pair(first, second).press(LEFT, LEFT, DOWN).settle();
    }

    @Test
    public void fourOfAColourClearWithTheGreyPiecesBesideThemAndThreeDoNot() throws Exception {
        // At level 5 the reds in columns 0 and 1 of row 10, with the dropped pair above them, make
        // four. The grey X beside them goes too, so five pieces fly off, and the score is (4 × 10
        // + 15) × 5 = 275.
        newGame(5).board("RRX...");
        dropLeft(0, 0);
        assertArrayEquals(new String[] {"......", "......"}, tail(phone.board()));
        assertEquals((4 * 10 + 15) * 5, phone.get("score"));
        assertEquals(5, phone.get("speedLevel"));
        int flying = 0;
        for (Object a : (Object[]) phone.get("poppedPieces")) {
            flying += a == null ? 0 : 1;
        }
        assertEquals(5, flying);

        // Over the emptied rows, the red already placed and the dropped pair make only three reds,
        // so nothing clears and the score stays at 275.
        phone.board("RX....");
        dropLeft(0, 0);
        assertArrayEquals(new String[] {"RR....", "RX...."}, tail(phone.board()));
        assertEquals(275, phone.get("score"));
    }

    private static String[] tail(String[] board) {
        return new String[] {board[9], board[10]};
    }

    @Test
    public void piecesAboveAClearFallAndClearAgainAsACombo() throws Exception {
        // The three reds of row 10 and the two dropped reds clear as five, worth 50 at level 1.
        // The blue of column 2 then falls next to the blues of columns 3 and 4, and four blues
        // clear as combo 2, logged as 80 and added twice. The total 790 + 50 + 160 = 1000 raises
        // the speed level to 2.
        newGame(1).board("..BGB.", "RRRBB.");
        phone.set("score", 790);
        dropLeft(0, 0);
        assertArrayEquals(new String[] {"......", "...G.."}, tail(phone.board()));
        int[] log = (int[]) phone.get("comboLog");
        assertArrayEquals(new int[] {2, 80}, new int[] {log[0], log[1]});
        assertEquals(790 + 50 + 2 * 80, phone.get("score"));
        assertEquals(2, phone.get("speedLevel"));
        assertEquals(((int[]) phone.get("speeds"))[2], phone.get("dropSpeed"));
    }

    @Test
    public void aSingleGreyPieceDropsNowAndThen() throws Exception {
        // A random whose nextInt always returns 0 makes the piece after the dropped pair a single
        // one, with state 5 and side 1. It lands at grid index 10, which is column 0, row 10.
        newGame(1).set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        phone.press(DOWN);
        while ((Boolean) phone.get("pairMode")) {
            phone.frames(1);
        }
        Object single = phone.get("singlePiece");
        assertEquals(5, call(single, "getState"));
        assertEquals(1, call(single, "getSide"));
        while ((Boolean) phone.get(single, "running")) {
            phone.frames(1);
        }
        assertSame(single, ((Object[]) phone.get("grid"))[10]);
    }

    @Test
    public void rotationKicksOffTheWallsAndSwapsTheColoursInAWell() throws Exception {
        // LEFT, LEFT, UP stands the pair upright in column 0. The turn to orientation 2 is kicked
        // right, to columns 1 and 0. At column 5 the turn to orientation 3 keeps both pieces
        // there, and the turn to 0 is kicked left, to columns 4 and 5.
        newGame(1).press(LEFT, LEFT, UP);
        assertPair(1, 0, 0);
        phone.press(UP);
        assertPair(2, 1, 0);
        phone.press(RIGHT, RIGHT, RIGHT, RIGHT, UP);
        assertPair(3, 5, 5);
        phone.press(UP);
        assertPair(0, 4, 5);

        // Columns 0 and 2 are filled from row 3 down, which leaves a one-column well in column 1.
        // The pair is put upright in the well, first at row 4 and second at row 5. With no room to
        // turn, UP gives orientation 3, and the second piece ends above the first.
        Object first = phone.get("currentPiece1"), second = phone.get("currentPiece2");
        phone.board("G.G...", "G.G...", "G.G...", "G.G...", "G.G...", "G.G...", "G.G...", "G.G...");
        int top = (Integer) phone.get("nextY") + 4 * (Integer) phone.get("cellSize");
        call(first, "setPosX", (Integer) call(second, "getPosX") - 4 * (Integer) phone.get("cellSize"));
        call(second, "setPosX", call(first, "getPosX"));
        call(first, "setPosY", top);
        call(second, "setPosY", top + (Integer) phone.get("cellSize"));
        phone.set("orientation", 1).press(UP);
        assertPair(3, 1, 1);
        assertTrue((Integer) call(second, "getPosY") < (Integer) call(first, "getPosY"));
    }

    /** the orientation of the falling pair and the columns of its two pieces. */
    private void assertPair(int orientation, int first, int second) throws Exception {
        assertEquals(orientation, phone.get("orientation"));
        assertEquals(first, phone.call("gridColumn", phone.get("currentPiece1")));
        assertEquals(second, phone.call("gridColumn", phone.get("currentPiece2")));
    }

    @Test
    public void aNewHighScoreTakesItsRankAndPushesTheLowestOut() throws Exception {
        // Starting from 900, 700, 500, 300, 100: 600 takes rank 3 and pushes 100 out, and 1000
        // takes rank 1. 700 ties the existing 700 and goes below it, at rank 4. Setting state 8
        // and pressing BACK enters each score.
        phone = Phone.start().hold();
        int[] scores = (int[]) phone.get(phone.store, "scores");
        System.arraycopy(new int[] {900, 700, 500, 300, 100}, 0, scores, 0, 5);
        int[][] expected = {{900, 700, 600, 500, 300}, {1000, 900, 700, 600, 500}, {1000, 900, 700, 700, 600}};
        int[] score = {600, 1000, 700}, rank = {3, 1, 4};
        for (int i = 0; i < 3; i++) {
            phone.set("state", 8).set("score", score[i]).set("playerName", "P" + i).press(BACK);
            assertArrayEquals(expected[i], scores);
            assertEquals(rank[i], phone.get("highlightRow"));
            assertEquals("P" + i, ((String[]) phone.get(phone.store, "scoreNames"))[rank[i] - 1]);
        }
    }

    @Test
    public void eachSoundModePlaysItsOwnMusicAndEffects() throws Exception {
        // Modes 1 and 3 play the clear effect, sounds[0]. Modes 1 and 2 play sounds[5] after END
        // and sounds[4] after SELECT. pendingSound is cleared before each step, so each check sees
        // only that step's sound.
        newGame(1);
        Object[] sounds = (Object[]) phone.get(phone.view, "sounds");
        for (int mode = 0; mode < 4; mode++) {
            phone.set("soundMode", mode).set(phone.view, "pendingSound", null).board("RR....");
            dropLeft(0, 0);
            assertSame("effects in mode " + mode, mode % 2 == 1 ? sounds[0] : null, phone.get(phone.view, "pendingSound"));
            phone.set(phone.view, "pendingSound", null).press(END).frames(1);
            assertSame("menu music in mode " + mode, mode == 1 || mode == 2 ? sounds[5] : null,
                    phone.get(phone.view, "pendingSound"));
            phone.set(phone.view, "pendingSound", null).press(SELECT);
            assertSame("game music in mode " + mode, mode == 1 || mode == 2 ? sounds[4] : null,
                    phone.get(phone.view, "pendingSound"));
        }
    }

    @Test
    public void aListedDeviceLocaleChoosesTheLanguageAndChineseWrapsAnywhere() throws Exception {
        // With an fr-CA device locale the store gives fr, the menu is French, and word wrap is
        // off.
        phone = Phone.start("OCEAN", "fr-CA", 9).hold();
        assertEquals("fr", phone.call(phone.store, "loadLanguage"));
        phone.frames(6);
        assertEquals("Nouvelle partie", phone.get("currentItem"));
        assertEquals(false, phone.get("wordWrap"));
        phone.close();

        // The store is wiped so that zh-CN chooses the language afresh. It must turn wordWrap on
        // and break the instructions between two characters that are not spaces.
        Phone.wipe();
        phone = Phone.start("OCEAN", "zh-CN", 1).hold();
        assertEquals(true, phone.get("wordWrap"));
        assertEquals("新游戏", phone.get("currentItem"));
        java.util.Vector<?> lines = (java.util.Vector<?>) phone.get("scrollLines");
        boolean splitInsideARun = false;
        for (int i = 1; i < lines.size(); i++) {
            splitInsideARun |= ((String) lines.get(i - 1)).matches(".*\\S") && ((String) lines.get(i)).matches("\\S.*");
        }
        assertTrue("the instructions break between two characters that are no spaces", splitInsideARun);
    }
}
