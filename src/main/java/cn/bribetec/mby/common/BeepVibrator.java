/*
 * Plays a short beep from a raw resource and vibrates to give user feedback, through one lazily
 * created shared instance. prepareFeedback has to run before playFeedback. It turns sound on only
 * when the ringer mode is normal, builds and prepares the MediaPlayer through initPlayer, and then
 * turns vibration on. playFeedback then starts the prepared player and vibrates. The player is
 * kept between calls and rewound to the start after each playback, so it can be replayed without
 * being prepared again.
 */
package cn.bribetec.mby.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import cn.bribetec.mby.R;

import java.io.IOException;

/**
 * 提示音与震动反馈管理
 */
public class BeepVibrator {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that construction happen once even across threads.
     */
    private static class SingletonHolder {
        static final BeepVibrator instance = new BeepVibrator();
    }

    public static BeepVibrator getInstance() {
        return SingletonHolder.instance;
    }

    private MediaPlayer mediaPlayer;
    private boolean vibrateEnabled;
    private boolean soundEnabled;

    /**
     * Seeking back to 0 after each playback is what lets playFeedback call start() again on the
     * same prepared player.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.seekTo(0);
        }
    };

    private BeepVibrator() {
    }

    private void initPlayer(Context ctx) {
        // Builds the player at most once, and only while sound is enabled; ctx must be an Activity
        // because of the cast.
        if (soundEnabled && mediaPlayer == null) {
            ((Activity) ctx).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = ctx.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                file.close();
                // Both channels play at 10% of full volume.
                final float volume = .10f;
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.prepare();
            } catch (IOException e) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void prepareFeedback(Context context) {
        soundEnabled = true;
        AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // In silent or vibrate ringer mode, sound is turned off before initPlayer runs, so no
        // player is built; vibration is enabled either way.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            soundEnabled = false;
        }
        initPlayer(context);
        vibrateEnabled = true;
    }

    public void playFeedback(Context ctx) {
        if (soundEnabled && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 200 ms.
            vibrator.vibrate(200);
        }
    }
}
