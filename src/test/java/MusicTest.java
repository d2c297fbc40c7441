import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 14: with music on, the menu, round and result tracks each reach a started player. */
public class MusicTest {
    static Player waitForTrack(final Player previous) throws InterruptedException {
        GameHarness.waitFor("a new track", new GameHarness.Condition() {
            public boolean holds() {
                Player player = MidiPlayer.player;
                return player != null && player != previous && player.getState() == Player.STARTED;
            }
        });
        return MidiPlayer.player;
    }

    @Test
    public void eachScreenPlaysItsTrack() throws Exception {
        GameHarness.start();
        assertNull(MidiPlayer.player);
        GameHarness.menuRow(3);
        GameHarness.waitForScreen(4);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.POUND);
        Player menu = waitForTrack(null);
        GameHarness.gameMode(1);
        GameHarness.key(GameHarness.FIRE);
        // the countdown is silent
        GameHarness.waitFor("the menu track to stop", new GameHarness.Condition() {
            public boolean holds() {
                return MidiPlayer.player == null;
            }
        });
        Player round = waitForTrack(menu);
        GameHarness.winRound();
        Player results = waitForTrack(round);
        GameHarness.key(GameHarness.POUND);
        assertNotSame(results, waitForTrack(results));
    }
}
