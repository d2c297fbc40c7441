/*
 * Selects main menu row 5, waits until the emulator no longer runs this MIDlet, then reads back
 * the high score as the first int of Save_0's record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: main menu row 5 saves Save_0 and closes the MIDlet. */
public class ExitTest extends GameHarness {
    @Test
    public void exitRowSavesAndCloses() throws Exception {
        TetrisCanvas.highScore = 42;
        // Four DOWN presses reach row 5 only if the highlight starts on row 1.
        for (int row = 1; row < 5; row++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the exit", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Diamonds.instance;
            }
        });
        assertNotSame(Diamonds.instance, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("Save_0", false);
        assertEquals(42, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
    }
}
