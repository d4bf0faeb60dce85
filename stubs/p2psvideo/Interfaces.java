// Stand-in for the P2P streaming engine's listener interfaces. Playback goes to
// android.media.MediaPlayer directly with no P2P; P2PSPlayer maps MediaPlayer's callbacks onto these.
package p2psvideo;

public class Interfaces {
    public interface OnServiceReadyListener {
        void onServiceReady();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        void onError(Exception e, String msg);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }
}
