/*
 * Declares the playback contract: seeking to a millisecond position and cancelling.
 */
package app.media;

public interface PlaybackControl {
    void seekTo(long timeInMilliseconds);
    void cancel();
}
