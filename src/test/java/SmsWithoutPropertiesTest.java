/*
 * Starts with no SMS properties in the JAD, so the prompt before story level 2 stays not ready:
 * STAR sends nothing and leads back to the menu instead of into the round.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 13: without the SMS application properties the prompt says the read failed. */
public class SmsWithoutPropertiesTest extends GameHarness {
    @BeforeClass
    public static void startOnce() throws Exception {
        start("");
    }

    @Test
    public void readFailedNoticeAndAnyKeyReturns() throws Exception {
        continueSaved(0, 3, 2);
        waitFor("the read-failed notice", new Condition() {
            public boolean holds() {
                return TetrisCanvas.smsPending && !TetrisCanvas.smsReady;
            }
        });
        key(STAR);
        assertNull(Connection.lastUrl);
        assertFalse(TetrisCanvas.screenMode == 1);
        waitForMenu();
    }
}
