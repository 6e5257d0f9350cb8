/*
 * Plays sound samples only after their loading has completed, at a volume that follows the
 * stream's current level. The constructor registers a listener that records each loaded sample id;
 * play(int) checks that set and does nothing for samples not yet recorded.
 */
package pl.renrevan.rogermobilekey2.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

public class UtilsSoundPoolHelper extends SoundPool {

    private Context mContext;
    private Set<Integer> mLoaded;
    private int mStreamType;

    public UtilsSoundPoolHelper(int maxStreams, Context context) {
        // Defaults to the music stream with sample quality 0.
        this(maxStreams, AudioManager.STREAM_MUSIC, 0, context);
    }

    public UtilsSoundPoolHelper(int maxStreams, int streamType, int srcQuality, Context context) {
        super(maxStreams, streamType, srcQuality);
        mContext = context;
        mStreamType = streamType;

        mLoaded = new HashSet<Integer>();
        setOnLoadCompleteListener(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                mLoaded.add(sampleId);
            }
        });
    }

    public void play(int sound) {
        AudioManager mgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(mStreamType);
        float streamVolumeMax = mgr.getStreamMaxVolume(mStreamType);
        // Scales playback to the stream's own setting, for example level 5 of a maximum 15 gives
        // about 0.33 on both channels.
        float volume = streamVolumeCurrent / streamVolumeMax;

        if (mLoaded.contains(sound)) {
            // Priority 1, no looping, normal playback rate.
            play(sound, volume, volume, 1, 0, 1f);
        }
    }
}
