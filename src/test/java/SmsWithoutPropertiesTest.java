import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 13: without the SMS application properties the prompt says the read failed. */
public class SmsWithoutPropertiesTest {
    @Test
    public void readFailedNoticeAndAnyKeyReturns() throws Exception {
        GameHarness.start("");
        GameHarness.continueSaved(0, 3, 2);
        GameHarness.waitFor("the read-failed notice", new GameHarness.Condition() {
            public boolean holds() {
                return TetrisCanvas.smsPending && !TetrisCanvas.smsReady;
            }
        });
        GameHarness.key(GameHarness.STAR);
        assertNull(Connection.lastUrl);
        assertFalse(TetrisCanvas.screenMode == 1);
        GameHarness.waitForMenu();
    }
}
