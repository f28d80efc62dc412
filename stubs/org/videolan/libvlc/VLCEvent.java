// Stand-in for libVLC's VLCEvent (org.videolan.libvlc, the 2.0 Android API the app calls). Not the
// library: it decodes nothing; see MediaPlayer.
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
