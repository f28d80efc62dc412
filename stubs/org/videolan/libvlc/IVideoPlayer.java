// Stand-in for libVLC's IVideoPlayer (org.videolan.libvlc, the 2.0 Android API the app calls). Not the
// library: the stand-in player renders no video, so it never calls this.
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
}
