import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
    public static Player player;
    public static MidiPlayer instance = new MidiPlayer();

    public void load(String arquivoMidi, int repete) {
        try {
            // Only one player is kept, so the previous one is closed before loading another.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            InputStream iS = getClass().getResourceAsStream(arquivoMidi);
            player = Manager.createPlayer(iS, "audio/midi");
            player.realize();
            player.prefetch();
            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }
            // Set before start; -1 loops forever.
            player.setLoopCount(repete);
            iS = null;
        } catch (Exception ex) {
            System.out.println("erro CreateMidi:" + arquivoMidi);
        }
    }

    public static void play(String arquivoMidi, int repete) {
        try {
            instance.load(arquivoMidi, repete);
            // If load failed, player may be null, and that failure is caught here.
            player.start();
        } catch (Exception ex) {
            System.out.println("erro PlayMidi:" + arquivoMidi);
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
