import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 7, 8 and 15: playing a round, its menus, the saved game, and taps in a round. */
public class RoundTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Before
    public void atMenu() throws Exception {
        GameHarness.waitForMenu();
    }

    static int filledCells() {
        int filled = 0;
        for (int[] row : TetrisCanvas.board) {
            for (int cell : row) {
                filled += cell != 0 ? 1 : 0;
            }
        }
        return filled;
    }

    @Test
    public void keysMoveRotateDropAndScore() throws Exception {
        GameHarness.storyRound();
        int col = TetrisCanvas.currentPiece[2];
        GameHarness.key(GameHarness.LEFT);
        assertEquals(col - 1, TetrisCanvas.currentPiece[2]);
        GameHarness.key(GameHarness.RIGHT);
        assertEquals(col, TetrisCanvas.currentPiece[2]);
        int row = TetrisCanvas.currentPiece[3];
        GameHarness.key(GameHarness.DOWN);
        assertTrue(TetrisCanvas.currentPiece[3] > row);
        int direction = TetrisCanvas.currentPiece[4];
        GameHarness.key(GameHarness.FIRE);
        assertNotEquals(direction, TetrisCanvas.currentPiece[4]);
        GameHarness.waitForPlay();
        GameHarness.key(GameHarness.UP);
        // the pair locks, settles on the floor and the next one comes
        assertEquals(2, filledCells());
        assertEquals(0, TetrisCanvas.board[9][col] * TetrisCanvas.board[9][col + 1]);
        assertEquals(2, TetrisCanvas.currentPiece[0]);

        GameHarness.waitForPlay();
        TetrisCanvas.board[10][0] = 1;
        TetrisCanvas.board[9][0] = 10;
        GameHarness.key(GameHarness.UP);
        GameHarness.waitFor("the points to count up", new GameHarness.Condition() {
            public boolean holds() {
                return TetrisCanvas.pendingScore <= 0 && TetrisCanvas.pileScore > 0
                        && TetrisCanvas.board[10][0] == 0
                        && TetrisCanvas.highScore >= TetrisCanvas.pileScore;
            }
        });
        GameHarness.quitToMenu();
    }

    @Test
    public void pauseSaveOptionsHoldAndContinue() throws Exception {
        GameHarness.gameMode(1);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitForPlay();
        GameHarness.key(GameHarness.POUND);
        assertTrue(TetrisCanvas.pauseMenuActive);
        GameHarness.key(GameHarness.FIRE);
        assertFalse(TetrisCanvas.pauseMenuActive);

        GameHarness.key(GameHarness.POUND);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertFalse(TetrisCanvas.pauseMenuActive);

        GameHarness.key(GameHarness.POUND);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(TetrisCanvas.optionsActive);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertFalse(TetrisCanvas.vibrationOn);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.POUND);
        assertTrue(TetrisCanvas.pauseMenuActive);
        GameHarness.key(GameHarness.FIRE);

        GameHarness.key(GameHarness.STAR);
        assertTrue(TetrisCanvas.gameOverActive);
        GameHarness.key(GameHarness.LEFT);
        assertFalse(TetrisCanvas.gameOverActive);
        Diamonds.instance.canvas.hideNotify();
        assertTrue(TetrisCanvas.gameOverActive);
        GameHarness.key(GameHarness.LEFT);
        GameHarness.quitToMenu();

        GameHarness.menuRow(2);
        GameHarness.waitForScreen(3);
        GameHarness.key(GameHarness.FIRE);
        assertArrayEquals(new int[]{3, 0}, TetrisCanvas.selectedPieces);
        assertEquals(1, TetrisCanvas.levelCode);
        GameHarness.quitToMenu();
    }

    @Test
    public void tapsRotateMovePauseAndHold() throws Exception {
        GameHarness.storyRound();
        int direction = TetrisCanvas.currentPiece[4];
        GameHarness.tap(60 + TetrisCanvas.currentPiece[2] * 21, 56 + TetrisCanvas.currentPiece[3] * 21 + TetrisCanvas.dropOffset);
        assertNotEquals(direction, TetrisCanvas.currentPiece[4]);
        int col = TetrisCanvas.currentPiece[2];
        GameHarness.tap(10, 56 + TetrisCanvas.currentPiece[3] * 21 + TetrisCanvas.dropOffset);
        assertEquals(col - 1, TetrisCanvas.currentPiece[2]);

        GameHarness.tap(220, 300);
        assertTrue(TetrisCanvas.pauseMenuActive);
        GameHarness.tap(120, 100);
        assertFalse(TetrisCanvas.pauseMenuActive);
        GameHarness.tap(20, 300);
        assertTrue(TetrisCanvas.gameOverActive);
        GameHarness.tap(120, 160);
        GameHarness.waitFor("the overlay to slide away", new GameHarness.Condition() {
            public boolean holds() {
                return !TetrisCanvas.gameOverActive;
            }
        });
        GameHarness.quitToMenu();
    }
}
