/*
 * Plays the game through the Host helper as a player would. Each test starts a launch, taps menu
 * items, keypad keys and board cells at screen coordinates, and then reads fields of JRCanvas,
 * GameMenu, ScoreBoard and EliminateGame to check the result. Much of that state is static and
 * outlives a launch; Host.start resets only some of it, so several tests first put a field such as
 * GameMenu.diffic into a known value. The sync tests route the game's HTTP requests through a
 * proxy setting that points at a dead port, a stub server run as a child process, or a listener
 * that never answers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing the game offers a player, played through MicroEmulator as a player does. */
public class JobsTest {

    /**
     * The path is relative to the working directory. The static block below points user.home here
     * when the class is loaded, so the record store of "file" launches lands under
     * target/home/.microemulator, where deleteStore and the save tests look for bzoid.rs.
     */
    static final File HOME = new File("target/home");

    static {
        // MicroEmulator keeps a "file" record store under user.home.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    /**
     * Taps a key of the on-screen name keypad. Codes 0 to 35 form a grid of nine keys a row, 30 px
     * apart across and 25 px down, so code 27 lands at (222 + 0 * 30, 141 + 3 * 25) = (222, 216).
     * Codes 36 to 39 index the special table, and any higher code runs off its end.
     */
    static void key(int code) throws Exception {
        int[][] special = { {237, 241}, {340, 241}, {447, 241}, {340, 270} }; // back, space, clear, ok
        if (code < 36) Host.tap(222 + code % 9 * 30, 141 + code / 9 * 25);
        else Host.tap(special[code - 36][0], special[code - 36][1]);
    }

    /**
     * Copies the type of each of the 84 cells, row by row, 12 to a row, with -1 for an empty cell.
     * This lets a whole board be compared before and after a step with assertArrayEquals.
     */
    static int[] types(EliminateGame game) {
        int[] t = new int[84];
        for (int i = 0; i < 84; i++) t[i] = game.ktaul[i].t;
        return t;
    }

    /**
     * Removes bzoid.rs from each suite folder under HOME, so a "file" launch starts with no saved
     * state. listFiles gives null while the folder doesn't exist yet, which the loop condition
     * covers.
     */
    static void deleteStore() {
        File[] suites = new File(HOME, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) new File(suites[i], "bzoid.rs").delete();
    }

    @Test
    public void startShowsTheMenuAndRunsTheFrameLoop() throws Exception {
        Host.start("memory");
        assertSame(Host.canvas, Display.getDisplay(Host.midlet).getCurrent());
        assertTrue(JRCanvas.showMenu);
        // A fresh launch on a memory store has no game to return to. cont turns to 1 once a game
        // is dealt and back to 0 when a game ends, as the later tests check.
        assertEquals(0, JRCanvas.cont);
        assertFalse("the frame loop painted the menu", GameMenu.mrep);
        Host.menu(4); // BACK TO GAME is not offered without a saved game
        assertTrue(JRCanvas.showMenu);
    }

    @Test
    public void playerNameIsEditedOnTheKeypad() throws Exception {
        Host.start("memory");
        Host.menu(0);
        assertTrue(Host.canvas.menu.nameEntering);
        key(0); key(37); key(27); key(2); key(36); // A, space, 1, C, back
        // Back removed the C, which leaves the three characters A, space and 1.
        assertEquals("A 1", Host.canvas.menu.tmpName.toString());
        key(39);
        assertEquals("A 1", JRCanvas.playerName);
        assertFalse(Host.canvas.menu.nameEntering);

        Host.menu(0);
        // Thirteen taps on code 25 give only twelve characters, so the name is capped at 12 and
        // the thirteenth tap is dropped.
        for (int i = 0; i < 13; i++) key(25);
        assertEquals("ZZZZZZZZZZZZ", Host.canvas.menu.tmpName.toString());
        key(38); // clear
        key(39); // OK on an empty name keeps the old one
        assertEquals("A 1", JRCanvas.playerName);
    }

    @Test
    public void difficultyCycles() throws Exception {
        // Host.start does not reset GameMenu.diffic, so the mode is first cycled round to index 0.
        // This makes the sequence below start from a known point.
        Host.start("memory");
        while (GameMenu.diffic != 0) Host.menu(1);
        String seen = "";
        for (int i = 0; i < 3; i++) {
            Host.menu(1);
            seen += GameMenu.MODE[GameMenu.diffic] + " ";
        }
        // From index 0, each tap steps the mode on by one and wraps after the third: 1, 2, then 0
        // again.
        assertEquals("NORMAL HARD EASY ", seen);
    }

    @Test
    public void newGameDealsABoardAndShowsTheSidePanel() throws Exception {
        Host.start("memory");
        while (GameMenu.diffic != 1) Host.menu(1);
        EliminateGame game = Host.newGame();
        assertEquals(1, JRCanvas.difficulty);
        assertEquals(1, JRCanvas.cont);
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 84; i++) seen[game.ktaul[i].t] = true; // 3 + difficulty types
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
        assertTrue(Host.shows("GO!"));
        // mode, score, best move, local and global rank are drawn in the font's colour
        int[][] at = { {70, 190}, {74, 100}, {70, 153}, {48, 228}, {96, 228} };
        int[] rgb = new int[1];
        for (int i = 0; i < at.length; i++) {
            // imgPuskuri is read back after a frame has drawn the side panel. getRGB gives ARGB,
            // so the alpha byte is masked off before the colour is compared.
            EliminateGame.imgPuskuri.getRGB(rgb, 0, 1, at[i][0], at[i][1], 1, 1);
            assertEquals("side panel at " + at[i][0] + "," + at[i][1], 0xe0e0e0, rgb[0] & 0xffffff);
        }
    }

