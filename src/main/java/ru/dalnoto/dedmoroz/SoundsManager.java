/*
 * Plays short sounds through a SoundPool and whole files through a single MediaPlayer, both on the
 * music stream. Sounds are loaded first with loadSound, which maps each resource id to its pool
 * sample id; playSound looks up that mapping, so an unloaded resource or a disabled manager plays
 * nothing and returns -1. playFile keeps at most one MediaPlayer, and release frees both players
 * at the end.
 */
package ru.dalnoto.dedmoroz;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class SoundsManager {

    private static final String CLASS_NAME = "SOUNDS_MANAGER";
    private static final int streamType = AudioManager.STREAM_MUSIC;
    private float volume;
    private static final int MAX_STREAMS = 5;

    private SoundPool soundPool;

    private HashMap<Integer, Integer> sndList;
    private AudioManager audioManager;
    private MainActivity activity;
    private MediaPlayer mediaPlayer;
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SoundsManager(MainActivity activity){
        this.activity = activity;
        sndList = new HashMap<>();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int currentVol = audioManager.getStreamVolume(streamType);
        // The default volume is the stream's current level as a fraction of its maximum, e.g. 6 of
        // 15 gives 0.4, the 0 to 1 scale SoundPool.play expects.
        volume = (float) currentVol / audioManager.getStreamMaxVolume(streamType);
        // Hardware volume keys then adjust this stream while the activity is in front.
        activity.setVolumeControlStream(streamType);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            SoundPool.Builder poolBuilder = new SoundPool.Builder();
            poolBuilder.setAudioAttributes(audioAttributes).setMaxStreams(MAX_STREAMS);
            soundPool = poolBuilder.build();
        }
        else {
            // Before Lollipop the legacy constructor takes the stream type directly; 0 is its
            // sample-rate quality.
            soundPool = new SoundPool(MAX_STREAMS, streamType, 0);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d(CLASS_NAME, "onLoadComplete soundPool:" + soundPool + " sampleId:" + sampleId + " status:" + status);
            }
        });

    }

    /**
     * Affects only later playSound calls that pass no volume of their own.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int loadSound(int sndResourceId){
        // Loading the same resource again replaces its mapping with the new sample id; the old
        // sample stays in the pool.
        int sndId = soundPool.load(activity, sndResourceId, 1);
        sndList.put(sndResourceId, sndId);

        Log.d(CLASS_NAME, "loadSound load id:" + sndId);
        return sndId;
    }

    public int playSound(int sndResourceId){
        return playSound(sndResourceId, volume);
    }

    public int playSound(int sndResourceId, float volume){
        Log.d(CLASS_NAME, "playSound sndResourceId:" + sndResourceId + " volume:" + volume);
        if(enabled && sndList.containsKey(sndResourceId)) {
            Integer sndId = sndList.get(sndResourceId);
            // Same volume on both channels, priority 1, no loop, normal rate; the pool returns the
            // stream id, or 0 when it could not play the sample.
            return soundPool.play(sndId, volume, volume, 1, 0, 1.0f);
        }else
            return -1;
    }

    /**
     * Each call releases the stored MediaPlayer, creates a new one and replaces the reference.
     */
    public void playFile(int res){
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(activity, res);
        // On completion the player is rewound rather than released, so it stays allocated until
        // the next playFile or release.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                stopPlay();
            }
        });
        mediaPlayer.start();
    }

    public void stopPlay()
    {
        if (mediaPlayer != null) {
            // reset media player
            mediaPlayer.stop();
            try {
                // A stopped MediaPlayer must be prepared again before it can start, so this leaves
                // it ready at position 0.
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
            } catch (Exception e) {
                Log.d(CLASS_NAME, e.getMessage());
            }
        }
    }

    /**
     * Frees the pool and the player; nothing may be played after this.
     */
    public void release()
    {
        soundPool.release();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }
}
