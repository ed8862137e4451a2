/*
 * Builds one looping tone sequence from a hex string and starts or stops it, with the static
 * playing flag keeping repeated calls from restarting or stopping it twice.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

/**
 * The Sound and its playing flag are static, so all instances share one tune, which the first
 * constructor makes.
 */
public class SoundPlayer {
    private static Sound sound;

    /**
     * 是否正在播放
     */
    public static boolean playing = false;

    public SoundPlayer() {
        // Later instances reuse the existing Sound, so decoding and setting the gain are repeated
        // only until one attempt succeeds.
        if (sound != null) {
            return;
        }
        try {
            // 通过将十六进制字符串解码到字节数组来创建声音
            sound = new Sound(decodeHex(
                        "024a3a400400c51c826c38c34c30c26426c38c34c30c2a42b02ac491620e30d3124d84d84d84d85584d8458834c308493420e30e30e20e30e30e20e3124d8830d350384491611611691811620e30e30e40e40e30d30d30e30d2124d0838c38c38838c38c38838c493620c34d40e11245845845a460458838c38c390390493613611620d30c21261800"),
                    Sound.FORMAT_TONE);
            sound.setGain(200);
        } catch (Exception e) {
            // Failures are only printed, and sound stays null.
            e.printStackTrace();
        }
    }

    public void play() {
        // 如果没有设置标志
        if (!playing) {
            // 设置标志
            playing = true;
            // 循环播放音乐
            sound.play(0);
        }
    }

    public void stop() {
        // 如果设置了标志
        if (playing) {
            // 清除标志
            playing = false;
            // 停止播放音乐
            sound.stop();
        }
    }

    // 将十六进制字符串解码为字节数组
    private byte[] decodeHex(String s) throws Exception {
        // 如果字符串的长度为奇数,会报错
        if ((s.length() % 2) != 0) {
            throw new Exception("Must error");
        }

        byte[] b = new byte[s.length() / 2];

        for (int i = 0; i < b.length; i++) {
            String s1 = s.substring(i * 2, i * 2 + 2);

            // Integer.parseInt accepts a leading minus sign, so a pair such as -1 would parse;
            // this check rejects it instead.
            if (s1.charAt(0) == '-') {
                throw new Exception("Error occur");
            }

            int value = 0;

            try {
                // A pair like ff parses to 255, which the byte cast turns into -1; a pair that is
                // not hex stays 0 without an error.
                value = Integer.parseInt(s1, 16);
            } catch (NumberFormatException e) {
            }

            b[i] = (byte) value;
        }

        return b;
    }
}
