/*
 * Drives the tutorial from the start of game mode 0 to its end. Each of the first six steps waits
 * until its text shows, checks that UP leaves the step unchanged, and checks that the step's own
 * key moves it on by one. The later steps are then pushed with DOWN until step 16. One more DOWN
 * returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the tutorial's scripted steps, each waiting for its key, then back to the menu. */
public class TutorialTest extends GameHarness {
    @Test
    public void stepsWaitForTheirKeysAndTheLastReturns() throws Exception {
        gameMode(0);
        assertTrue(TetrisCanvas.tutorialActive);
        int[] keys = {-3, -4, -2, -5, -1, STAR};
        for (int step = 0; step < keys.length; step++) {
            // The anonymous Condition can only capture a final local, so the loop index is copied.
            final int current = step;
            waitFor("the text of step " + step, new Condition() {
                public boolean holds() {
                    return TetrisCanvas.tutorialStep == current && TetrisCanvas.tutorialTextShown;
                }
            });
            key(UP);
            assertEquals(step, TetrisCanvas.tutorialStep);
            key(keys[step]);
            assertEquals(step + 1, TetrisCanvas.tutorialStep);
        }
        assertTrue(TetrisCanvas.holdActive);
        key(DOWN);
        assertFalse(TetrisCanvas.holdActive);

        // the bomb and speed-up blocks come next, each explained while play waits for a key
        int step = 6;
        // A sixty-second cap keeps the loop from hanging; if it runs out, the assertion on step 16
        // fails.
        long end = System.currentTimeMillis() + 60000;
        while (step < 16 && System.currentTimeMillis() < end) {
            if (step == 7 && TetrisCanvas.tutorialTextShown) {
                // a key while the pair lies on the bottom row counts for the step but moves nothing
                TetrisCanvas.currentPiece[2] = 0;
                TetrisCanvas.currentPiece[3] = 10;
                TetrisCanvas.currentPiece[4] = 1;
                key(RIGHT);
                assertEquals(0, TetrisCanvas.currentPiece[2]);
            } else {
                key(DOWN);
            }
            // Gives the game a moment to react before the step is read.
            Thread.sleep(20);
            // The step may only advance by one at a time, so a skipped step fails here.
            if (TetrisCanvas.tutorialStep != step) {
                assertEquals(step + 1, TetrisCanvas.tutorialStep);
                step++;
            }
        }
        assertEquals(16, step);
        key(DOWN);
        waitForMenu();
    }
}
