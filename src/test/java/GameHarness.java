/*
 * Starting the game writes a temporary JAD with the MIDlet entry plus extra properties, runs
 * MicroEmulator's Headless launcher on a background thread, and blocks until the menu settles.
 * Tests then feed key and pointer events straight to the canvas and poll its static fields with
 * waitFor, because the game advances on its own thread. The fields are static, so values one test
 * leaves behind are seen by the next.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator without a window and drives its canvas through the
 * canvas's own key and pointer handlers. A test class that extends it starts the game once and
 * begins each test at the main menu.
 */
public class GameHarness {
    /**
     * Phone keypad codes as MIDP's Canvas defines them: the digits 2, 8, 4, 6 and 5 serve as up,
     * down, left, right and fire, plus star and pound.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;

    /** Starts the MIDlet with the given application properties and waits for the main menu. */
    static void start(String properties) throws Exception {
        File jad = File.createTempFile("diamonds", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        // MIDlet-1 names the Diamonds class as the MIDlet to run; properties is appended as
        // further JAD lines, so each must end with a newline.
        writer.write("MIDlet-1: Diamonds,,Diamonds\nMIDlet-Name: Diamonds\nMIDlet-Vendor: Diamonds\n"
                + "MIDlet-Version: 1.0.0\n" + properties);
        writer.close();
        // The system class loader makes the game's classes the very ones the tests load, so tests
        // read and write the same static fields; 240 by 320 is the screen the tap coordinates
        // assume.
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "Diamonds"};
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread lets the JVM exit after the tests while the emulator is still running.
        emulator.setDaemon(true);
        emulator.start();
        waitForMenu();
    }

    static void start() throws Exception {
        start("SMS-Port: 12345\nSMS-Content: DM\nSMS-Price: 2\n");
    }

    @BeforeClass
    public static void startOnce() throws Exception {
        start();
    }

    @Before
    public void atMenu() throws Exception {
        waitForMenu();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; past the deadline the assertion fails with the
        // named condition, and a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitForMenu() throws InterruptedException {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                // Mode and state 0 alone are not enough: loading must be over and the slide
                // stopped, so keys sent afterwards reach the settled menu.
                return TetrisCanvas.screenMode == 0 && TetrisCanvas.screenState == 0 && !TetrisCanvas.loading
                        && TetrisCanvas.slideOffset == 0;
            }
        });
    }

    static void waitForScreen(final int state) throws InterruptedException {
        waitFor("screen " + state, new Condition() {
            public boolean holds() {
                return TetrisCanvas.screenState == state;
            }
        });
    }

    /** Waits until a round is past its prompt, loading and countdown, and its piece falls. */
    static void waitForPlay() throws InterruptedException {
        waitFor("a falling piece", new Condition() {
            public boolean holds() {
                // Each part rules out a phase before play: the purchase prompt, loading, the
                // intro, currentPiece[0] still 0, and a pair that has not started dropping.
                return TetrisCanvas.screenMode == 1 && !TetrisCanvas.smsPending && !TetrisCanvas.loading
                        && !TetrisCanvas.introActive && TetrisCanvas.currentPiece[0] > 0
                        && TetrisCanvas.dropOffset > 0;
            }
        });
    }

    /** Leaves a round through the pause menu's last row and waits for the main menu. */
    static void quitToMenu() throws InterruptedException {
        waitForPlay();
        // POUND opens the pause menu and three DOWN presses from its first row reach the fourth.
        key(POUND);
        for (int row = 0; row < 3; row++) {
            key(DOWN);
        }
        key(FIRE);
        waitForMenu();
    }

    /** Opens main menu row 2, continue, and starts the saved game: characters and story level. */
    static void continueSaved(int player, int opponent, int storyLevel) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Save_1", true);
        // Three four-byte big-endian ints, player, opponent and story level, each in the low byte,
        // so only values 0 to 255 fit.
        byte[] record = {0, 0, 0, (byte) player, 0, 0, 0, (byte) opponent, 0, 0, 0, (byte) storyLevel};
        // Record 1 is added the first time and overwritten afterwards, so repeated calls keep a
        // single record.
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
        menuRow(2);
        // Screen 3 is the continue screen; FIRE there starts the saved game.
        waitForScreen(3);
        key(FIRE);
    }

    /** Opens main menu row 1, the game modes, and selects the mode's row. */
    static void gameMode(int row) throws InterruptedException {
        menuRow(1);
        waitForScreen(1);
        // Presses DOWN row times from where the mode list opens, so gameMode(1) moves one row and
        // gameMode(2) two.
        for (int down = 0; down < row; down++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Starts story mode's first pairing and waits for its falling piece. */
    static void storyRound() throws InterruptedException {
        gameMode(1);
        key(FIRE);
        waitForPlay();
    }

    /**
     * Wins the round: with more than 300 points so far, a bomb resting on a block is set off by
     * the next lock, and its clear ends the round.
     */
    static void winRound() throws InterruptedException {
        waitForPlay();
        // Row 10 is the bottom row: column 0 gets block kind 1 with bomb 10 above it, and UP drops
        // the falling pair straight to its lock.
        TetrisCanvas.scoreOffset = 301;
        TetrisCanvas.board[10][0] = 1;
        TetrisCanvas.board[9][0] = 10;
        key(UP);
        waitForResults();
    }

    static void waitForResults() throws InterruptedException {
        waitFor("the results", new Condition() {
            public boolean holds() {
                // Waits past the first results frames, not only for the flag, before a key is sent
                // to the results.
                return TetrisCanvas.resultsActive && TetrisCanvas.resultsFrame > 2;
            }
        });
    }

    /** Moves the main menu's highlight to the row and selects it. */
    static void menuRow(int row) {
        highlight(row);
        key(FIRE);
    }

    static void highlight(int row) {
        // Steps one row per key press until menuIndex matches; a row the highlight cannot reach
        // would never end the loop.
        while (TetrisCanvas.menuIndex > row) {
            key(UP);
        }
        while (TetrisCanvas.menuIndex < row) {
            key(DOWN);
        }
    }

    static void key(int code) {
        // Press and release go straight to the canvas handlers on the test thread, so state they
        // change can be checked right after.
        Diamonds.instance.canvas.keyPressed(code);
        Diamonds.instance.canvas.keyReleased(code);
    }

    static void tap(int x, int y) {
        Diamonds.instance.canvas.pointerPressed(x, y);
        Diamonds.instance.canvas.pointerReleased(x, y);
    }
}
