/*
 * Walks story mode: the first pairing is 0 against 3 with introTimer at 5, and a win moves to
 * level 2 behind the purchase prompt. Winning level 5 sets unlocked[3] and makes 4 the next
 * opponent, and winning level 25 ends at the menu. A loss replays the same level on a cleared
 * board. STAR on the results screen moves on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 4: story mode, its results screen, the next level, unlocks and the loss. */
public class StoryTest extends GameHarness {
    @Test
    public void wonRoundGoesOnToTheNextLevel() throws Exception {
        gameMode(1);
        key(FIRE);
        assertEquals(1, TetrisCanvas.screenMode);
        assertTrue(TetrisCanvas.introActive);
        assertEquals(5, TetrisCanvas.introTimer);
        assertArrayEquals(new int[]{0, 3}, TetrisCanvas.selectedCharacters);
        winRound();
        assertTrue(TetrisCanvas.roundWon);
        key(STAR);
        assertEquals(2, TetrisCanvas.levelCode);
        // level 2 asks for the purchase first
        assertTrue(TetrisCanvas.smsPending);
        key(POUND);
    }

    @Test
    public void levelSixUnlocksACharacterAndPast25EndsTheStory() throws Exception {
        Connection.paid = true;
        continueSaved(0, 3, 5);
        // With paid set, STAR on the level 5 prompt buys it and the round loads; paid is then
        // reset so later sends fail again.
        key(STAR);
        Connection.paid = false;
        winRound();
        assertEquals(0, TetrisCanvas.unlocked[3]);
        key(STAR);
        assertEquals(6, TetrisCanvas.levelCode);
        assertEquals(1, TetrisCanvas.unlocked[3]);
        assertEquals(4, TetrisCanvas.selectedCharacters[1]);
        quitToMenu();

        // Winning level 25 ends the story and leads to the menu instead of a next round.
        continueSaved(3, 0, 25);
        winRound();
        key(STAR);
        assertEquals(0, TetrisCanvas.screenMode);
    }

    @Test
    public void lossRetriesTheSameLevel() throws Exception {
        continueSaved(3, 0, 3);
        waitForPlay();
        // Filling column 2 up to row 0 loses the round without a key press.
        for (int row = 0; row < 11; row++) {
            TetrisCanvas.board[row][2] = 1;
        }
        waitForResults();
        assertFalse(TetrisCanvas.roundWon);
        key(STAR);
        assertEquals(3, TetrisCanvas.levelCode);
        assertFalse(TetrisCanvas.resultsActive);
        assertEquals(0, TetrisCanvas.board[10][2]);
        quitToMenu();
    }
}
