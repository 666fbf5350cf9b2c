// Stand-in for AndroidX Media's VolumeProviderCompat, which no registry here serves: the framework's
// VolumeProvider that it holds hands each volume key on to onAdjustVolume.
package androidx.media;

import android.media.VolumeProvider;

public abstract class VolumeProviderCompat {
    public static final int VOLUME_CONTROL_RELATIVE = VolumeProvider.VOLUME_CONTROL_RELATIVE;

    private final VolumeProvider volumeProvider;

    public VolumeProviderCompat(int volumeControl, int maxVolume, int currentVolume) {
        volumeProvider = new VolumeProvider(volumeControl, maxVolume, currentVolume) {
            @Override
            public void onAdjustVolume(int direction) {
                VolumeProviderCompat.this.onAdjustVolume(direction);
            }
        };
    }

    public void onAdjustVolume(int direction) {
    }

    public VolumeProvider getVolumeProvider() {
        return volumeProvider;
    }
}
