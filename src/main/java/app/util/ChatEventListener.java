/*
 * Plays the sound and vibration for chat events, using the app-wide GlobalBean as the Android
 * context. Each public play method passes a fixed event code to playEvent. playEvent reads that
 * event's sound flag and shake flag from globalBean.soundMap and calls playSound or vibrate for
 * each flag that is set. Both check the ringer mode: sound plays only in normal mode, and
 * vibration is skipped only in silent mode. The single shared instance holds one MediaPlayer and a
 * cached Vibrator, which stop() tears down.
 */
package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.elvavia.livechat.activity.GlobalBean;
import com.livehelp100.livechat.R;

public class ChatEventListener {

    private GlobalBean globalBean;
    /**
     * Holds the player of the most recent sound. It is replaced on each new sound and cleared by
     * stop().
     */
    private MediaPlayer mediaPlayer;
    /**
     * Fetched on the first vibration and kept until stop() clears it.
     */
    private Vibrator vibrator;
    private static ChatEventListener instance;

    private ChatEventListener() {
        globalBean = GlobalBean.getInstance();
    }

    private void playSound(int soundResource) {
        try {
            // The AudioManager is looked up on every call, so the ringer mode read is always the
            // current one.
            AudioManager audioManager = (AudioManager) globalBean.getSystemService(Context.AUDIO_SERVICE);
            // Both vibrate and silent modes skip the sound entirely.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                // Releasing the earlier player before creating a new one cuts off any sound still
                // playing, so at most one sound is held at a time.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                // If create fails it returns null, and the next call throws. The catch below
                // prints that, and no sound plays.
                mediaPlayer = MediaPlayer.create(globalBean, soundResource);
                // The player frees its resources as soon as the sound finishes.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.reset();
                        mp.release();
                        return false;
                    }
                });
                // A failure anywhere above is printed and swallowed, so a chat event never throws
                // out of playSound.
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void vibrate() {
        AudioManager audioManager = (AudioManager) globalBean.getSystemService(Context.AUDIO_SERVICE);
        // Only silent mode stops the vibration; normal and vibrate modes both go ahead.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        // The vibrator is cached once. stop() sets it back to null, so the next vibration fetches
        // it again.
        if (vibrator == null) {
            vibrator = (Vibrator) globalBean.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            // Any vibration still running is cancelled first, so a new pattern does not overlap an
            // old one.
            vibrator.cancel();
            // The timings are in milliseconds and alternate off and on: wait 800, vibrate 50,
            // pause 400, vibrate 30.
            long[] pattern = {800, 50, 400, 30};
            // A repeat index of -1 plays the pattern once instead of looping it.
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Codes 0 to 7 each select one pair of soundMap flags and one sound resource. Any other code
     * does nothing.
     */
    private void playEvent(int eventType) {
        switch (eventType) {
            case 0:
                // soundMap.get returns a Boolean. For a missing key the unboxing throws, and the
                // catch then skips the rest of the case. So a missing sound flag also suppresses
                // the vibration, even when its shake flag is set.
                try {
                    if (globalBean.soundMap.get("sound_new_visitor")) {
                        playSound(R.raw.new_visitor);
                    }
                    if (globalBean.soundMap.get("shake_new_visitor")) {
                        vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (globalBean.soundMap.get("sound_incoming_chat")) {
                        playSound(R.raw.waiting_for_chat);
                    }
                    if (globalBean.soundMap.get("shake_incoming_chat")) {
                        vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    if (globalBean.soundMap.get("sound_new_response")) {
                        playSound(R.raw.new_response);
                    }
                    if (globalBean.soundMap.get("shake_new_response")) {
                        vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    if (globalBean.soundMap.get("sound_transffering_chat")) {
                        playSound(R.raw.transferring_chat);
                    }
                    if (globalBean.soundMap.get("shake_transffering_chat")) {
                        vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    if (globalBean.soundMap.get("sound_chat_end")) {
                        playSound(R.raw.chat_ended);
                    }
                    if (globalBean.soundMap.get("shake_chat_end")) {
                        vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 5:
                try {
                    if (globalBean.soundMap.get("sound_chat_in_queue")) {
                        playSound(R.raw.chat_in_queue);
                    }
                    if (globalBean.soundMap.get("shake_chat_in_queue")) {
                        vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    // A missing flag makes its own check false, skipping that sound or
                    // vibration without throwing.
                    if (globalBean.soundMap.get("sound_chat_audio_video_in") != null &&
                            globalBean.soundMap.get("sound_chat_audio_video_in"))
                        playSound(R.raw.incoming_audiovideo_chat);
                    if (globalBean.soundMap.get("shake_chat_audio_video_in") != null &&
                        globalBean.soundMap.get("shake_chat_audio_video_in")) {
                        vibrate();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 7:
                try {
                    if (globalBean.soundMap.get("sound_chat_audio_video_out") != null
                            && globalBean.soundMap.get("sound_chat_audio_video_out"))
                        playSound(R.raw.audiovideochat_ended);
                    if (globalBean.soundMap.get("shake_chat_audio_video_out") != null
                            && globalBean.soundMap.get("shake_chat_audio_video_out")) {
                        vibrate();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * synchronized, so two threads calling at the same time cannot each create their own instance.
     */
    public synchronized static ChatEventListener getInstance() {
        if (instance == null) {
            instance = new ChatEventListener();
        }
        return instance;
    }

    /**
     * Each play method is a fixed code for playEvent. This one is 7, chat ended is 4, incoming
     * chat 1, new response 2, new visitor 0, transferring 3, and incoming audio/video 6.
     */
    public void playAudioVideoChatOut() {
        playEvent(7);
    }

    public void playChatEnded() {
        playEvent(4);
    }

    public void playIncomingChat() {
        playEvent(1);
    }

    public void playNewResponse() {
        playEvent(2);
    }

    public void playNewVisitor() {
        playEvent(0);
    }

    public void playTransferringChat() {
        playEvent(3);
    }

    public void playAudioVideoChatIn() { playEvent(6);}

    /**
     * A sound still playing (such as the audio/video ring) is stopped and released, then the
     * reference is cleared. The cached Vibrator is cleared, so vibrate() fetches it again.
     */
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                // already released after completion or error
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
