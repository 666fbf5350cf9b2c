// Stand-in for the support library's PlaybackStateCompat, which no registry here serves: it holds the
// framework's PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;

    private final PlaybackState state;

    private PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    /**
     * In this stub the method is package-private and typed PlaybackState. The support library's
     * getPlaybackState is public and returns Object.
     */
    PlaybackState getPlaybackState() {
        return state;
    }

    public static final class Builder {
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public Builder setState(int state, long position, float playbackSpeed) {
            builder.setState(state, position, playbackSpeed);
            return this;
        }

        public PlaybackStateCompat build() {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