    @Test
    public void tapRemovesAGroupDropsAndClosesColumnsAndScores() throws Exception {
        Host.start("memory");
        EliminateGame game = Host.newGame();
        // Column 0 holds seven 0s, and the bottom row ends in two 3s. Everything else alternates,
        // so these are the only groups on the board.
        Host.board(game, new String[] {
            "012121212121", "021212121212", "012121212121", "021212121212",
            "012121212121", "021212121212", "012121212133" });
        int[] before = types(game);
        Host.tapCell(game, 5, 2); // a lone stone does nothing
        assertArrayEquals(before, types(game));
        assertEquals(0, game.pist);

        Host.tapCell(game, 0, 3); // 7 stones fill column 0: (7-2)^2 = 25
        assertEquals(25, game.pist);
        assertEquals(25, JRCanvas.bestMove);
        assertTrue(Host.shows("25"));
        assertEquals(1, game.ktaul[0].t); // the empty column closed to the left
        // Every column moved one place left. The 3 that stood in column 11 now sits in column 10,
        // and column 11 is empty.
        assertEquals(3, game.ktaul[6 * 12 + 10].t);
        assertEquals(-1, game.ktaul[6 * 12 + 11].t);

        Host.board(game, new String[] {
            "121212121212", "212121212121", "121212121212", "212121212121",
            "121212121212", "212121212121", "000000000012" });
        Host.tapCell(game, 4, 6); // 10 stones: 64, GOOD! and a shake
        assertTrue(JRCanvas.shake != 0);
        // Host.board leaves pist alone, so the score adds up across both boards: 25 + 64 = 89.
        assertEquals(89, game.pist);
        // bestMove keeps the larger single move, 64 over the earlier 25.
        assertEquals(64, JRCanvas.bestMove);
        assertTrue(Host.shows("GOOD!"));
        // Row 5 of column 0 held a 2, and it dropped one row into the emptied bottom row.
        assertEquals(2, game.ktaul[6 * 12].t); // the stones above fell
        assertEquals(-1, game.ktaul[0].t);
    }

    @Test
    public void gameOverTakesAPointAStoneLeftAndEntersTheLocalTable() throws Exception {
        Host.start("memory");
        EliminateGame game = Host.newGame();
        String[] rows = Host.checkerboard();
        rows[0] = "003232323232";
        Host.board(game, rows);
        // The score is seeded so the end-of-game deduction can be seen. Removing the pair of 0s
        // scores (2-2)^2 = 0 and leaves no two equal neighbours, so the game ends with 82 stones
        // on the board.
        game.pist = 1000;
        Host.tapCell(game, 0, 0);
        assertEquals(5, game.pelitila);
        assertEquals(918, game.pist); // 82 stones left
        assertTrue(Host.shows("YOU SCORED 918"));
        HSItem[] table = JRCanvas.scoreBoard.localScore[JRCanvas.difficulty];
        int rank = 0;
        while (table[rank].score > 918) rank++;
        assertEquals(918, table[rank].score);
        assertEquals(JRCanvas.playerName, table[rank].name);

        Host.tap(400, 150); // a tap ends the wait
        Host.until(() -> JRCanvas.showMenu);
        assertTrue(JRCanvas.showMenu);
        // The finished game no longer counts as one to return to.
        assertEquals(0, JRCanvas.cont);
        Host.menu(4); // no BACK TO GAME after the game is over
        assertTrue(JRCanvas.showMenu);
    }

