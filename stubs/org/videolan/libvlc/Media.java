// Stand-in for libVLC's Media (org.videolan.libvlc, the 2.0 Android API the app calls). Not the
// library: it only keeps the location it is given; nothing is opened or parsed.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
