/*
 * Loads four bundled beep sounds into one SoundPool and plays them by the ids that loading
 * returns. Callers load first, keep each returned id and pass it to play; release frees the pool,
 * after which it cannot be used.
 */
package app.util;

import android.media.AudioAttributes;
import android.media.SoundPool;

import nodomain.greensnowapps.lightsignals.MyApplication;
import nodomain.greensnowapps.lightsignals.R;

public final class SoundPlayer {

    private final SoundPool pool;

    public SoundPlayer() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_GAME)
                .build();

        // At most two streams sound at once; starting a third makes SoundPool stop one of lower
        // priority.
        pool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(attributes).build();
    }

    /**
     * load returns an id at once while decoding runs in the background, so playing immediately may
     * be silent.
     */
    public int loadBeepLow() {
         return pool.load(MyApplication.getContext(), R.raw.beep_low, 1);
    }

    public int loadBeepOff() {
        return pool.load(MyApplication.getContext(), R.raw.beep_off, 1);
    }

    public int loadBeepOn() {
        return pool.load(MyApplication.getContext(), R.raw.beep_on, 1);
    }

    public int loadBeepZero() {
        return pool.load(MyApplication.getContext(), R.raw.beep_zero, 1);
    }

    /**
     * loop -1 repeats forever and 0 plays once; rate ranges from 0.5 to 2.0.
     */
    public void play(int soundId, float leftVolume, float rightVolume, int priority,
                           int loop, float rate) {
        pool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
    }

    public void release() {
        pool.release();
    }
}
