/*
 * Checks the state right after start: the canvas exists, the menu shows with the splash done, and
 * the panel background and image arrays are loaded, with 14, 19 and 12 entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the MIDlet starts and passes the splash and the loading bar to the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void startReachesMainMenu() throws Exception {
        assertNotNull(Diamonds.instance.canvas);
        assertFalse(TetrisCanvas.splashShown);
        assertEquals(0, TetrisCanvas.screenState);
        assertEquals(0, TetrisCanvas.screenMode);
        assertNotNull(TetrisCanvas.panelBg);
        assertEquals(14, TetrisCanvas.pieceImagesA.length);
        assertEquals(19, TetrisCanvas.pieceImagesB.length);
        assertEquals(12, TetrisCanvas.portraitImages.length);
    }
}
