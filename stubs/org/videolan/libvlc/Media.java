// Stand-in for libVLC's Media (org.videolan.libvlc, the 2.0 Android API the app calls). Not the
// library: nothing is opened or parsed.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    public Media(LibVLC libVLC, Uri uri) {
    }

    /** Nothing native is held, so there is nothing to free. */
    public void release() {
    }
}
