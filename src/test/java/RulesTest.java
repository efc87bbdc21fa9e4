/*
 * Checks the rules that play rests on. These are group search and removal, falling stones and
 * closing columns, end-of-game scoring, taps beside the board, high-score insertion and ranks,
 * text widths, checksums, and parsing of the server reply. Most tests call EliminateGame,
 * ScoreBoard, JRCanvas and HSItem directly, without a launch, on boards built by game(). The tests
 * that need the frame loop play through Host instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules that play rests on. */
public class RulesTest {

    /**
     * Builds an EliminateGame with no launch behind it. It lays 84 new Kivi at (i % 12 * 40, i /
     * 12 * 40), 12 to a row, and then sets their types from rows.
     */
    static EliminateGame game(String[] rows) {
        EliminateGame game = new EliminateGame();
        game.ktaul = new Kivi[84];
        for (int i = 0; i < 84; i++) game.ktaul[i] = new Kivi(i % 12 * 40, i / 12 * 40, 0);
        Host.board(game, rows);
        return game;
    }

    /**
     * Reads column c from the top row down, cell r * 12 + c.
     */
    static int[] column(EliminateGame game, int c) {
        int[] t = new int[7];
        for (int r = 0; r < 7; r++) t[r] = game.ktaul[r * 12 + c].t;
        return t;
    }

    @Test
    public void aGroupIsFoundAndRemovedWithoutItsDiagonalNeighbour() {
        String[] rows = Host.checkerboard();
        // The 0s at cells 0, 12 and 13 form one group. The 0 at cell 26 meets cell 13 only at a
        // corner, and its four direct neighbours all hold 2.
        rows[0] = "0" + rows[0].substring(1);
        rows[1] = "00" + rows[1].substring(2);
        rows[2] = "120" + rows[2].substring(3);
        EliminateGame game = game(rows);
        game.trk(26);
        assertEquals("a lone stone", 0, game.polku);
        game.trk(0);
        assertTrue(game.polku > 0);
        game.trktuh(0);
        assertEquals(3, game.yhtKiv);
        assertEquals(-1, game.ktaul[0].t);
        assertEquals(-1, game.ktaul[12].t);
        assertEquals(-1, game.ktaul[13].t);
        assertEquals(0, game.ktaul[26].t);
    }

