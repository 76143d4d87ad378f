/*
 * Runs its work on its own thread, so callers start() it and do not wait for playback. The sound
 * number picks both the setting naming a file and the fallback tone at index sound - 1. Exceptions
 * are logged and no sound is played.
 */
package net.telvelin.forcelink.mobile.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.util.Log;

import java.io.File;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.model.MobileSetting;

// Plays a feedback sound in the background: 1 warning, 2 scan accepted, 3 error, 4 saved.
// The subscriber's sound file for it (setting MobileSetting.soundFileSettingNames[sound - 1],
// cached under "sounds") is played when present, otherwise a matching tone.
public class SoundPlayer extends Thread {

    private static final String TAG = "SoundPlayer";
    /**
     * Ordered by sound number: index 0 is sound 1 (warning) through index 3 for sound 4 (saved).
     */
    private static final int[] TONES = {ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_PROP_BEEP,
            ToneGenerator.TONE_SUP_ERROR, ToneGenerator.TONE_PROP_ACK};

    private final int sound;

    public SoundPlayer(int sound) {
        this.sound = sound;
    }

    @Override
    public void run() {
        // Numbers outside 1..4 are ignored, so the array lookups below stay in range.
        if (sound < 1 || sound > TONES.length) return;
        try {
            String fileName = MobileSetting.getSettingValue(MobileSetting.soundFileSettingNames[sound - 1]);
            // The file name is appended directly to the directory string, so that string must end
            // with a separator.
            File file = MobileStringUtils.isBlank(fileName) ? null
                    : new File(ApplicationManager.getInstance().getPersistenceManager().getDataDirectory("sounds") + fileName);
            if (file != null && file.exists()) {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(file.getAbsolutePath());
                // Frees the player once the sound ends, because no reference to it is kept.
                player.setOnCompletionListener(MediaPlayer::release);
                player.prepare();
                player.start();
            } else {
                // Volume 100 is the top of ToneGenerator's 0 to 100 range.
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                tone.startTone(TONES[sound - 1], 300);
                // Waits a little longer than the 300 ms tone, so release does not cut it short.
                sleep(350);
                tone.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot play sound " + sound, e);
        }
    }
}
