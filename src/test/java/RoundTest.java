/*
 * Plays real rounds through the harness: moving, rotating and dropping the pair, scoring a bomb
 * clear, the pause menu's rows, options and hold, the save that continue reads back, and the same
 * controls by taps. Each test ends with quitToMenu so the next one starts at the main menu.
 * filledCells counts the nonzero board cells to show how many blocks a lock left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6, 7, 8 and 15: playing a round, its menus, the saved game, and taps in a round. */
public class RoundTest extends GameHarness {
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
        storyRound();
        // In the layout RulesTest.piece uses, currentPiece index 2 is the column, 3 the row and 4
        // the direction.
        int col = TetrisCanvas.currentPiece[2];
        key(LEFT);
        assertEquals(col - 1, TetrisCanvas.currentPiece[2]);
        key(RIGHT);
        assertEquals(col, TetrisCanvas.currentPiece[2]);
        int row = TetrisCanvas.currentPiece[3];
        key(DOWN);
        assertTrue(TetrisCanvas.currentPiece[3] > row);
        int direction = TetrisCanvas.currentPiece[4];
        key(FIRE);
        assertNotEquals(direction, TetrisCanvas.currentPiece[4]);
        waitForPlay();
        key(UP);
        // the pair locks, settles on the floor and the next one comes
        assertEquals(2, filledCells());
        assertEquals(0, TetrisCanvas.board[9][col] * TetrisCanvas.board[9][col + 1]);
        // The next pair shows 2 in field 0, the same value RulesTest.piece gives a falling pair.
        assertEquals(2, TetrisCanvas.currentPiece[0]);

        waitForPlay();
        // Uses the same bomb set-up as winRound but leaves scoreOffset alone.
        TetrisCanvas.board[10][0] = 1;
        TetrisCanvas.board[9][0] = 10;
        key(UP);
        waitFor("the points to count up", new Condition() {
            public boolean holds() {
                // The wait ends once pending points are used up, the pile shows points, the bottom
                // cell is cleared and highScore has caught up with pileScore.
                return TetrisCanvas.pendingScore <= 0 && TetrisCanvas.pileScore > 0
                        && TetrisCanvas.board[10][0] == 0
                        && TetrisCanvas.highScore >= TetrisCanvas.pileScore;
            }
        });
        quitToMenu();
    }

    @Test
    public void pauseSaveOptionsHoldAndContinue() throws Exception {
        gameMode(1);
        // RIGHT picks the second story pairing, which the save later reads back as characters 3
        // and 0 at level code 1.
        key(RIGHT);
        key(FIRE);
        waitForPlay();
        key(POUND);
        assertTrue(TetrisCanvas.pauseMenuActive);
        // FIRE on the first pause row closes the menu; the second row also closes it and leaves
        // the save that continue reads later, and the third opens options.
        key(FIRE);
        assertFalse(TetrisCanvas.pauseMenuActive);

        key(POUND);
        key(DOWN);
        key(FIRE);
        assertFalse(TetrisCanvas.pauseMenuActive);

        key(POUND);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertTrue(TetrisCanvas.optionsActive);
        key(DOWN);
        // FIRE on the options' second row switches vibration off.
        key(FIRE);
        assertFalse(TetrisCanvas.vibrationOn);
        key(FIRE);
        key(POUND);
        assertTrue(TetrisCanvas.pauseMenuActive);
        key(FIRE);

        // STAR shows the hold overlay and LEFT clears it, but hideNotify brings it back, so LEFT
        // is pressed again before quitting.
        key(STAR);
        assertTrue(TetrisCanvas.holdActive);
        key(LEFT);
        assertFalse(TetrisCanvas.holdActive);
        Diamonds.instance.canvas.hideNotify();
        assertTrue(TetrisCanvas.holdActive);
        key(LEFT);
        quitToMenu();

        menuRow(2);
        waitForScreen(3);
        key(FIRE);
        assertArrayEquals(new int[]{3, 0}, TetrisCanvas.selectedCharacters);
        assertEquals(1, TetrisCanvas.levelCode);
        quitToMenu();
    }

    @Test
    public void tapsRotateMovePauseAndHold() throws Exception {
        storyRound();
        int direction = TetrisCanvas.currentPiece[4];
        // Board cells are 21 pixels square with the field's corner at 60, 56 plus dropOffset, so
        // this tap hits the pair and rotates it; x 10 on the pair's row moves it one column left.
        tap(60 + TetrisCanvas.currentPiece[2] * 21, 56 + TetrisCanvas.currentPiece[3] * 21 + TetrisCanvas.dropOffset);
        assertNotEquals(direction, TetrisCanvas.currentPiece[4]);
        int col = TetrisCanvas.currentPiece[2];
        tap(10, 56 + TetrisCanvas.currentPiece[3] * 21 + TetrisCanvas.dropOffset);
        assertEquals(col - 1, TetrisCanvas.currentPiece[2]);

        // Lower right opens the pause menu and a mid-screen tap closes it; lower left shows the
        // hold overlay, which slides away over several frames after a tap, hence the wait.
        tap(220, 300);
        assertTrue(TetrisCanvas.pauseMenuActive);
        tap(120, 100);
        assertFalse(TetrisCanvas.pauseMenuActive);
        tap(20, 300);
        assertTrue(TetrisCanvas.holdActive);
        tap(120, 160);
        waitFor("the overlay to slide away", new Condition() {
            public boolean holds() {
                return !TetrisCanvas.holdActive;
            }
        });
        quitToMenu();
    }
}
