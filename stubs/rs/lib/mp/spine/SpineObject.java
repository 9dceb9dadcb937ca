package rs.lib.mp.spine;

import app.core.Trace;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's skeleton object: no renderer, a working animation state over the clip
 * lengths and events of the placeholder skeleton data (skeletons.txt; any other clip lasts 1 s),
 * with alpha, slot colour transforms and slot attachments kept as data. Every clip set on a track is
 * written to the trace.
 */
public class SpineObject {
    private static final Map<String, Float> DURATIONS = new HashMap<>();
    private static final Map<String, List<String[]>> EVENTS = new HashMap<>();

    static {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                SpineObject.class.getResourceAsStream("/skeletons.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] sides = line.trim().split(" = ");
                if (sides.length < 2 || sides[0].startsWith("#")) continue;
                String key = sides[0];
                String[] f = sides[1].split("\\s+");
                DURATIONS.put(key, Float.parseFloat(f[0]));
                List<String[]> events = new ArrayList<>();
                for (int i = 1; i < f.length; i++) events.add(f[i].split("@"));
                EVENTS.put(key, events);
            }
        } catch (Exception e) {
            throw new IllegalStateException("skeletons.txt", e);
        }
    }

    private final String skeleton;
    private String owner;
    private final SpineAnimationState state = new SpineAnimationState(this);
    private float timeScale = 1f;
    private float defaultMix;
    private float alpha = 1f;
    private boolean playing = true;
    private boolean visible = true;
    private boolean useCulling = true;
    private final float[] colorTransform = {1, 1, 1, 1, 0, 0, 0, 0};
    private final Map<String, float[]> slotColors = new LinkedHashMap<>();
    private final Map<String, String> attachments = new LinkedHashMap<>();

    public SpineObject(String skeleton, String owner) {
        this.skeleton = skeleton;
        this.owner = owner;
    }

    public String getSkeleton() { return skeleton; }

    public void setOwner(String owner) { this.owner = owner; }

    float duration(String anim) { return DURATIONS.getOrDefault(skeleton + " " + anim, 1f); }

    List<String[]> events(String anim) { return EVENTS.getOrDefault(skeleton + " " + anim, List.of()); }

    public SpineAnimationState getState() { return state; }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return setAnimation(track, name, loop, false);
    }

    /** With add set, the clip is queued after the track's current one. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean add) {
        SpineTrackEntry e = add ? state.addAnimation(track, name, loop) : state.setAnimation(track, name, loop);
        traceClip(e, add && state.getCurrent(track) != e ? "queued" : null);
        return e;
    }

    void traceClip(SpineTrackEntry e, String how) {
        Trace.log(owner, "clip " + e.getTrackIndex() + " " + e.getAnimationName() + (e.isLoop() ? " loop" : "")
                + (how != null ? " " + how : ""));
    }

    /** Advances the clips by dt seconds at this object's time scale, while it plays. */
    public void update(float dt) { if (playing) state.update(dt * timeScale); }

    /** The clip names per track; null where a track is empty. */
    public String[] getAnimations() {
        List<SpineTrackEntry> t = state.getTracks();
        String[] names = new String[Math.max(t.size(), 1)];
        for (int i = 0; i < t.size(); i++) names[i] = t.get(i) == null ? null : t.get(i).getAnimationName();
        return names;
    }

    /** The current entries per track; null where a track is empty. */
    public SpineTrackEntry[] getTrackEntries() {
        List<SpineTrackEntry> t = state.getTracks();
        return t.isEmpty() ? new SpineTrackEntry[1] : t.toArray(new SpineTrackEntry[0]);
    }

    public SpineTrackEntry[] getTracks() { return getTrackEntries(); }

    public float getTimeScale() { return timeScale; }

    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }

    public float getDefaultMix() { return defaultMix; }

    public void setDefaultMix(float mix) { defaultMix = mix; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public boolean isPlaying() { return playing; }

    public void setPlaying(boolean playing) { this.playing = playing; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isUseCulling() { return useCulling; }

    public void setUseCulling(boolean useCulling) { this.useCulling = useCulling; }

    /** The whole skeleton's colour transform (rgba multipliers, then rgba offsets), live. */
    public float[] requestColorTransform() { return colorTransform; }

    /** Takes over the colour transform written into requestColorTransform(). */
    public void applyColorTransform() { }

    public void setSlotColorTransform(String slot, float[] transform) { setSlotColorTransform(slot, transform, false); }

    /** With light set, the transform is taken as already lit. */
    public void setSlotColorTransform(String slot, float[] transform, boolean light) {
        slotColors.put(slot, Arrays.copyOf(transform, transform.length));
    }

    public float[] getSlotColorTransform(String slot) { return slotColors.get(slot); }

    /** An empty name clears the slot. */
    public void setAttachment(String slot, String name) {
        if (!name.equals(attachments.getOrDefault(slot, ""))) Trace.log(owner, "attachment " + slot + " = " + (name.isEmpty() ? "none" : name));
        attachments.put(slot, name);
    }

    public String getAttachment(String slot) { return attachments.getOrDefault(slot, ""); }
}
