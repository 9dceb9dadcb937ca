package rs.lib.mp.sound;

import app.core.Trace;

/** Stand-in for the device's speaker: it plays nothing and writes each sound started or stopped to the trace. */
public class Speaker {
    private int next = 1;

    /** Starts a sound and returns its handle. */
    public int start(String name, boolean loop, float volume) {
        Trace.log("sound", name + (loop ? " loop" : "") + (volume != 1f ? " volume " + volume : ""));
        return next++;
    }

    public void stop(int handle, String name) { Trace.log("sound", name + " stopped"); }
}
