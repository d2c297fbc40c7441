/*
 * Drives free play, mode row 2, from character selection through the level picker into a round. It
 * checks that the level wraps between 1 and 99 both ways and that a won level-99 round returns to
 * the main menu. Both tests go through pickTwoAgainstFour, so they rely on its exact key order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: free play picks two unlocked characters and a level 1 to 99, then plays at its speed. */
public class FreePlayTest extends GameHarness {
    /** Unlocks characters 2 and 4, as story mode does, and picks them as player and opponent. */
    static void pickTwoAgainstFour() {
        TetrisCanvas.unlocked[2] = 1;
        TetrisCanvas.unlocked[4] = 1;
        // The cursor moves assume characters 2 and 4 are unlocked; the first FIRE picks the player
        // and the second the opponent.
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        key(UP);
        key(RIGHT);
        key(FIRE);
    }

    @Test
    public void lockedNoticeThenPicksLevelAndPlays() throws Exception {
        gameMode(2);
        // The first FIRE picks a locked character, so the notice shows as selectStage 3 and LEFT
        // returns to stage 0.
        key(FIRE);
        assertEquals(3, TetrisCanvas.selectStage);
        key(LEFT);
        assertEquals(0, TetrisCanvas.selectStage);

        pickTwoAgainstFour();
        assertArrayEquals(new int[]{2, 4}, TetrisCanvas.selectedCharacters);
        assertEquals(2, TetrisCanvas.selectStage);
        assertEquals(1, TetrisCanvas.currentLevel);
        key(UP);
        assertEquals(99, TetrisCanvas.currentLevel);
        key(DOWN);
        assertEquals(1, TetrisCanvas.currentLevel);
        key(FIRE);
        waitForPlay();
        // Level 1 has levelCode 0, so it takes the first speed table entry and shows as the digits
        // 0 1.
        assertEquals(0, TetrisCanvas.levelCode);
        assertEquals(TetrisCanvas.levelSpeedTable[0], TetrisCanvas.fallStep);
        assertArrayEquals(new int[]{0, 1}, TetrisCanvas.levelDigits);
    }

    @Test
    public void winningLevel99GoesBackToTheMenu() throws Exception {
        // the flag for free levels 61 to 99 is already sent
        TetrisCanvas.smsSent[8] = 1;
        gameMode(2);
        pickTwoAgainstFour();
        key(UP);
        assertEquals(99, TetrisCanvas.currentLevel);
        key(FIRE);
        winRound();
        key(STAR);
        assertEquals(0, TetrisCanvas.screenMode);
        waitForMenu();
    }
}
