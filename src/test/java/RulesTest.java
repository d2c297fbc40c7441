/*
 * Checks the board rules by calling the canvas's static rule methods directly while the game idles
 * at the menu: gravity, bomb clears and their scoring, rotation kicks, locking and speed-up,
 * next-pair rolls and digit splitting. The board has 11 rows, row 0 at the top, and 7 columns.
 * emptyBoard resets it and related fields before each test so every rule starts from a known
 * state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The board rules that a round rests on, run on the game's own board while it sits in the menu. */
public class RulesTest extends GameHarness {
    @Before
    public void emptyBoard() {
        for (int[] row : TetrisCanvas.board) {
            java.util.Arrays.fill(row, 0);
        }
        TetrisCanvas.pendingScore = 0;
        TetrisCanvas.speedUpState = 0;
        TetrisCanvas.tutorialActive = false;
        // bagPieces is reset to a fixed list so every test rolls from the same kinds.
        TetrisCanvas.bagPieces = new int[]{1, 2, 3, 4, 5, 10, 11, 12};
    }

    static int[] column(int col) {
        // Copies a column top to bottom, so a settled column ends with its blocks at the high
        // indices.
        int[] cells = new int[11];
        for (int row = 0; row < 11; row++) {
            cells[row] = TetrisCanvas.board[row][col];
        }
        return cells;
    }

