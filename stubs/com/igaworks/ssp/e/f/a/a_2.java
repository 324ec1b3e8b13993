// Stand-in for the IGAWorks SSP SDK (com.igaworks.ssp), which no package repository serves; its
// classes carry obfuscated names, kept here as IGAWVideoActivity uses them. This one is the SDK's
// log: c(thread, message) writes a debug line.
package com.igaworks.ssp.e.f.a;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    public static void c(Thread thread, String message) {
        Log.d("IgawSSP", "[" + thread.getName() + "] " + message);
    }
}
