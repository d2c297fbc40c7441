/*
 * Checks that Save_0 carries the high score, unlock flags and music option into a new
 * TetrisCanvas, and that without Save_0 they come back as zero and off. restart fills the static
 * fields with values no save holds and then builds a canvas, whose constructor reloads them. The
 * class does not extend GameHarness, so no test waits for the menu first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: the high score, unlocks and options saved in Save_0 are back at the next start. */
public class SavedProgressTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    /** Starts the canvas again over fresh values, as the next launch does. */
    static void restart() throws Exception {
        // 9, all-ones unlocks and music off differ from both the saved and the empty results, so
        // each assert shows a loaded value rather than a leftover.
        TetrisCanvas.highScore = 9;
        TetrisCanvas.unlocked = new int[]{1, 1, 1, 1, 1, 1};
        TetrisCanvas.musicOn = false;
        new TetrisCanvas();
    }

    @Test
    public void optionsScoreAndUnlocksComeBack() throws Exception {
        GameHarness.waitForMenu();
        // Assumes the highlight starts on row 1: two DOWN presses reach options on row 3, POUND
        // keeps row 3, and two more reach the exit on row 5, which writes Save_0.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitForScreen(4);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(TetrisCanvas.musicOn);
        GameHarness.key(GameHarness.POUND);
        GameHarness.waitForMenu();
        // Set after the options visit and before the exit, so the exit's save writes exactly these
        // values.
        TetrisCanvas.highScore = 120;
        TetrisCanvas.unlocked = new int[]{0, 0, 0, 1, 0, 0};
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the exit", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Diamonds.instance;
            }
        });
        // The phone ends the app here; in this headless run its menu timer would go on saving.
        TetrisCanvas.pendingAction = 0;
        // The pause lets the game thread run with pendingAction cleared before restart reads
        // Save_0.
        Thread.sleep(300);

        restart();
        assertEquals(120, TetrisCanvas.highScore);
        assertEquals(1, TetrisCanvas.unlocked[3]);
        assertEquals(0, TetrisCanvas.unlocked[0]);
        assertTrue(TetrisCanvas.musicOn);
    }

    @Test
    public void withoutSaveNothingIsKept() throws Exception {
        try {
            // Deleting fails when Save_0 does not exist yet, which already means no save, so the
            // exception is ignored.
            RecordStore.deleteRecordStore("Save_0");
        } catch (Exception noStoreYet) {
        }
        restart();
        assertEquals(0, TetrisCanvas.highScore);
        for (int flag : TetrisCanvas.unlocked) {
            assertEquals(0, flag);
        }
        assertFalse(TetrisCanvas.musicOn);
    }
}