    @Test
    public void gravityClosesGapsAndClearingCellsHoldUp() {
        TetrisCanvas.board[2][0] = 3;
        TetrisCanvas.board[5][0] = 4;
        TetrisCanvas.board[0][1] = 2;
        // 20 is a clearing cell: dropBlocks leaves it on row 10 and the 2 from row 0 falls onto it
        // at row 9.
        TetrisCanvas.board[10][1] = 20;
        TetrisCanvas.dropBlocks();
        // Column 0 packs down in order, 3 from row 2 and 4 from row 5 ending at rows 9 and 10.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4}, column(0));
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 20}, column(1));
    }

    @Test
    public void bombTenClearsOnlyTheConnectedBlocksOfTheColourUnderIt() {
        // Bomb 10 sits on a 2; the three 2s joined to it by sides are cleared, and the 2 at column
        // 3 is cut off by the 3 at column 2.
        TetrisCanvas.board[9][0] = 10;
        TetrisCanvas.board[10][0] = 2;
        TetrisCanvas.board[10][1] = 2;
        TetrisCanvas.board[9][1] = 2;
        TetrisCanvas.board[10][2] = 3;
        TetrisCanvas.board[10][3] = 2;
        TetrisCanvas.pendingScore = 5;
        TetrisCanvas.resolveBlocks();
        // A cleared cell reads as its value plus 12: bomb 10 becomes 22 and each cleared 2 becomes
        // 14.
        assertEquals(22, TetrisCanvas.board[9][0]);
        assertEquals(14, TetrisCanvas.board[10][0]);
        assertEquals(14, TetrisCanvas.board[10][1]);
        assertEquals(14, TetrisCanvas.board[9][1]);
        assertEquals(3, TetrisCanvas.board[10][2]);
        assertEquals(2, TetrisCanvas.board[10][3]);
        // three cleared: base 9, 9 + (9 - 1) * 2 = 25 points
        assertEquals(5 + 25, TetrisCanvas.pendingScore);
        // A clear resets pieceCount to 0.
        assertEquals(0, TetrisCanvas.pieceCount);
    }

    @Test
    public void bombElevenClearsTheColourEverywhere() {
        // Bomb 11 rests on a 4, so every 4 on the board is cleared, joined or not, even the one at
        // row 0 column 3; the 5 stays.
        TetrisCanvas.board[9][6] = 11;
        TetrisCanvas.board[10][6] = 4;
        TetrisCanvas.board[10][0] = 4;
        TetrisCanvas.board[0][3] = 4;
        TetrisCanvas.board[10][1] = 5;
        TetrisCanvas.pendingScore = 10;
        TetrisCanvas.resolveBlocks();
        assertEquals(23, TetrisCanvas.board[9][6]);
        assertEquals(16, TetrisCanvas.board[10][6]);
        assertEquals(16, TetrisCanvas.board[10][0]);
        assertEquals(16, TetrisCanvas.board[0][3]);
        assertEquals(5, TetrisCanvas.board[10][1]);
        // scored like bomb 10, whatever is still pending: 9 + (9 - 1) * 2 = 25 points
        assertEquals(10 + 25, TetrisCanvas.pendingScore);
    }

    @Test
    public void bombsOnTheBottomRowClearOnlyThemselves() {
        // With nothing under them, the bottom-row bombs clear only their own cells, 10 to 22 and
        // 11 to 23, score nothing, and the 1 between them stays.
        TetrisCanvas.board[10][0] = 10;
        TetrisCanvas.board[10][1] = 1;
        TetrisCanvas.board[10][2] = 11;
        TetrisCanvas.resolveBlocks();
        assertArrayEquals(new int[]{22, 1, 23, 0, 0, 0, 0}, TetrisCanvas.board[10]);
        assertEquals(0, TetrisCanvas.pendingScore);
    }

    static void piece(int first, int col, int row, int direction, int partner) {
        // Field 0 is set to 2, then come the first kind, column, row, direction and partner kind.
        TetrisCanvas.currentPiece = new int[]{2, first, col, row, direction, partner};
    }

    @Test
    public void rotationKicksOffTheWallsAndRowZero() {
        piece(1, 0, 3, 2, 2);
        // movePiece(-5) rotates, turning direction 2 to 3, 4 to 1 and 3 to 4; the pair is pushed
        // from column 0 to 1, from column 6 to 5, and from row 0 down to row 1.
        TetrisCanvas.movePiece(-5);
        assertArrayEquals(new int[]{2, 1, 1, 3, 3, 2}, TetrisCanvas.currentPiece);
        piece(1, 6, 3, 4, 2);
        TetrisCanvas.movePiece(-5);
        assertArrayEquals(new int[]{2, 1, 5, 3, 1, 2}, TetrisCanvas.currentPiece);
        piece(1, 3, 0, 3, 2);
        TetrisCanvas.movePiece(-5);
        assertArrayEquals(new int[]{2, 1, 3, 1, 4, 2}, TetrisCanvas.currentPiece);
        // boxed in, the turn is refused
        TetrisCanvas.board[3][2] = 1;
        TetrisCanvas.board[3][4] = 1;
        TetrisCanvas.board[2][2] = 1;
        TetrisCanvas.board[2][3] = 1;
        TetrisCanvas.board[4][4] = 1;
        piece(1, 3, 3, 2, 2);
        TetrisCanvas.movePiece(-5);
        // When every kicked position is blocked, direction and column stay at 2 and 3.
        assertEquals(2, TetrisCanvas.currentPiece[4]);
        assertEquals(3, TetrisCanvas.currentPiece[2]);
    }

    @Test
    public void lockingStoresThePairAndASpeedUpBlockQuickensFalling() {
        TetrisCanvas.nextPiece = new int[]{0, 1, 1, 2};
        // Kind 12 on row 10 with partner 3 in direction 1 sits beside it at column 3, so stepDown
        // locks both; kind 12 sets speedUpState to 2, and the next pair becomes current at column
        // 3, row 0.
        piece(12, 2, 10, 1, 3);
        TetrisCanvas.stepDown();
        assertEquals(12, TetrisCanvas.board[10][2]);
        assertEquals(3, TetrisCanvas.board[10][3]);
        assertEquals(2, TetrisCanvas.speedUpState);
        assertArrayEquals(new int[]{2, 1, 3, 0, 1, 2}, TetrisCanvas.currentPiece);

        TetrisCanvas.fallStep = 1;
        TetrisCanvas.dropOffset = 0;
        TetrisCanvas.fastFallOn = true;
        TetrisCanvas.stepDown();
        TetrisCanvas.fastFallOn = false;
        // With fallStep 1, speedUpState 2 and fast fall on, one stepDown moves dropOffset from 0
        // to 3.
        assertEquals(1 + 1 + 1, TetrisCanvas.dropOffset);
    }

    /** Locks a plain pair, which rolls the two kinds of the next one. */
    static int[] rollNext() {
        piece(1, 0, 0, 1, 2);
        // lockPiece stores the pair and rolls nextPiece, whose two kinds sit in fields 1 and 3.
        TetrisCanvas.lockPiece(0, 0, 1);
        return new int[]{TetrisCanvas.nextPiece[1], TetrisCanvas.nextPiece[3]};
    }

    @Test
    public void rollsFollowTheChanceThresholdsWithOneSpeedUpBlock() {
        // A at 99 gives only kinds below 6; A at -1 with B at 100 gives two 10s, C gives two 11s,
        // and D gives 12 for the first kind only while the second stays below 6.
        TetrisCanvas.pieceChanceA = 99;
        TetrisCanvas.pieceChanceB = 0;
        TetrisCanvas.pieceChanceC = 0;
        TetrisCanvas.pieceChanceD = 0;
        for (int roll = 0; roll < 5; roll++) {
            int[] kinds = rollNext();
            assertTrue(kinds[0] < 6 && kinds[1] < 6);
        }
        TetrisCanvas.pieceChanceA = -1;
        TetrisCanvas.pieceChanceB = 100;
        assertArrayEquals(new int[]{10, 10}, rollNext());
        TetrisCanvas.pieceChanceB = 0;
        TetrisCanvas.pieceChanceC = 100;
        assertArrayEquals(new int[]{11, 11}, rollNext());
        TetrisCanvas.pieceChanceC = 0;
        TetrisCanvas.pieceChanceD = 100;
        int[] kinds = rollNext();
        assertEquals(12, kinds[0]);
        assertTrue(kinds[1] < 6);
    }

    @Test
    public void toDigitsPadsAndKeepsTheLowDigits() {
        // toDigits pads with leading zeros, keeps the lowest digits when the number is too long,
        // so 1234567 in 6 gives 234567, and turns -5 into 0 5.
        assertArrayEquals(new int[]{0, 0, 0, 0, 4, 2}, TetrisCanvas.toDigits(42, 6));
        assertArrayEquals(new int[]{2, 3, 4, 5, 6, 7}, TetrisCanvas.toDigits(1234567, 6));
        assertArrayEquals(new int[]{0, 5}, TetrisCanvas.toDigits(-5, 2));
    }
}
