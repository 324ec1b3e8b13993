// Stand-in for the IGAWorks SSP SDK (com.igaworks.ssp), which no package repository serves; its
// classes carry obfuscated names, kept here as IGAWVideoActivity uses them. This one is the
// reward-video manager: c() is the single instance, a() the video being played (none here), b()
// ends it.
package com.igaworks.ssp.f.f.c;

public final class c_2 {
    private static final c_2 instance = new c_2();
    private Object current;

    private c_2() {
    }

    public static c_2 c() {
        return instance;
    }

    public Object a() {
        return current;
    }

    public void b() {
        current = null;
    }
}
