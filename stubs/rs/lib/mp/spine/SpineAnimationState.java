package rs.lib.mp.spine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's animation state: per track a current entry and a queue. Each update
 * advances the clocks, fires the clip's named events (type 5) as their times pass, completes clips
 * that do not loop and starts the next queued entry.
 */
public class SpineAnimationState {
    private final SpineObject owner;
    private final List<SpineTrackEntry> current = new ArrayList<>();
    private final List<ArrayDeque<SpineTrackEntry>> queued = new ArrayList<>();
    private final List<SpineTrackEntry.Listener> listeners = new ArrayList<>();

    SpineAnimationState(SpineObject owner) { this.owner = owner; }

    private void ensure(int track) {
        while (current.size() <= track) { current.add(null); queued.add(new ArrayDeque<>()); }
    }

    public SpineTrackEntry getCurrent(int track) {
        return track < current.size() ? current.get(track) : null;
    }

    public List<SpineTrackEntry> getTracks() { return current; }

    /** Listeners of every entry of this state, beside the entry's own. */
    public void addListener(SpineTrackEntry.Listener l) { listeners.add(l); }

    public void removeListener(SpineTrackEntry.Listener l) { listeners.remove(l); }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        ensure(track);
        SpineTrackEntry old = current.get(track);
        queued.get(track).clear();
        SpineTrackEntry e = new SpineTrackEntry(track, name, loop, owner.duration(name));
        e.setMixDuration(owner.getDefaultMix());
        current.set(track, e);
        if (old != null) fire(old, SpineTrackEntry.INTERRUPT, "");
        return e;
    }

    /** Queues the clip after the current one on the track, or sets it when the track is empty. */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop) {
        ensure(track);
        if (current.get(track) == null) return setAnimation(track, name, loop);
        SpineTrackEntry e = new SpineTrackEntry(track, name, loop, owner.duration(name));
        e.setMixDuration(owner.getDefaultMix());
        queued.get(track).add(e);
        return e;
    }

    /** True while the track plays a clip that has not completed or has clips queued after it. */
    public boolean isBusy(int track) {
        SpineTrackEntry e = getCurrent(track);
        return e != null && (!e.isComplete() || !queued.get(track).isEmpty());
    }

    public void clearTrack(int track) {
        if (track < current.size()) { current.set(track, null); queued.get(track).clear(); }
    }

    /** Drops the clips queued after the track's current one. */
    public void clearQueued(int track) {
        if (track < queued.size()) queued.get(track).clear();
    }

    public void update(float dt) {
        for (int t = 0; t < current.size(); t++) {
            SpineTrackEntry e = current.get(t);
            if (e == null) continue;
            float prev = e.getTrackTime();
            float now = prev + dt * e.getTimeScale();
            e.setTrackTime(now);
            float d = e.getTrackDuration();
            for (String[] ev : owner.events(e.getAnimationName())) {
                float at = Float.parseFloat(ev[1]);
                if (e.isLoop() && d > 0) {
                    for (float base = (float) Math.floor(prev / d) * d; base + at < now; base += d)
                        if (base + at >= prev) fire(e, SpineTrackEntry.EVENT, ev[0]);
                } else if (at >= prev && at < now) {
                    fire(e, SpineTrackEntry.EVENT, ev[0]);
                }
            }
            boolean completed = e.isLoop() ? d > 0 && Math.floor(now / d) > Math.floor(prev / d) : prev < d && now >= d;
            if (!completed) continue;
            fire(e, SpineTrackEntry.COMPLETE, "");
            if (!e.isLoop()) {
                for (Runnable r : new ArrayList<>(e.completeCallbacks())) r.run();
                if (current.get(t) == e && !queued.get(t).isEmpty()) {
                    SpineTrackEntry next = queued.get(t).poll();
                    next.setTrackTime(now - d);
                    current.set(t, next);
                    fire(e, SpineTrackEntry.END, "");
                    owner.traceClip(next, "next");
                }
            }
        }
    }

    private void fire(SpineTrackEntry e, int type, String event) {
        if (e.getListener() != null) e.getListener().on(this, type, e, event);
        for (SpineTrackEntry.Listener l : new ArrayList<>(listeners)) l.on(this, type, e, event);
    }
}
