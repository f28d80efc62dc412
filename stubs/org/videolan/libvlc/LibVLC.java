// Stand-in for libVLC's LibVLC instance (org.videolan.libvlc, the 2.0 Android API the app calls). Not
// the library: no native code is loaded and nothing is decoded.
package org.videolan.libvlc;

import java.util.List;

public class LibVLC {

    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }

    public LibVLC() {
    }

    /** The stand-in decodes nothing, so the options change nothing. */
    public LibVLC(List<String> options) {
    }

    /** The stand-in does no hardware decoding, so the handler is never called. */
    public void setOnHardwareAccelerationError(HardwareAccelerationError error) {
    }

    /** Nothing native is held, so there is nothing to free. */
    public void release() {
    }
}
