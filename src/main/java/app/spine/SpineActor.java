package app.spine;

import app.audio.SoundPlayer;
import app.core.Trace;
import app.farm.ActivityPolicy;
import app.farm.ActorRef;
import app.farm.ActorSpawnEvent;
import app.farm.LandscapeContext;
import app.farm.VillageLandscape;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.gl.actor.DisplayObject;
import rs.lib.mp.spine.SpineObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A display object with a skeleton: its spine object, its motion body, and the script it runs.
 * A Java bean, so Kotlin reads its position both as properties and through getters.
 */
public class SpineActor extends DisplayObject implements ActorRef {
    public enum InertiaMode { INERTIA, NO_INERTIA }

    private final LandscapeContext context;
    private String skeleton = "";
    private SpineObject spine;
    private final Motion motion = new Motion(this);
    private ActorSpawnEvent currentScript;
    private final List<Function1<SpineActor, Unit>> activityChanged = new ArrayList<>();
    private boolean loaded;
    private final List<Function1<SpineActor, Unit>> loadCallbacks = new ArrayList<>();
    private SoundPlayer soundHost;

    public SpineActor(LandscapeContext context) {
        this.context = context;
    }

    @Override
    public DisplayObject getDisplayObject() { return this; }

    public LandscapeContext getContext() { return context; }

    public VillageLandscape getLandscape() { return context.landscape(); }

    @Override
    public void setName(String name) {
        super.setName(name);
        if (spine != null) spine.setOwner(name);
    }

    public String getSkeleton() { return skeleton; }

    /** Chooses the skeleton whose clips this actor plays. */
    public void setSkeleton(String skeleton) {
        this.skeleton = skeleton;
        spine = new SpineObject(skeleton, getName());
    }

    private String artFolder = "";
    private String defaultAnimation;
    private int layer;

    /** Where the art lies; the placeholder art is blank. */
    public void setCharacterId(String id) { artFolder = id; }

    public void setTextureFolder(String folder) { artFolder = folder; }

    public void setAtlasDir(String folder) { artFolder = folder; }

    public void setSkeletonDir(String folder) { artFolder = folder; }

    public String getArtFolder() { return artFolder; }

    /** The skeleton file "name.skel" gives the skeleton "name". */
    public void setSkeletonFiles(String[] files) { setSkeleton(files[0].replace(".skel", "")); }

    /** The clip looped once the skeleton has loaded. */
    public void setDefaultAnimation(String anim) { defaultAnimation = anim; }

    public int getLayer() { return layer; }

    /** The drawing layer: higher draws in front. */
    public void setLayer(int layer) {
        if (layer != this.layer) trace("layer " + layer);
        this.layer = layer;
    }

    public void setDefaultLayer(int layer) { setLayer(layer); }

    public SpineObject getSpineObject() {
        if (spine == null) setSkeleton(getName());
        return spine;
    }

    public SpineObject getSpine() { return getSpineObject(); }

    /** What is drawn: the skeleton. */
    public SpineObject getContent() { return getSpineObject(); }

    public Motion getMotion() { return motion; }

    /** The sounds this actor makes. */
    public SoundPlayer getSoundHost() {
        if (soundHost == null) soundHost = new SoundPlayer(this, getLandscape().getVillageModel().getViewportWidth());
        return soundHost;
    }

    /** Runs the callback once the skeleton has loaded: at once when it has, else at the next frame. */
    public void onLoaded(Function1<SpineActor, Unit> callback) {
        if (loaded) { callback.invoke(this); return; }
        loadCallbacks.add(callback);
        getLandscape().requestLoad(this);
    }

    public void load(Function1<SpineActor, Unit> callback) { onLoaded(callback); }

    public boolean isLoaded() { return loaded; }

    public void onReady(Function1<SpineActor, Unit> callback) { onLoaded(callback); }

    /** Called by the landscape when the skeleton has loaded. */
    public void loaded() {
        loaded = true;
        if (defaultAnimation != null) getSpineObject().setAnimation(0, defaultAnimation, true);
        List<Function1<SpineActor, Unit>> callbacks = new ArrayList<>(loadCallbacks);
        loadCallbacks.clear();
        for (Function1<SpineActor, Unit> c : callbacks) c.invoke(this);
    }

    /** In the village and not disposed. */
    public boolean isSpawned() { return getParent() != null && !isDisposed(); }

    public ActorSpawnEvent currentScript() { return currentScript; }

    /** Starts the script as this actor's root script, ending the one it runs. */
    public void startScript(ActorSpawnEvent script) {
        if (currentScript != null && currentScript.isRunning()) currentScript.cancel();
        currentScript = script;
        script.begin();
        fireActivityChanged();
    }

    /** Called by a root script when it ends. */
    public void scriptEnded(ActorSpawnEvent script) {
        if (currentScript != script) return;
        currentScript = null;
        fireActivityChanged();
    }

    /** The id of the root script, or null. */
    public String currentActivityId() { return currentScript == null ? null : currentScript.getScriptName(); }

    /** Listeners called with this actor when its root script changes. */
    public List<Function1<SpineActor, Unit>> activityChanged() { return activityChanged; }

    private void fireActivityChanged() {
        for (Function1<SpineActor, Unit> l : new ArrayList<>(activityChanged)) l.invoke(this);
    }

    /** Free, or running a script that lets the activity pass. */
    public boolean canStartActivity(String activityId) {
        return currentScript == null || !currentScript.isRunning()
                || currentScript.getOtherActivityPolicy(activityId) == ActivityPolicy.PASS;
    }

    private SpineActor followed;
    private float followDx, followDz;

    /** Keeps this actor at the offset from the followed one, each frame; null lets it go. */
    public void follow(SpineActor actor, float dx, float dz) {
        followed = actor;
        followDx = dx;
        followDz = dz;
    }

    /** How far the actor stands from the viewer, in metres: 10 m behind the front (z 400) per 400 units. */
    public float getDistanceMeters() { return (400f - getWorldZ()) / Motion.UNITS_PER_METER; }

    private String busyWith;

    /** What the actor is taken up with (a game it is kept for, a pair it plays), or null. */
    public void setBusyWith(String what) { busyWith = what; }

    public boolean isBusyWith(String what) { return what.equals(busyWith); }

    public String busyWithName() { return busyWith; }

    public boolean isBusy() { return busyWith != null; }

    /** Kept for the activity. */
    public boolean isAvailableFor(String activityId) { return isBusyWith(activityId); }

    /** The name of the script the actor runs, or null; the game's name while it plays one with another. */
    public String currentScriptName() {
        ActorSpawnEvent active = currentScript == null ? null : currentScript.active();
        if (active != null && active.pair() != null && busyWith != null) return busyWith;
        return currentActivityId();
    }

    /** Back to rest: no game kept, the body still, no pseudo-Z. */
    public void reset() {
        busyWith = null;
        motion.stop();
        setPseudoZ(Float.NaN);
        trace("reset");
    }

    public void stop() { reset(); }

    /** One frame: the script, then the body, then the clips. */
    public void tick(long dtMs) {
        if (followed != null) {
            setWorldX(followed.getWorldX() + followDx);
            setWorldZ(followed.getWorldZ() + followDz);
        }
        if (currentScript != null) currentScript.step(dtMs);
        motion.step(dtMs / 1000f);
        if (spine != null) spine.update(dtMs / 1000f);
        if (soundHost != null) soundHost.tick();
    }

    public void trace(String what) { Trace.log(getName(), what); }
}
