/*
 * Stand-in for Nokia's UI API class Sound, which no registry serves here. It hands the sound's
 * bytes on to MMAPI (javax.microedition.media, served by MicroEmulator) as a WAV player. Where no
 * player can be made, as on a machine with no audio device, the sound stays silent.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private Player player = null;

    /**
     * type is ignored here, so every sound is read as WAV, unlike Nokia's class, which also takes
     * tone data.
     */
    public Sound(byte[] data, int type) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    public void play(int loop) {
        try {
            if (player != null) {
                player.setLoopCount(loop);
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            if (player != null) player.stop();
        } catch (Throwable e) {
        }
    }
}
