// Stand-in for libVLC's LibVLC instance (org.videolan.libvlc, the 2.0 Android API the app calls). Not
// the library: no native code is loaded and nothing is decoded; it keeps its options and whether it
// has been released.
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }

    private final List<String> options;
    private HardwareAccelerationError hardwareAccelerationError;
    private boolean released;

    public LibVLC() {
        this(new ArrayList<String>());
    }

    public LibVLC(List<String> options) {
        this.options = new ArrayList<>(options);
    }

    /** The stand-in does no hardware decoding, so the handler is kept but never called. */
    public void setOnHardwareAccelerationError(HardwareAccelerationError error) {
        hardwareAccelerationError = error;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
