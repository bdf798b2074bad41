// Stand-in for the Java side of the FMOD audio engine, which cannot be had here; it only keeps the context.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    private FMOD() {}

    public static void init(Context context) { FMOD.context = context; }

    public static void close() { context = null; }
}
