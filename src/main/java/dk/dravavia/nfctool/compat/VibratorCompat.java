/*
 * Starts vibrations through VibrationEffect on API 26 and later, and through the older Vibrator
 * calls below that, either as a waveform or as a single pulse.
 */
package dk.dravavia.nfctool.compat;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/* api change to 26 */
public class VibratorCompat {

    /* repeat < 0  => no repeat else the index in pattern[] to start at for repeating */
    public static void vibrate(Vibrator vibRef, long[] pattern, int repeat) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, repeat);
            vibRef.vibrate(effect);
        } else {
            vibRef.vibrate(pattern, repeat);
        }
    }

    /**
     * A single pulse of milliSecond length, at the default amplitude on API 26 and later.
     */
    public static void vibrate(Vibrator vibRef, long milliSecond) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createOneShot(milliSecond, VibrationEffect.DEFAULT_AMPLITUDE);
            vibRef.vibrate(effect);
        } else {
            vibRef.vibrate(milliSecond);
        }

    }
}
