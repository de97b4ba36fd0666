/*
 * Applies alarm-usage audio attributes with a given legacy stream type to a MediaPlayer,
 * optionally asking the platform to enforce audibility.
 */
package dk.dravavia.nfctool.compat;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

public class MediaCompat {

    public static void setAudioStream(final MediaPlayer mediaPlayer, int audioStreamType, boolean enforceAudibility) {
        final AudioAttributes.Builder builder = new AudioAttributes.Builder()
                        .setUsage( AudioAttributes.USAGE_ALARM)
                        .setLegacyStreamType(audioStreamType);
        if(enforceAudibility)
            builder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);

        mediaPlayer.setAudioAttributes(builder.build());
    }

    /**
     * Same as the three-argument form with audibility enforcement turned off.
     */
    public static void setAudioStream(final MediaPlayer mediaPlayer, int audioStreamType) {
        setAudioStream(mediaPlayer, audioStreamType, false);
    }
}
