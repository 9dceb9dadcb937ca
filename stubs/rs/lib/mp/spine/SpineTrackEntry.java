package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's skeleton track entry: one clip on one track, with its clock, loop flag,
 * speed, alpha, mix time and callbacks. A Java bean, so Kotlin reads trackTime both ways.
 */
public class SpineTrackEntry {
    /** Listener types: 1 start, 2 interrupt, 3 end, 4 complete, 5 a named event fired. */
    public static final int START = 1, INTERRUPT = 2, END = 3, COMPLETE = 4, EVENT = 5;

    public interface Listener {
        void on(SpineAnimationState state, int type, SpineTrackEntry entry, String event);
    }

    private final int trackIndex;
    private final String animationName;
    private final boolean loop;
    private final float duration;
    private float trackTime;
    private float timeScale = 1f;
    private float alpha = 1f;
    private float mixDuration;
    private Listener listener;
    private final List<Runnable> onComplete = new ArrayList<>();

    public SpineTrackEntry(int trackIndex, String animationName, boolean loop, float duration) {
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.duration = duration;
    }

    public int getTrackIndex() { return trackIndex; }

    public String getAnimationName() { return animationName; }

    public boolean isLoop() { return loop; }

    public float getTrackTime() { return trackTime; }

    public void setTrackTime(float trackTime) { this.trackTime = trackTime; }

    /** The clip's length in seconds. */
    public float getTrackDuration() { return duration; }

    public float getTimeScale() { return timeScale; }

    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public float getMixDuration() { return mixDuration; }

    public void setMixDuration(float mixDuration) { this.mixDuration = mixDuration; }

    public Listener getListener() { return listener; }

    public void setListener(Listener listener) { this.listener = listener; }

    /** Runs once, when a clip that does not loop reaches its end. */
    public void runOnComplete(Runnable callback) { onComplete.add(callback); }

    List<Runnable> completeCallbacks() { return onComplete; }

    /** Complete once its clock has reached its length: a looping clip after its first loop. */
    public boolean isComplete() { return trackTime >= duration; }

    @Override
    public String toString() { return animationName; }
}
