// Stand-in for the IGAWorks SSP SDK (com.igaworks.ssp), which no package repository serves; its
// classes carry obfuscated names, kept here as IGAWVideoActivity uses them. This one is the
// interstitial-video manager: c() is the single instance, b() the video being played (none here),
// a(reason) ends it.
package com.igaworks.ssp.f.d.c;

public final class a_2 {
    private static final a_2 instance = new a_2();
    private Object current;

    private a_2() {
    }

    public static a_2 c() {
        return instance;
    }

    public Object b() {
        return current;
    }

    public void a(int reason) {
        current = null;
    }
}
