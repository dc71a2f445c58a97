/*
 * Plays a reminder alert through one shared instance: a vibration pattern plus an optional
 * one-shot ringtone. getInstance stores the latest Context in a static field, and play uses it to
 * reach the vibrator, audio and media services, so getInstance must run before play. The vibrator
 * and media player fields carry state from play to stop. play stops any running alert before
 * starting a new one.
 */
package im.doit.pro.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

public class PlayReminderPopRingtone {

    private static Context mContext;
    private MediaPlayer mMediaPlayer;
    private Vibrator vibrator;
    private static PlayReminderPopRingtone _self;

    public static PlayReminderPopRingtone getInstance(Context context) {
        // The context is replaced on every call, even when the instance already exists.
        mContext = context;

        if (_self == null) {
            _self = new PlayReminderPopRingtone();
        }

        return _self;
    }

    private PlayReminderPopRingtone() {

    }

    public void play() {
        stopRingtone();
        playRingtoneAndVibrate();
    }

    public void stop() {
        stopRingtone();
    }

    private void playRingtoneAndVibrate() {
        try {
            if (LocalSettings.isVibrate()) {
                vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                // Waits 0 ms, then alternates 2000 ms of vibration with 1000 ms pauses, giving
                // three 2-second pulses; repeat index -1 plays the pattern once.
                long[] pattern = {0, 2000, 1000, 2000, 1000, 2000};
                vibrator.vibrate(pattern, -1);
            }

            // No stored ringtone URI means the alert is vibration only.
            String url = LocalSettings.getUrlRingtone();
            if (url != null) {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // When the notification stream's volume is zero, no sound is played, so the
                // ringtone follows the user's volume setting.
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {

                } else {
                    Uri uri = Uri.parse(url);
                    if (uri == null)
                        return;
                    // create returns null if the URI cannot be loaded, and then no sound plays.
                    mMediaPlayer = MediaPlayer.create(mContext, uri);

                    if (mMediaPlayer != null) {
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so a vibration that has already started keeps
            // running.
            e.printStackTrace();
        }
    }

    private void stopRingtone() {
        if (vibrator != null)
            vibrator.cancel();
        // Only a playing player is stopped; one that has already finished is left as it is.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }
}
