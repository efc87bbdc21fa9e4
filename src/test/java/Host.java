import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs BzoidMIDlet in MicroEmulator's headless host, inside the test JVM, and taps its screen at
 * the game's own coordinates.
 */
class Host {

    static BzoidMIDlet midlet;
    static JRCanvas canvas;
    static Display display;

    /** Starts the MIDlet as the phone does; rms is "memory", or "file" for a store under user.home. */
    static void start(String rms) throws Exception {
        // The host would destroy, and so save, a launch still running; end it unsaved instead.
        if (canvas != null) canvas.stop();
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) midlet.notifyDestroyed();
        // A memory store would otherwise carry the last launch's tables into this one. A file
        // store is kept, because the save and restore test needs it.
        if (midlet != null && rms.equals("memory")) MIDletBridge.getRecordStoreManager().deleteStores();
        // A phone starts each launch in a new VM; these statics keep their first values there.
        JRCanvas.gType = 2;
        JRCanvas.difficulty = 0;
        JRCanvas.kaynnLkm = 0;
        JRCanvas.showScores = false;
        // The previous MIDlet can still be current, so only a different BzoidMIDlet that has a
        // screen counts as the new launch.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "BzoidMIDlet"});
        do {
            frames(1);
            midlet = MIDletBridge.getCurrentMIDlet() instanceof BzoidMIDlet ? (BzoidMIDlet) MIDletBridge.getCurrentMIDlet() : null;
        } while (midlet == before || midlet == null || Display.getDisplay(midlet).getCurrent() == null);
        display = Display.getDisplay(midlet);
        canvas = (JRCanvas) display.getCurrent();
        until(() -> !GameMenu.mrep); // the first frame; taps count from then on
    }

    static void tap(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        // The tap is served on the event thread first; then two frames let the game loop act on
        // it.
        served();
        frames(2);
    }

    /** Waits until the event thread has served what was put before it: a tap, or a frame on its way. */
    static void served() throws Exception {
        // At most 100 waits of 60 ms each. Running out ends the wait without an error, so callers
        // check the outcome themselves.
        CountDownLatch served = new CountDownLatch(1);
        display.callSerially(served::countDown);
        // EXIT ends the MIDlet, and its events with it
        for (int i = 0; i < 100 && !served.await(60, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
        }
    }

    /** Waits, 6 s at most, for a state that frames or other threads bring about. */
    static void until(BooleanSupplier state) throws Exception {
        for (int i = 0; i < 100 && !state.getAsBoolean(); i++) frames(1);
    }

    static void frames(int n) throws Exception {
        Thread.sleep(n * 60);
    }

    /** Menu item positions, from GameMenu's items. */
    static void menu(int item) throws Exception {
        // Index 0 is player name, 1 difficulty, 2 new game, 3 high scores, 4 back to game and 5
        // exit.
        tap(230, new int[] {165, 195, 215, 255, 235, 285}[item]);
    }

    /** Starts a new game and waits for the board. */
    static EliminateGame newGame() throws Exception {
        menu(2);
        while (JRCanvas.showMenu) frames(1);
        return canvas.eliminateGame;
    }

    /** Lays a board, top row first: '.' is empty, a digit is a stone type. */
    static void board(EliminateGame game, String[] rows) {
        // 84 cells make 12 columns by 7 rows, indexed row * 12 + column, so rows must be 7 strings
        // of 12 characters.
        for (int i = 0; i < 84; i++) {
            char c = rows[i / 12].charAt(i % 12);
            game.ktaul[i].t = c == '.' ? -1 : c - '0';
        }
    }

    /** Taps the cell at column cx, row cy and waits until the board has settled. */
    static void tapCell(EliminateGame game, int cx, int cy) throws Exception {
        // The board starts at x 143, y 19 with 40 px cells, and the +20 hits a cell's centre: cell
        // (0, 3) is tapped at (163, 159).
        tap(143 + cx * 40 + 20, 19 + cy * 40 + 20);
        while (game.pelitila != 0 && game.pelitila != 5 || game.kesken) frames(1); // taps count again once a frame clears kesken
    }

    /** A board of types 1 and 2 with no same-type neighbours. */
    static String[] checkerboard() {
        String[] rows = new String[7];
        for (int r = 0; r < 7; r++) rows[r] = r % 2 == 0 ? "121212121212" : "212121212121";
        return rows;
    }

    static boolean shows(String text) {
        for (int i = 0; i < JRCanvas.textSprites.getEffects().size(); i++) {
            if (text.equals(((TextEffect) JRCanvas.textSprites.getEffects().elementAt(i)).text)) return true;
        }
        return false;
    }
}
