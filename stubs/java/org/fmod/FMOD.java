// Stand-in for the Java side of the FMOD audio engine, which cannot be had here; it has no work to do.
package org.fmod;

import android.content.Context;

public class FMOD {
    private FMOD() {}

    public static void init(Context context) {}

    public static void close() {}
}