    @Test
    public void stonesFallAndEmptyColumnsCloseToTheLeft() {
        EliminateGame game = game(new String[] {
            "1.1.........", "..2.........", "2.2.........", "..2.........",
            "..2.........", "1.2.........", "..23........" });
        game.tyhjatPois();
        assertArrayEquals(new int[] {-1, -1, -1, -1, 1, 2, 1}, column(game, 0));
        // Column 1 is empty between the filled columns 0 and 2. The columns to its right each move
        // one place left, so column 2's 2 reaches cell 13 and column 3's 3 reaches cell 74.
        assertEquals(1, game.sivustaPois());
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1}, column(game, 11));
        assertEquals(2, game.ktaul[12 + 1].t);
        assertEquals(3, game.ktaul[72 + 2].t);
        assertEquals("no gap left", 0, game.sivustaPois());

        game = game(new String[] {
            "............", "............", "............", "............",
            "............", "............", "1..........." });
        // With only column 0 filled, the empty columns to its right do not count as a gap.
        assertEquals("only column 0 left", 0, game.sivustaPois());
    }

    @Test
    public void gameOverMultipliesAnEmptyBoardByFiveAndNeverScoresBelowZero() throws Exception {
        Host.start("memory");
        EliminateGame game = Host.newGame();
        Host.board(game, new String[] {
            "............", "............", "............", "............",
            "............", "............", "00.........." });
        game.pist = 30;
        Host.tapCell(game, 0, 6);
        // Removing the pair of 0s scores (2-2)^2 = 0 and empties the board, so the total becomes
        // 30 * 5 = 150.
        assertEquals(150, game.pist);
        assertTrue(Host.shows("5X EMPTY BOARD BONUS"));
        assertTrue(Host.shows("YOU SCORED 150"));

        Host.tap(400, 150);
        Host.until(() -> JRCanvas.showMenu);
        game = Host.newGame();
        String[] rows = Host.checkerboard();
        rows[0] = "003232323232";
        Host.board(game, rows);
        game.pist = 10;
        Host.tapCell(game, 0, 0);
        // 82 stones are left, so 10 - 82 would go below zero; the score stops at 0 instead.
        assertEquals(0, game.pist);
    }

    @Test
    public void tapsBesideTheBoardLeaveIt() throws Exception {
        Host.start("memory");
        EliminateGame game = Host.newGame();
        String[] rows = Host.checkerboard();
        // Two pairs of 0s lie against the left and top edges of the board. The taps below land
        // just outside them, and both pairs must survive.
        rows[0] = "1200" + rows[0].substring(4);
        rows[2] = "0" + rows[2].substring(1);
        rows[3] = "0" + rows[3].substring(1);
        Host.board(game, rows);
        // Column 0 starts at x = 143 and row 2 spans y = 99 to 139, so x = 120 is 23 px left of
        // the board. Row 0 starts at y = 19, so y = 10 is above it.
        Host.tap(120, 119); // left of column 0, row 2
        Host.tap(243, 10); // above column 2, row 0
        assertEquals(0, game.pelitila);
        assertEquals(0, game.ktaul[24].t);
        assertEquals(0, game.ktaul[2].t);
        assertEquals(0, game.pist);
    }

    @Test
    public void aNewScoreGoesAboveEqualOnesAndPushesTheLastOut() {
        // A ScoreBoard made with null starts from its built-in local tables, which the asserts
        // below rely on.
        ScoreBoard board = new ScoreBoard(null);
        // An equal score goes above the existing 1800 at rank 1, and that entry moves down to rank
        // 2.
        assertEquals(1, board.lisaa("TIE", 1800, 0, 0));
        assertEquals("TIE", board.localScore[0][1].name);
        assertEquals(1800, board.localScore[0][2].score);
        assertEquals(400, board.localScore[0][9].score);
        // A score below the tenth entry leaves the table as it was.
        assertEquals("too low", 0, board.lisaa("LOW", 100, 0, 0));
        assertEquals("DEMOSCORE", board.localScore[0][0].name);
        assertEquals(400, board.localScore[0][9].score);
    }

    @Test
    public void ranksCountOnlyScoresBeatenAndGlobalOnesAboveZero() {
        JRCanvas.scoreBoard = new ScoreBoard(null);
        JRCanvas.gType = 1;
        JRCanvas.tarkHsij(1900);
        assertEquals(2, JRCanvas.hsijLocal);
        // Global ranks count only entries above zero, so an all-zero table gives -1.
        assertEquals("an empty global table", -1, JRCanvas.hsijGlobal);
        JRCanvas.scoreBoard.globalScore[1][0] = new HSItem("X", 500, 0);
        // One global entry of 500 gives 600 rank 1. 100 beats nothing, so both ranks are -1.
        JRCanvas.tarkHsij(600);
        assertEquals(1, JRCanvas.hsijGlobal);
        JRCanvas.tarkHsij(100);
        assertEquals(-1, JRCanvas.hsijLocal);
        assertEquals(-1, JRCanvas.hsijGlobal);
    }

    @Test
    public void textWidthsFollowTheGlyphTables() {
        assertEquals(51, JRCanvas.laskeLev("AB", 0));
        assertEquals("a space is as wide as A", 78, JRCanvas.laskeLev("A B", 0));
        assertEquals("the mini font does not overlap", 18, JRCanvas.laskeLev("AB", 1));
        assertEquals("an unmapped character repeats the last glyph", 50, JRCanvas.laskeLev("A-", 0));
    }

    @Test
    public void checksumMixesNameLevelAndScoreWithin32K() {
        assertEquals(135, new HSItem("AB", 100, 2).chkSum);
        // Only the score differs from the line above, and the sum changes with it while staying
        // under 32768.
        assertEquals(17235, new HSItem("AB", 50000, 2).chkSum);
    }

    @Test
    public void serverReplyMustStartWithOkAndFillsAtMostTenEntries() throws Exception {
        ScoreBoard board = new ScoreBoard(null);
        // These replies fail in three ways: an empty string, a first field other than OK, and a
        // score that is not a number.
        String[] bad = {"", "NO|A|1|0|5|", "OK|A|x|0|5|"};
        for (int i = 0; i < bad.length; i++) {
            try {
                board.parsiJono(bad[i], 0);
                fail(bad[i]);
            } catch (Exception expected) {
            }
        }
        assertEquals("no field", -1, board.parsiJono("OK", 0));
        StringBuffer reply = new StringBuffer("OK|");
        // Twelve entries with scores 120 down to 109 are built. Only the first ten are kept, so
        // rank 9 holds P9 with 111, and mode 0 stays untouched.
        for (int i = 0; i < 12; i++) reply.append("P" + i + "|" + (120 - i) + "|0|0|");
        assertEquals(0, board.parsiJono(reply.toString(), 1));
        assertEquals("P9", board.globalScore[1][9].name);
        assertEquals(111, board.globalScore[1][9].score);
        assertEquals(0, board.globalScore[0][0].score);
    }
}
