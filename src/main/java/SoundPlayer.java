/*
 * Plays short MIDI tracks through one MMAPI Player at a time. The constructor reads every track
 * resource fully into memory. playLooped stops current playback and reuses the realized player
 * when the same track is asked for again; otherwise it builds a new player from the cached bytes.
 * It then restarts the player from time zero. Playback is skipped when the attached settings turn
 * music off. vibrate also checks the settings and that a screen is showing. currentTrack is
 * static, so all instances share it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer {
    public static int currentTrack = 0;
    public GameScreen settings;
    private MIDlet midlet;
    private final String[] trackPaths;
    private byte[][] trackData;
    private Player player;
    public boolean vibrationDisabled;

    public SoundPlayer(MIDlet midlet) {
        this.trackPaths = new String[]{"/gameover.mid", "/levelcompleted.mid",
                                       "/hit.mid", "/click02.mid",
                                       "/dogbark.mid", "/fall3.mid",
                                       "/levelfailed.mid", "/intro_L2.mid"};
        this.vibrationDisabled = false;
        this.midlet = midlet;
        this.loadTracks();
    }

    public final void play(int idx) {
        this.playLooped(idx, 1);
    }

    private void loadTracks() {
        this.trackData = new byte[this.trackPaths.length][];

        for (int track = 0; track < this.trackPaths.length; ++track) {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.trackPaths[track]));

            try {
                this.trackData[track] = new byte[stream.available()];
                stream.readFully(this.trackData[track]);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Frees the player, so the next playLooped must build a new one. With no player held it
     * returns after the stop step.
     */
    public final void release() throws MediaException {
        this.stopPlayback();
        if (this.player != null) {
            this.player.deallocate();
            this.player.close();
            this.player = null;
        }

    }

    /**
     * Any failure while creating or realizing the player is printed and swallowed. playLooped then
     * fails on its next player call, and its catch releases whatever is left.
     */
    private void createPlayer(int idx) throws MediaException {
        ByteArrayInputStream stream = new ByteArrayInputStream(this.trackData[idx]);

        try {
            this.player = Manager.createPlayer(stream, "audio/midi");
            this.player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * A track other than the last one played releases the old player first. The same track builds
     * a player only if none is held, for example after a release or after the host closed it.
     */
    private void prepareTrack(int idx) {
        try {
            if (idx != currentTrack) {
                this.release();
                this.createPlayer(idx);
            } else if (this.player == null) {
                this.createPlayer(idx);
            }

        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * loopCount goes straight to Player.setLoopCount, so 1 plays once and -1 repeats until
     * stopped; play passes 1.
     */
    public final void playLooped(int idx, int loopCount) {
        boolean musicOn = true;
        // With no settings attached, music counts as on.
        if (this.settings != null) {
            musicOn = this.settings.musicOn;
        }

        if (musicOn) {
            // An index outside the track list is ignored, and whatever is playing keeps playing.
            if (idx >= 0 && idx < this.trackPaths.length) {
                this.stopPlayback();

                try {
                    this.prepareTrack(idx);
                    this.player.setLoopCount(loopCount);
                    this.player.setMediaTime(0L);
                    this.player.start();
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        this.release();
                    } catch (MediaException ignored) {
                        ;
                    }
                }

                // Recorded even when starting failed. A retry of the same index then builds a new
                // player only because the failure path released the old one.
                currentTrack = idx;
            }
        }
    }

    public final void stop() {
        this.stopPlayback();
    }

    /**
     * Only stops playback; the player stays realized for reuse. The host closes a player at the
     * end of its last loop: that one is dropped like a released one, so the next play builds anew.
     */
    private void stopPlayback() {
        if (this.player != null && this.player.getState() == Player.CLOSED) {
            this.player = null;
        }
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Vibrates for 300 ms only when vibration is not disabled here, the settings allow it, and a
     * displayable is current and shown. Any exception from the display call is ignored.
     */
    public final void vibrate() {
        if (!this.vibrationDisabled) {
            if (this.settings.vibrationOn) {
                try {
                    Display display = Display.getDisplay(this.midlet);
                    Displayable current = display.getCurrent();
                    if (current == null || !current.isShown()) {
                        return;
                    }

                    display.vibrate(300);
                } catch (Exception e) {
                    ;
                }

            }
        }
    }
}
