import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 4: story mode, its results screen, the next level, unlocks and the loss. */
public class StoryTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Before
    public void atMenu() throws Exception {
        GameHarness.waitForMenu();
    }

    @Test
    public void wonRoundGoesOnToTheNextLevel() throws Exception {
        GameHarness.gameMode(1);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, TetrisCanvas.screenMode);
        assertTrue(TetrisCanvas.introActive);
        assertEquals(5, TetrisCanvas.introTimer);
        assertArrayEquals(new int[]{0, 3}, TetrisCanvas.selectedPieces);
        GameHarness.winRound();
        assertTrue(TetrisCanvas.themeA);
        GameHarness.key(GameHarness.STAR);
        assertEquals(2, TetrisCanvas.levelCode);
        // level 2 asks for the purchase first
        assertTrue(TetrisCanvas.smsPending);
        GameHarness.key(GameHarness.POUND);
    }

    @Test
    public void levelSixUnlocksACharacterAndPast25EndsTheStory() throws Exception {
        Connection.paid = true;
        GameHarness.continueSaved(0, 3, 5);
        GameHarness.key(GameHarness.STAR);
        Connection.paid = false;
        GameHarness.winRound();
        assertEquals(0, TetrisCanvas.unlocked[3]);
        GameHarness.key(GameHarness.STAR);
        assertEquals(6, TetrisCanvas.levelCode);
        assertEquals(1, TetrisCanvas.unlocked[3]);
        assertEquals(4, TetrisCanvas.selectedPieces[1]);
        GameHarness.quitToMenu();

        GameHarness.continueSaved(3, 0, 25);
        GameHarness.winRound();
        GameHarness.key(GameHarness.STAR);
        assertEquals(0, TetrisCanvas.screenMode);
    }

    @Test
    public void lossRetriesTheSameLevel() throws Exception {
        GameHarness.continueSaved(3, 0, 3);
        GameHarness.waitForPlay();
        for (int row = 0; row < 11; row++) {
            TetrisCanvas.board[row][2] = 1;
        }
        GameHarness.waitForResults();
        assertFalse(TetrisCanvas.themeA);
        GameHarness.key(GameHarness.STAR);
        assertEquals(3, TetrisCanvas.levelCode);
        assertFalse(TetrisCanvas.playingActive);
        assertEquals(0, TetrisCanvas.board[10][2]);
        GameHarness.quitToMenu();
    }
}
