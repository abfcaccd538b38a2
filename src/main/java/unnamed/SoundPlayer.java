/*
 * Wraps one MMAPI Player for sounds under /sound/. play loads, prefetches and sets a loop count,
 * and applies GameCanvas2.musicVolume, but it does not start the player. resume starts a
 * prefetched player, stop halts a started one, and close frees it. Only one player is held at a
 * time, so each play closes the previous one.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player;
    private VolumeControl volumeControl;

    /**
     * Any earlier player is closed first. If creation or preparing fails, player is null and
     * setVolume returns without doing anything.
     */
    public final void play(String soundName, String mimeType, int loopCount) {
        close();
        StringBuffer path = new StringBuffer();
        path.append("/sound/");
        path.append(soundName);
        InputStream stream = getClass().getResourceAsStream(path.toString());
        try {
            this.player = Manager.createPlayer(stream, mimeType);
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(loopCount);
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
        // Runs even after a failed load, since setVolume returns at once when player is null.
        setVolume(GameCanvas2.musicVolume);
    }

    /**
     * Maps levels 0 to 4 onto 0, 25, 50, 75 and 100, so 3 gives 75. Any other value leaves the
     * volume as it was.
     */
    private void setVolume(int level) {
        if (this.player == null) {
            return;
        }
        // The short name means the same control (javax.microedition.media.control is implied) and
        // is the one name MicroEmulator's players answer.
        this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        switch (level) {
            case 0:
                this.volumeControl.setLevel(0);
                break;
            case 1:
                this.volumeControl.setLevel(25);
                break;
            case 2:
                this.volumeControl.setLevel(50);
                break;
            case 3:
                this.volumeControl.setLevel(75);
                break;
            case 4:
                this.volumeControl.setLevel(100);
                break;
        }
    }

    public final void stop() {
        // Only a started player is stopped. MMAPI then returns it to PREFETCHED, which is the
        // state resume requires.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void resume() {
        // Nothing plays when musicVolume is 0, which setVolume treats as mute.
        if (GameCanvas2.musicVolume != 0 && this.player != null && this.player.getState() == Player.PREFETCHED) {
            try {
                this.player.stop();
                this.player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reference is cleared after closing so later calls see that no player exists.
     */
    public final void close() {
        if (this.player == null) {
            return;
        }
        this.player.close();
        this.player = null;
    }
}
