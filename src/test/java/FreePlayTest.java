import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: free play picks two unlocked characters and a level 1 to 99, then plays at its speed. */
public class FreePlayTest {
    @Test
    public void lockedNoticeThenPicksLevelAndPlays() throws Exception {
        GameHarness.start();
        GameHarness.gameMode(2);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(3, TetrisCanvas.selectStage);
        GameHarness.key(GameHarness.LEFT);
        assertEquals(0, TetrisCanvas.selectStage);

        // as story mode unlocks them
        TetrisCanvas.unlocked[2] = 1;
        TetrisCanvas.unlocked[4] = 1;
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        assertArrayEquals(new int[]{2, 4}, TetrisCanvas.selectedPieces);
        assertEquals(2, TetrisCanvas.selectStage);
        assertEquals(1, TetrisCanvas.currentLevel);
        GameHarness.key(GameHarness.UP);
        assertEquals(99, TetrisCanvas.currentLevel);
        GameHarness.key(GameHarness.DOWN);
        assertEquals(1, TetrisCanvas.currentLevel);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitForPlay();
        assertEquals(0, TetrisCanvas.levelCode);
        assertEquals(TetrisCanvas.levelSpeedTable[0], TetrisCanvas.fallStep);
        assertArrayEquals(new int[]{0, 1}, TetrisCanvas.levelDigits);
    }
}
