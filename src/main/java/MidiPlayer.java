import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
    public static Player player;
    public static MidiPlayer instance = new MidiPlayer();

    public void load(String midiFile, int loopCount) {
        try {
            // Only one player is kept, so the previous one is closed before loading another.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            InputStream stream = getClass().getResourceAsStream(midiFile);
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }
            // Set before start; -1 loops forever.
            player.setLoopCount(loopCount);
        } catch (Exception ex) {
            System.out.println("erro CreateMidi:" + midiFile);
        }
    }

    public static void play(String midiFile, int loopCount) {
        try {
            instance.load(midiFile, loopCount);
            // If load failed, player may be null, and that failure is caught here.
            player.start();
        } catch (Exception ex) {
            System.out.println("erro PlayMidi:" + midiFile);
        }
    }

    public static void release() {
        try { 
            // A null player throws here and is swallowed, so repeated calls are harmless.
            player.close();
            player = null;
        } catch (Exception ex) {
        }
    }
}
