// Stand-in for the support library's MediaSessionCompat, which no registry here serves: it hands on
// to the framework's MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;

import androidx.media.VolumeProviderCompat;

public class MediaSessionCompat {
    public static final int FLAG_HANDLES_MEDIA_BUTTONS = 1;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = 1 << 1;
    public static final int FLAG_HANDLES_QUEUE_COMMANDS = 1 << 2;

    /**
     * VolumeButtonTest reads this field by reflection under the name session. The support
     * library's MediaSessionCompat has no field of that name.
     */
    private final MediaSession session;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state.getPlaybackState());
    }

    public void setPlaybackToRemote(VolumeProviderCompat volumeProvider) {
        session.setPlaybackToRemote(volumeProvider.getVolumeProvider());
    }

    public void setActive(boolean active) {
        session.setActive(active);
    }

    public void release() {
        session.release();
    }
}
