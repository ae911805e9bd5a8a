import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the canvas on the first start (the canvas makes itself current and starts
 * its own thread) and plays the sound clips GameCanvas holds. Sound 28 is the vibration, not a clip.
 */
public final class GloftDIT2 extends MIDlet {
    public static GloftDIT2 instance;
    public static MIDlet splashSource;
    public static final int VIBRATE_TIME = 300;

    /**
     * instance is set here, before startApp makes the canvas, because its constructor reads it.
     */
    public GloftDIT2() {
        instance = this;
        splashSource = this;
    }

    public static GloftDIT2 getInstance() {
        return instance;
    }

    public final void startApp() {
        // startApp runs again on every resume. The canvas is made only once and afterwards is just
        // shown again.
        if (GameCanvas.instance == null) {
            new GameCanvas();
        } else {
            GameCanvas.instance.makeCurrent();
        }
    }

    public final void pauseApp() {
    }

    /**
     * GameCanvas.run calls this once quitRequested is set; it is the only way out of the game.
     */
    public final void destroyApp(boolean unconditional) {
        stopSound();
        notifyDestroyed();
    }

    /**
     * The volume stored by Screens.setSoundVolume (1..5) is scaled by 20 to the 0..100 level of
     * VolumeControl. A clip that is not loaded plays nothing. Sound 28 vibrates only while the
     * vibration setting (alertEnabled) is on: GameCanvas.playSound passes every sound when sound is on.
     */
    public static void playSound(int sound, int loops) {
        if (sound == 28) {
            if (GameCanvas.alertEnabled) {
                Display.getDisplay(instance).vibrate(VIBRATE_TIME);
            }
            return;
        }
        if (GameCanvas.sounds == null || GameCanvas.sounds[sound] == null) {
            return;
        }
        // Only one clip plays at a time. The previous player is stopped and closed before the new
        // one is built.
        stopSound();
        try {
            ByteArrayInputStream stream = GameCanvas.sounds[sound];
            // The stream is kept and shared between plays, so it is rewound to its mark before
            // each use. Otherwise a clip played before would start at its end.
            stream.reset();
            Player player = Manager.createPlayer(stream, GameCanvas.soundMimeTypes[GameCanvas.soundTypes[sound]]);
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(GameCanvas.soundVolumes[sound] * 20);
            }
            // The player is stored before start, so stopSound can still reach and close it if
            // start throws.
            GameCanvas.player = player;
            GameCanvas.currentSound = sound;
            player.start();
        } catch (Exception e) {
            Debug.logError(e, "PlaySound(" + sound + ")");
        }
    }

    public static void stopSound() {
        Player player = GameCanvas.player;
        if (player == null) {
            return;
        }
        // Cleared first, so a second call returns at once and never stops the same player twice.
        GameCanvas.player = null;
        try {
            player.stop();
        } catch (Exception e) {
            Debug.logError(e, "StopSound()");
        }
        // This runs even when stop threw, because it sits outside the try.
        player.close();
    }
}