    @Test
    public void inGameMenuReturnsToTheSameBoard() throws Exception {
        Host.start("memory");
        EliminateGame game = Host.newGame();
        int[] board = types(game);
        // A tap at (50, 300) during play opens the menu over the board.
        Host.tap(50, 300);
        assertTrue(JRCanvas.showMenu);
        Host.menu(4);
        Host.until(() -> !JRCanvas.showMenu);
        assertFalse(JRCanvas.showMenu);
        // BACK TO GAME resumes the same EliminateGame object rather than dealing a new board.
        assertSame(game, Host.canvas.eliminateGame);
        assertArrayEquals(board, types(game));
    }

    @Test
    public void highScoreTablesSwitchModeAndTableAndReturn() throws Exception {
        Host.start("memory");
        // showScore is private to ScoreBoard, so it is read by reflection. Its value is 0 while
        // the local table is shown and 1 while the global table is shown.
        Field shown = ScoreBoard.class.getDeclaredField("showScore");
        shown.setAccessible(true);
        Host.menu(3);
        ScoreBoard board = JRCanvas.scoreBoard;
        assertTrue(JRCanvas.showScores);
        assertEquals(GameMenu.diffic, board.gtype);
        assertEquals(0, shown.getInt(board));
        // A tap at (320, 40) steps the shown mode on by one and wraps after the third.
        Host.tap(320, 40);
        assertEquals((GameMenu.diffic + 1) % 3, board.gtype);
        Host.tap(470, 265); // GLOBAL
        assertEquals(1, shown.getInt(board));
        Host.tap(190, 265); // LOCAL
        assertEquals(0, shown.getInt(board));
        Host.tap(331, 300); // BACK
        assertFalse(JRCanvas.showScores);
        assertTrue(JRCanvas.showMenu);
    }

    @Test
    public void clearAsksAndEmptiesOnlyOnYes() throws Exception {
        Host.start("memory");
        Host.menu(3);
        ScoreBoard board = JRCanvas.scoreBoard;
        int mode = board.gtype;
        Host.tap(470, 305); // CLEAR
        assertTrue(board.ynDlg);
        assertEquals("CLEAR LOCAL HIGHSCORES", ScoreBoard.dlgTxt1);
        assertEquals("FOR " + GameMenu.MODE[mode], ScoreBoard.dlgTxt2);
        Host.tap(300, 170); // NO
        assertFalse(board.ynDlg);
        // A fresh memory store starts with nonzero entries, so a first entry still above zero
        // shows that NO left the table alone.
        assertTrue(board.localScore[mode][0].score > 0);

        Host.tap(470, 305);
        Host.tap(200, 170); // YES
        assertFalse(board.ynDlg);
        for (int i = 0; i < 10; i++) assertEquals(0, board.localScore[mode][i].score);
        // YES zeroes all ten entries of the shown mode only. The next mode keeps its scores.
        assertTrue(board.localScore[(mode + 1) % 3][0].score > 0);
    }

    /**
     * Binding port 0 makes the system pick an unused port. The socket is then closed, and the
     * number is returned for a later bind or for a proxy address where nothing listens.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * Polls for up to 100 frames until the sync has ended either way: the error dialog opened, or
     * the first global entry of the shown mode became nonzero.
     */
    static void waitForSync(ScoreBoard board) throws Exception {
        Host.until(() -> board.errorDlg || board.globalScore[board.gtype][0].score != 0);
    }

