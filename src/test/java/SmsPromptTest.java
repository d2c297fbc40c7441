/*
 * Exercises the purchase prompt before paid levels through the emulator's SMS Connection: its paid
 * switch decides the outcome of a send, and its last fields record what was sent. The story prompt
 * is reached by continuing a save at level 2 and the free-play prompt by picking level 61.
 * Purchase flags are big-endian ints in record 1 of the store sms, and savedFlag reads one back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 13: the SMS purchase prompt before paid levels. */
public class SmsPromptTest extends GameHarness {
    @Before
    public void unpaid() {
        Connection.paid = false;
        Connection.lastUrl = null;
    }

    static int savedFlag(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("sms", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Each flag takes 4 bytes, so index 8 starts at byte 32.
        in.skip(index * 4);
        return in.readInt();
    }

    static void promptBeforeStoryLevelTwo() throws Exception {
        // Player 0 against 3 at story level 2 is the first level behind the prompt: item 1, at the
        // price 2 from SMS-Price.
        continueSaved(0, 3, 2);
        waitFor("the prompt", new Condition() {
            public boolean holds() {
                return TetrisCanvas.screenMode == 1 && TetrisCanvas.smsPending;
            }
        });
        assertEquals(1, TetrisCanvas.smsIndex);
        assertEquals("2", TetrisCanvas.smsPrice);
    }

    @Test
    public void poundReturnsWithoutSending() throws Exception {
        promptBeforeStoryLevelTwo();
        key(POUND);
        assertNull(Connection.lastUrl);
        waitForMenu();
    }

    @Test
    public void unpaidSendReturnsToMenuAndKeepsFlagZero() throws Exception {
        promptBeforeStoryLevelTwo();
        key(STAR);
        assertEquals("sms://12345", Connection.lastUrl);
        assertEquals("sms://12345", Connection.lastAddress);
        assertEquals("DM", Connection.lastText);
        assertEquals(0, TetrisCanvas.screenMode);
        // A flag's index is smsIndex minus 1, so prompt 1 keeps flag 0 and prompt 9 writes flag 8.
        assertEquals(0, savedFlag(0));
        waitForMenu();
    }

    @Test
    public void freeLevel61AsksAndPaidSendLoadsTheRound() throws Exception {
        TetrisCanvas.unlocked[0] = 1;
        gameMode(2);
        key(FIRE);
        key(FIRE);
        // Sixty DOWN presses move the level from 1 to 61, the first free level behind a prompt.
        for (int level = 1; level < 61; level++) {
            key(DOWN);
        }
        key(FIRE);
        assertTrue(TetrisCanvas.smsPending);
        assertEquals(9, TetrisCanvas.smsIndex);

        Connection.paid = true;
        key(STAR);
        assertFalse(TetrisCanvas.smsPending);
        // A paid send stores flag 1 at index 8 and the round loads.
        assertEquals(1, savedFlag(8));
        waitForPlay();
        assertEquals(15, TetrisCanvas.fallStep);
        quitToMenu();
    }
}
