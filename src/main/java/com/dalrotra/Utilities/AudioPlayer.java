/*
 * Plays one audio stream at a time from a URL through a shared MediaPlayer held by a process-wide
 * singleton. play stops and releases the current player, builds a fresh one and prepares it
 * asynchronously. When preparation finishes, the player starts, the duration fields are filled and
 * the prepared callback fires. The completion, prepared and error callbacks should be set before
 * play is called, because the listeners call them as soon as their event arrives. The flags
 * loading, prepared, completed and loaded record progress for callers to poll.
 */
package com.dalrotra.Utilities;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class AudioPlayer
{
    /**
     * Created eagerly when the class loads, so getInstance normally just returns this object.
     */
    private static AudioPlayer instance =new AudioPlayer();
    private String TAG = "AudioPlayer";
    /**
     * Public and replaced on every play, so a reference taken earlier can end up pointing at a
     * released player.
     */
    public MediaPlayer player = new MediaPlayer();
    private boolean prepared= false;
    /**
     * Duration and position are in milliseconds. All four stay 0 until the first track is
     * prepared, and they keep the last track's values while a new one loads.
     */
    int position=0,duration=0,minutes=0,seconds=0;
    boolean loading = true;
    /**
     * Set by the completion listener and cleared again by isPlaying once playback is running.
     */
    public boolean completed= false;
    /**
     * Static, and set true once a data source is accepted; nothing here sets it back to false.
     */
    public static boolean loaded;

    CompletionCallback completionCallback;
    PreparedCallback preparedCallback;
    private ErrorCallback errorCallback;

    /**
     * Protected, so code outside the package and its subclasses gets instances only through
     * getInstance.
     */
    protected AudioPlayer()
    {

    }


    public static AudioPlayer getInstance()
    {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Leaves the player unprepared; the next play releases it and builds a new one anyway.
     */
    public void stop(Context context) {
        player.stop();
        prepared = false;
    }

    public interface CompletionCallback{
        void onCompletion();
    }

    public interface PreparedCallback{
        void onPrepared();
    }

    public void setCompletionCallback(CompletionCallback callback)
    {
        this.completionCallback = callback;

    }
    public interface ErrorCallback{
        void onError();
    }


    public void setErrorCallback(ErrorCallback callback){
        this.errorCallback = callback;

    }

    public void setPreparedCallback(PreparedCallback callback)
    {
        this.preparedCallback = callback;
    }
    public void play(String url)
    {

            // If a track was playing, the branch below clears this again, so loading stays false
            // while the next track prepares.
            loading = true;
            if( isPlaying()){
                player.stop();
                loading = false;
            }
            // After the stop above the old player is no longer playing, so a call made during
            // playback still reaches this branch and switches tracks.
            if (!isPlaying()) {

                // The previous track's player is let go before the next one is made.
                player.release();
                player = new MediaPlayer();
                // The stream type has to be set before prepareAsync for it to take effect.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    player.setDataSource(url);
                    loaded = true;
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            player = mediaPlayer;
                            player.start();
                            position = player.getCurrentPosition();
                            loading = false;
                            prepared = true;
                            duration = player.getDuration();
                            // Example: a duration of 225000 ms gives 225 s, so minutes is 3 and
                            // seconds is 45; integer division drops the leftover milliseconds.
                            minutes = duration / 1000 / 60;
                            seconds = duration / 1000 % 60;

                            // Attached only once preparation succeeds, so completion is reported
                            // only for tracks that actually started.
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    mp.stop();
                                    completed = true;
                                    completionCallback.onCompletion();
                                }
                            });


                            //updating the UI
                            preparedCallback.onPrepared();

                        }
                    });



                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            errorCallback.onError();
                            // Returning false tells MediaPlayer the error was not handled, so it
                            // goes on to call the completion listener if one has been attached.
                            return false;
                        }
                    });

                    // Returns at once; the outcome arrives later through the prepared or error
                    // listener.
                    player.prepareAsync();


                } catch (IOException e) {
                    e.printStackTrace();
                    loading = false;
                    // Told after play returns, as the player's own errors are, so the error callback
                    // set for this track hears it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            errorCallback.onError();
                        }
                    });
                }
            }

    }

    public boolean isPlaying()
    {
        // Reading this during playback also clears completed, so a finished flag does not outlive
        // the next start.
        if (player != null && player.isPlaying())
        {
            completed =false;
            return true;
        }
        else
        {
            return  false;
        }
    }

    public int getDuration() {
        return this.duration;
    }

    public long getMinutes() {
        return this.minutes;
    }

    public long getSeconds()
    {
        return this.seconds;
    }

    public int getCurrentPosition()
    {
        try {
           // MediaPlayer can throw here, for instance IllegalStateException after release, so any
           // exception is reported as position 0.
           return  this.player.getCurrentPosition();
        }
        catch (Exception e)
        {
            return  0;
        }
    }
}