    @Test
    public void sendPostsTheLocalTableAndFillsTheGlobalOneOrOffersARetry() throws Exception {
        int port = freePort();
        // Runs the stub from its source file with the same JDK's java launcher, on the free port
        // found above.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/highscores/HighScoreServer.java", "" + port).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Blocks until the stub prints its listening line, so its port is bound before any
            // request. If the process ends first, readLine gives null and the loop throws.
            while (out.readLine().indexOf("listening") < 0) {
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            // The game's HTTP requests go through this proxy setting. Pointing it at a port with
            // no listener makes the first SEND fail.
            System.setProperty("http.proxyPort", "" + freePort()); // nothing listens there
            Host.start("memory");
            Host.menu(3);
            ScoreBoard board = JRCanvas.scoreBoard;
            Host.tap(190, 310); // SEND
            waitForSync(board);
            assertTrue(board.errorDlg);
            assertEquals("SYNCHRONIZATION FAILED", ScoreBoard.dlgTxt1);
            assertEquals("TRY AGAIN", ScoreBoard.dlgTxt2);
            Host.tap(300, 170); // NO closes the dialog
            assertFalse(board.errorDlg);

            Host.tap(190, 310);
            waitForSync(board);
            assertTrue(board.errorDlg);
            // The proxy is pointed at the stub before YES, so the retry reaches it.
            System.setProperty("http.proxyPort", "" + port);
            Host.tap(200, 170); // YES retries, now with the server up
            waitForSync(board);
            assertFalse(board.errorDlg);
            // The stub starts with an empty table for each mode, merges the posted local table
            // into it and answers with the best ten. So each global entry must equal the local
            // entry at the same rank.
            for (int i = 0; i < 10; i++) {
                assertEquals(board.localScore[board.gtype][i].name, board.globalScore[board.gtype][i].name);
                assertEquals(board.localScore[board.gtype][i].score, board.globalScore[board.gtype][i].score);
            }
        } finally {
            System.clearProperty("http.proxyHost");
            server.destroy();
        }
    }

    /**
     * Serves a step on the event thread and paints the board there as the next frame would, so no
     * frame of the loop comes between; says whether the SEND item's label reaches past SEND.
     */
    static boolean labelPastSend(ScoreBoard board, Callable<Object> step) throws Exception {
        // The step and the paint run in one event-thread job, so the frame loop cannot repaint
        // between them. The board is drawn into a 640x320 image made for this check.
        Image frame = Image.createImage(640, 320);
        int[] pixel = new int[2];
        CountDownLatch painted = new CountDownLatch(1);
        Host.display.callSerially(() -> {
            try {
                step.call();
                board.paint(frame.getGraphics());
                frame.getRGB(pixel, 0, 1, 250, 290, 1, 1); // just right of SEND's fourth letter
                // The second slot takes the same point of JRCanvas.tummaKuva. A difference means
                // the label drew something at that point.
                JRCanvas.tummaKuva.getRGB(pixel, 1, 1, 250, 290, 1, 1);
                painted.countDown(); // only a frame really painted counts: a failed step fails the await
            } catch (Exception e) {
                // Wrapping lets a checked exception leave the Runnable. It also skips countDown,
                // so the await below fails.
                throw new RuntimeException(e);
            }
        });
        assertTrue(painted.await(10, TimeUnit.SECONDS));
        return pixel[0] != pixel[1];
    }

