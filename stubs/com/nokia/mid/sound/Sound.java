package com.nokia.mid.sound;

/**
 * Stand-in for the handset's Nokia tone player, which no registry serves. It keeps the tune, the
 * gain and whether it plays; it makes no sound.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private int gain = 255;
    private int loops = 0;
    private boolean playing = false;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * loop 0 repeats the tune until stop.
     */
    public void play(int loop) {
        this.loops = loop;
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }
}
