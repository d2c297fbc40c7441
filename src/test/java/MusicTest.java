/*
 * Follows MidiPlayer.player through a session with music on: each screen change must bring a new
 * player that reaches STARTED, and the countdown before play has none. waitForTrack returns the
 * new player so the next wait can demand a different one.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 14: with music on, the menu, round and result tracks each reach a started player. */
public class MusicTest extends GameHarness {
    static Player waitForTrack(final Player previous) throws InterruptedException {
        waitFor("a new track", new Condition() {
            public boolean holds() {
                Player player = MidiPlayer.player;
                return player != null && player != previous && player.getState() == Player.STARTED;
            }
        });
        return MidiPlayer.player;
    }

    @Test
    public void eachScreenPlaysItsTrack() throws Exception {
        assertNull(MidiPlayer.player);
        menuRow(3);
        waitForScreen(4);
        // Music starts off, as the null player shows; FIRE on the options' first row turns it on,
        // and POUND back to the menu starts the menu track.
        key(FIRE);
        key(POUND);
        Player menu = waitForTrack(null);
        gameMode(1);
        key(FIRE);
        // the countdown is silent
        waitFor("the menu track to stop", new Condition() {
            public boolean holds() {
                return MidiPlayer.player == null;
            }
        });
        Player round = waitForTrack(menu);
        winRound();
        Player results = waitForTrack(round);
        key(POUND);
        assertNotSame(results, waitForTrack(results));
    }
}