    @Test
    public void aSecondSendDuringASyncIsIgnoredAndTheItemReadsSendingUntilItEnds() throws Exception {
        // The backlog of 5 lets the system accept connections on loopback while nothing reads
        // them, so a request hangs without an answer.
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")); // accepts, never answers
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + listener.getLocalPort());
            Host.start("memory");
            Host.menu(3);
            ScoreBoard board = JRCanvas.scoreBoard;
            // The 5 s timeout makes a SEND that never connects fail the test at accept instead of
            // hanging it.
            listener.setSoTimeout(5000);
            assertTrue("the frame after SEND reads SENDING", labelPastSend(board, () -> {
                Host.canvas.pointerPressed(190, 310); // SEND
                return null;
            }));
            // This connection is left open, so the sync stays in progress until it is closed
            // below.
            Socket request = listener.accept();
            assertEquals("SENDING", board.mitem[5].text);
            Host.tap(190, 310);
            // Any second request within 500 ms would be accepted and fail the test; the timeout is
            // the passing case.
            listener.setSoTimeout(500);
            try {
                listener.accept();
                fail("a second SEND made a second request");
            } catch (SocketTimeoutException expected) {
            }
            assertFalse("the frame after the sync reads SEND", labelPastSend(board, () -> {
                listener.close(); // the JDK retries a POST whose connection closes: let the retry fail too
                request.close();
                // The wait ends once the error dialog is up and ScoreBoard.rep asks for a repaint.
                // The paint that follows then shows the finished state.
                Host.until(() -> board.errorDlg && ScoreBoard.rep);
                return null;
            }));
            assertEquals("SYNCHRONIZATION FAILED", ScoreBoard.dlgTxt1);
            assertEquals("SEND", board.mitem[5].text);
        } finally {
            System.clearProperty("http.proxyHost");
            listener.close();
        }
    }

    @Test
    public void exitSavesTheStateAndEndsTheMidlet() throws Exception {
        // The old store is deleted first, so a bzoid.rs found afterwards can only come from this
        // launch's EXIT.
        deleteStore();
        Host.start("file");
        Host.menu(5);
        // After EXIT, the bridge no longer holds this MIDlet.
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
        File[] suites = new File(HOME, ".microemulator").listFiles();
        // Only one suite folder is expected here, so the first one is checked.
        assertTrue(new File(suites[0], "bzoid.rs").length() > 0);
    }

    @Test
    public void saveAndRestoreBringBackNameTablesDifficultyLaunchesAndTheGame() throws Exception {
        deleteStore();
        Host.start("file");
        Host.menu(0);
        key(16); key(39); // Q
        while (GameMenu.diffic != 0) Host.menu(1);
        EliminateGame game = Host.newGame();
        Host.board(game, Host.checkerboard());
        game.ktaul[0].t = 0;
        game.ktaul[1].t = 0;
        game.ktaul[2].t = 0;
        game.ktaul[82].t = 3; // a move left, so the game stays unfinished
        game.ktaul[83].t = 3;
        // Removing the three 0s scores (3-2)^2 = 1, which is checked again after the restore.
        Host.tapCell(game, 1, 0);
        int[] board = types(game);
        // Adds one entry to the local table of mode 1, and sets one global entry of mode 2 by
        // hand. This lets the restore be checked on both kinds of table.
        JRCanvas.scoreBoard.lisaa("SAVED", 5000, 0, 1);
        JRCanvas.scoreBoard.globalScore[2][0] = new HSItem("GLOBE", 77, 0);
        // Opens the menu from the board, so EXIT is taken with a game still unfinished.
        Host.tap(50, 300);
        Host.menu(5); // EXIT

        Host.start("file");
        assertEquals("Q", JRCanvas.playerName);
        assertEquals("SAVED", JRCanvas.scoreBoard.localScore[1][0].name);
        assertEquals(77, JRCanvas.scoreBoard.globalScore[2][0].score);
        assertEquals(0, GameMenu.diffic);
        // The launch count is read back from the store; after the next launch below it reads 2.
        assertEquals(1, JRCanvas.kaynnLkm);
        // The restored state includes a game to return to.
        assertEquals(1, JRCanvas.cont);
        Host.menu(4); // BACK TO GAME
        Host.until(() -> !JRCanvas.showMenu);
        assertFalse(JRCanvas.showMenu);
        assertEquals(1, Host.canvas.eliminateGame.pist);
        assertArrayEquals(board, types(Host.canvas.eliminateGame));

        JRCanvas.playerName = "DESTROYED";
        // destroyApp(true) saves as EXIT does, so the name set just before it survives into the
        // next launch.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Host.start("file");
        assertEquals("DESTROYED", JRCanvas.playerName);
        assertEquals(2, JRCanvas.kaynnLkm);
    }

    @Test
    public void pauseStopsTheFrameLoopAndStartResumesIt() throws Exception {
        Host.start("memory");
        MIDletBridge.getMIDletAccess().pauseApp();
        Host.frames(2); // a frame may still be on its way: let it pass
        Host.served();
        // Each frame that paints the menu clears mrep, as Host.start relies on. It is set by hand
        // here, and five frames' time must pass with it still set.
        GameMenu.mrep = true;
        Host.frames(5);
        assertTrue("no frame while paused", GameMenu.mrep);
        MIDletBridge.getMIDletAccess().startApp();
        // startApp restarts the loop, and its next frame clears mrep.
        Host.until(() -> !GameMenu.mrep);
        assertFalse(GameMenu.mrep);
    }
}
