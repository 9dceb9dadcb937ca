/*
 * Parses the command line into Options, builds a Run around a fresh VillageLandscape, sets its
 * cold, level, season and hour, and starts the named scene from the scenes table. runClock then
 * ticks the village in FRAME_MS steps until the scene's script and every script in Run.alongside
 * have finished, or until --seconds is up. The two-person games share startGame and goToTask: each
 * person walks to a task's place and runs the task's script there as a sub-script. main parses the
 * arguments once on its own, so that a bad argument prints the usage and exits with 1. A runtime
 * error during the run exits with 2.
 */
package app.farm

import app.animal.behavior.ChillActivity
import app.animal.behavior.GoToTargetActivity
import app.animal.behavior.TransitionActivity
import app.actions.MoveToAction
import app.cat.Cat
import app.cat.CatFishing
import app.core.Trace
import app.digging.BenchChickenFeedScene
import app.digging.CoffeeScene
import app.digging.ArtistScene
import app.digging.GrandpaAppleTree
import app.digging.GrandpaBench
import app.digging.GrandpaFishing
import app.digging.GrandpaKiteScene
import app.digging.GrandpaPigPursuit
import app.digging.PigSleddingScene
import app.digging.GrandpaDigging
import app.digging.GrandpaWoodcutter
import app.digging.MowerScene
import app.digging.MushroomScene
import app.digging.TestbedScene
import app.digging.WalkAroundHouseScene
import app.dog.DogBehaviorScenario
import app.events.EventBus
import app.math.Vector2
import app.spine.SpineActor
import village.dogplay.PattyCakeBehavior
import village.dogplay.SnowballScenario
import village.dogplay.StickPlayDog
import app.grandma.GrandmaBench
import app.util.RandomSource
import java.io.PrintStream
import kotlin.system.exitProcess

/**
 * Starts one scene in the village the layout file describes, runs the clock in 33 ms frames until
 * the scene ends or its time is up, and prints the trace.
 */
object Main {
    /**
     * runClock passes this to village.tick once per frame, which is about 30 frames per simulated
     * second.
     */
    const val FRAME_MS = 33L

    /** The options of a run. */
    class Options(val scene: String) {
        /**
         * runClock multiplies this by 1000 and truncates it to a Long, so 0.0405 gives a limit of
         * 40 ms.
         */
        var seconds = 300.0
        /**
         * When this stays null, start leaves RandomSource unseeded.
         */
        var seed: Long? = null
        var season = "summer"
        var hour = 12.0
        /**
         * Null means each scene uses its own default, which it passes to Run.variant.
         */
        var variant: Int? = null
        /**
         * This is a bit set passed as start flags. Bit value 1 places actors at once, and
         * grandpa_artist reads value 4 as "grandma stays home".
         */
        var flag = 0
        var cold = 0f
        var level = 0.5f
        /**
         * When this is null, dog_chill and dog_go_target walk to the model's "far_yard" point.
         */
        var to: Pair<Float, Float>? = null
        /**
         * Each entry holds the event name, an optional target actor name and the time in seconds.
         * Events at 0 are posted in start; later ones are posted in runClock.
         */
        val events = ArrayList<Triple<String, String?, Double>>()
    }

    /** A started scene: its village and its script. */
    class Run(val options: Options) {
        val village = VillageLandscape()
        /**
         * start sets this, so reading it before start has returned throws.
         */
        lateinit var script: ActorSpawnEvent

        /** Other actors' scripts the run goes on for. */
        val alongside = ArrayList<ActorSpawnEvent>()

        val model: VillageLifePart get() = village.villageModel

        fun variant(default: Int): Int = options.variant ?: default

        /** Starts the scene on grandpa, with the run's start flags. */
        fun grandpa(scene: ActorSpawnEvent): ActorSpawnEvent {
            // The flags are set before startScript, so that onStart already sees them.
            scene.setFlags(options.flag.toUInt())
            model.grandpa().startScript(scene)
            return scene
        }
    }

    /**
     * parse checks --variant against variants; null accepts any value.
     */
    private class Scene(val help: String, val variants: IntRange? = null, val start: (Run) -> ActorSpawnEvent)

    /**
     * A linked map keeps insertion order, so usage lists the scenes in this order.
     */
    private val scenes = linkedMapOf(
        "dog_chill" to Scene("the dog walks to --to X Z in legs, idling between them") { r ->
            val to = r.options.to ?: r.model.point("far_yard").let { Pair(it.x, it.y) }
            ChillActivity(r.model.dog, ActionSettings(to.first, to.second)).also { r.model.dog.startScript(it) }
        },
        "dog_go_target" to Scene("the dog walks to --to X Z (--flag 1: placed at once); --variant 1: to the fishing spot, runs its script, leaves", 0..1) { r ->
            val to = r.options.to ?: r.model.point("far_yard").let { Pair(it.x, it.y) }
            // Variant 1 aims at a FishingSpot built from the dog's terrain type instead of a
            // point.
            val target = if (r.variant(0) == 1) CatFishing.FishingSpot(r.model.dog.terrain().type()) else ActionSettings(to.first, to.second)
            GoToTargetActivity(r.model.dog, target).also {
                it.setFlags(r.options.flag.toUInt())
                r.model.dog.startScript(it)
            }
        },
        "dog_transition" to Scene("the dog goes up (--variant 3) or down (--variant 4) a terrain") { r ->
            TransitionActivity(r.model.dog, r.variant(3)).also { r.model.dog.startScript(it) }
        },
        "grandpa_bench_chicken_feed" to Scene("grandpa feeds the chickens from the bench") { r ->
            r.grandpa(BenchChickenFeedScene(r.model.grandpa()))
        },
        "grandpa_coffee" to Scene("grandpa drinks coffee on the bench (--flag 1: placed at the seat)") { r ->
            r.grandpa(CoffeeScene(r.model.grandpa()))
        },
        "grandpa_digging" to Scene("grandpa digs lines or a deep hole (--cold X makes him sweat less)") { r ->
            r.grandpa(GrandpaDigging(r.model.grandpa()))
        },
        "grandpa_mow" to Scene("grandpa mows lines of 150 units; rain or 180 s ends it") { r ->
            r.grandpa(MowerScene(r.model.grandpa()))
        },
        "grandpa_mushrooms" to Scene("grandpa picks mushrooms near his basket; rain or 120 s ends it") { r ->
            r.grandpa(MushroomScene(r.model.grandpa()))
        },
        "grandpa_woodcutter" to Scene("grandpa chops wood, max(level x 18, 8) chops (--level X)") { r ->
            r.grandpa(GrandpaWoodcutter(r.model.grandpa()))
        },
        "grandpa_walk_around_house" to Scene("grandpa walks round the house, 34 to 45 to 11, again and again") { r ->
            r.grandpa(WalkAroundHouseScene(r.model.grandpa()))
        },
        "grandpa_testbed" to Scene("the looped testbed: grandpa leaves by exit point 2") { r ->
            r.grandpa(TestbedScene(r.model.grandpa(), Mood.CALM))
        },
        "grandpa_apple_tree" to Scene("grandpa kicks and shakes the apple tree by --season (--flag 1: placed there)") { r ->
            r.grandpa(GrandpaAppleTree(r.model.grandpa()))
        },
        "grandpa_fishing" to Scene("grandpa fishes for 180 s (--flag 1: placed at the pond; --variant 1: the golden fish)", 0..1) { r ->
            r.grandpa(GrandpaFishing(r.model.grandpa()).apply { if (r.variant(0) == 1) fishType = "goldenFish" })
        },
        "grandpa_pig_pursuit" to Scene("grandpa runs after the pig across the view") { r ->
            r.grandpa(GrandpaPigPursuit(r.model.grandpa()))
        },
        "grandpa_pig_sledding" to Scene("grandpa pulls the pig's sled along the sled path") { r ->
            r.grandpa(PigSleddingScene(r.model.grandpa()))
        },
        "grandpa_kite" to Scene("grandpa flies his kite; after --hour 18 he rolls it up and goes home (--flag 1: placed, kite shown)") { r ->
            r.grandpa(GrandpaKiteScene(r.model.grandpa()))
        },
        "grandpa_artist" to Scene(
            "grandpa paints: --variant 0 the summer tree, 1 Mona Lisa with grandma (--flag 1: both placed, 2: variant 1 kept " +
                "without her answer, 4: she stays home)", 0..1,
        ) { r ->
            if (r.variant(0) == 1 && r.options.flag and 4 == 0) {
                // Infix and binds tighter than ==, so this reads (flag and 4) == 0. Grandma gets
                // her bench script only in variant 1 with bit 4 clear, and before grandpa starts.
                r.model.getGrandma().startScript(GrandmaBench(r.model.getGrandma()).also { it.setFlags(r.options.flag.toUInt()) })
            }
            r.grandpa(ArtistScene(r.model.grandpa(), r.variant(0)))
        },
        "bench_sleep" to Scene("grandpa sleeps on the bench and grandma comes: --variant 0 she sleeps along, 1 she wakes him", 0..1) { r ->
            r.grandpa(GrandpaBench(r.model.grandpa(), 0)).also {
                // This passes options.variant as it stands, null included, not through
                // Run.variant.
                r.model.getGrandma().startScript(GrandmaBench(r.model.getGrandma(), r.options.variant))
            }
        },
        "fishing_cat" to Scene("grandpa fishes and falls asleep; the cat comes, asks and busts him (--season winter)") { r ->
            r.grandpa(GrandpaFishing(r.model.grandpa()))
            // The cat's script is the one returned, so the run waits only on the cat and not on
            // grandpa's fishing.
            val cat = r.model.actor("cat")
            GoToTargetActivity(cat, CatFishing.FishingSpot((cat as Cat).terrain().type())).also { cat.startScript(it) }
        },
        "petting" to Scene("the dog comes to the bench and is petted: --variant 0 by grandpa, 1 by grandma", 0..1) { r ->
            val dog = r.model.dog
            // The dog is moved to far_yard before its script starts, so it approaches the bench
            // from there.
            dog.setWorldPositionXZ(r.model.point("far_yard"))
            // This if/else is a statement, so the lambda returns the dog's DogBehaviorScenario and
            // the run ends with it.
            if (r.variant(0) == 0) r.grandpa(GrandpaBench(r.model.grandpa(), 0))
            else r.model.getGrandma().startScript(GrandmaBench(r.model.getGrandma()))
            DogBehaviorScenario(dog, if (r.variant(0) == 0) ActorKind.GRANDPA else ActorKind.GRANDMA).also { dog.startScript(it) }
        },
        "play_dog_grandpa" to Scene("grandpa throws the stick for the dog, round after round, then goes home") { r ->
            val grandpa = r.model.grandpa()
            val dog = r.model.dog
            val game = StickPlayDog(grandpa, dog)
            // The stick game gets its direction, zone and stick before either actor starts a
            // script.
            game.rollDirection()
            game.zoneType = dog.terrain().type()
            game.spawnStickActor()
            grandpa.setBusyWith("play_dog_grandpa")
            dog.setBusyWith("play_dog_grandpa")
            // The dog idles toward the far_yard x at its own current z while grandpa walks to his
            // task.
            dog.startScript(ChillActivity(dog, ActionSettings(r.model.point("far_yard").x, dog.worldZ)))
            goToTask(grandpa, game.DogFetchScript()).also { grandpa.startScript(it) }
        },
        "patty_cake" to Scene("grandpa and grandma play patty-cake, then celebrate, and she follows him home") { r ->
            val game = PattyCakeBehavior(r.model.grandpa(), r.model.getGrandma())
            // The game is randomized before its task scripts are created.
            game.randomize()
            startGame(r, "patty_cake", game.GrandmaPattyCakeTask(), game.GrandpaPattyCakeTask())
        },
        "snowball" to Scene("grandpa and grandma throw snowballs turn by turn, then leave (--flag 1: placed at once)") { r ->
            val game = SnowballScenario(r.model.grandpa(), r.model.getGrandma())
            game.randomize()
            for (person in listOf(r.model.grandpa(), r.model.getGrandma())) {
                // Both people get a snowball prop on track 0 before their tasks start.
                person.attachProp(0, 0, "snowball", null, 1f, 1f, Vector2(0f))
            }
            startGame(r, "snowball", game.GrandmaSnowball(), game.GrandpaSnowball())
        },
        "grandpa_bench" to Scene("grandpa on the bench: --variant 0 sleep, 1 guitar, 2 balalaika, 3 reading", 0..3) { r ->
            r.grandpa(GrandpaBench(r.model.grandpa(), r.variant(0)))
        },
    )

    /** Grandpa and grandma are kept for the game; grandma comes out, and each goes to a task. */
    private fun startGame(r: Run, game: String, grandmaTask: ActorBehavior, grandpaTask: ActorBehavior): ActorSpawnEvent {
        val grandma = r.model.getGrandma()
        r.model.grandpa().setBusyWith(game)
        grandma.setBusyWith(game)
        // Grandma is spawned into the model before her walk starts.
        r.model.spawn(grandma)
        // Her script goes into alongside, so runClock also waits for it to finish.
        r.alongside += goToTask(grandma, grandmaTask, r.options.flag).also { grandma.startScript(it) }
        return goToTask(r.model.grandpa(), grandpaTask, r.options.flag).also { r.model.grandpa().startScript(it) }
    }

    /**
     * The actor walks to the task's place (start flag 1: is placed there) and faces its way; there
     * the task's script runs with the start flags. A looping task's script runs again after a run
     * that ended with its part of a game out of doors; an actor gone home stays in.
     */
    private fun goToTask(actor: SpineActor, task: ActorBehavior, flags: Int = 0): ActorSpawnEvent = object : ActorSpawnEvent("go_to_task", actor) {
        // This holds the last task script started, or null while the actor is still walking.
        private var run: ActorSpawnEvent? = null
        private var inGame = false

        override fun onStart() {
            // instantPlacement returns the place first and the facing direction second.
            val place = task.instantPlacement(this).first
            // Start flag bit 1 skips the walk: the actor is put at the place, and onUpdate runs
            // once the queue is dry.
            if (flags and 1 != 0) actor.setWorldPositionXZ(place) else addAction(MoveToAction(place))
        }

        override fun step(dtMs: Long) {
            // This is read before super.step runs the sub-script, so onUpdate sees whether the
            // last run was in a pair as of this frame, even if it ended during the step.
            inGame = run?.pair() != null
            super.step(dtMs)
        }

        // When this returns without starting a run, the queue is empty and keepsRunning is false,
        // so the base step ends this script; a cancelled or pair-less last run ends go_to_task.
        override fun onUpdate() {
            val last = run
            if (last != null && (last.isCancelled || !inGame || !task.isLooping() || !actor.isVisible)) return
            // The direction is set only before the first run; later runs keep whatever facing the
            // last one left.
            if (last == null) actor.direction = task.instantPlacement(this).second
            // Each run is a fresh script from the task, started as a sub-script with the same
            // flags.
            run = task.createScript(actor).also {
                it.setFlags(flags.toUInt())
                runSubScript(it)
            }
        }
    }

    fun usage(): String = buildString {
        appendLine("usage: java -jar target/village.jar SCENE [--seconds N] [--seed N] [--season S] [--hour H]")
        appendLine("       [--variant N] [--flag N] [--event NAME[:TARGET]@S]... [--cold X] [--level X] [--to X Z]")
        appendLine("scenes:")
        // %-28s left-pads each scene id to a column of 28 characters.
        scenes.forEach { (id, s) -> appendLine("  %-28s %s".format(id, s.help)) }
    }

    fun parse(args: List<String>): Options {
        // require throws IllegalArgumentException, which main turns into the usage text and exit
        // code 1.
        require(args.isNotEmpty() && args[0] in scenes) { "unknown scene ${args.firstOrNull() ?: ""}" }
        val o = Options(args[0])
        var i = 1
        // This advances i before reading, so the option's value is consumed; a missing value names
        // the option. --to calls it twice.
        fun next(): String = args.getOrNull(++i) ?: throw IllegalArgumentException("${args[i - 1]} needs a value")
        while (i < args.size) {
            when (args[i]) {
                "--seconds" -> o.seconds = next().toDouble()
                "--seed" -> o.seed = next().toLong()
                "--season" -> o.season = next()
                "--hour" -> o.hour = next().toDouble()
                "--variant" -> o.variant = next().toInt()
                "--flag" -> o.flag = next().toInt()
                "--cold" -> o.cold = next().toFloat()
                "--level" -> o.level = next().toFloat()
                "--to" -> o.to = Pair(next().toFloat(), next().toFloat())
                "--event" -> {
                    val m = Regex("([^:@]+)(?::([^@]+))?@([0-9.]+)").matchEntire(next())
                        ?: throw IllegalArgumentException("--event takes NAME[:TARGET]@S")
                    o.events.add(Triple(m.groupValues[1], m.groupValues[2].ifEmpty { null }, m.groupValues[3].toDouble()))
                }
                else -> throw IllegalArgumentException("unknown option ${args[i]}")
            }
            i++
        }
        // The season is checked only after every option has been read.
        require(o.season in setOf("summer", "autumn", "winter", "spring", "naked")) { "--season is summer, autumn, winter, spring or naked" }
        val variants = scenes.getValue(o.scene).variants
        // For example, "grandpa_fishing --variant 2" fails here because its range is 0..1.
        require(variants == null || o.variant == null || o.variant in variants) { "--variant of ${o.scene} is one of $variants" }
        return o
    }

    /** Builds the village and starts the scene, as the program does, without running the clock. */
    fun start(args: List<String>): Run {
        // The arguments are parsed again here, so start also works when it is called without main.
        val options = parse(args)
        // The trace is cleared before seeding and set-up, so everything logged belongs to this
        // run.
        Trace.reset()
        options.seed?.let { RandomSource.seed(it) }
        val run = Run(options)
        // The weather, level, season and hour are set before any scene starts, so a scene's
        // onStart reads these values.
        run.village.getWeather().cold = options.cold
        run.model.level = options.level
        run.model.season = SeasonInfo(options.season)
        run.village.hour = options.hour
        // The events timed at 0 are posted before the scene starts, so its set-up sees them.
        options.events.filter { it.third == 0.0 }.forEach { post(run, it) }
        run.script = scenes.getValue(options.scene).start(run)
        return run
    }

    /**
     * The target name is resolved to an actor through the model at posting time.
     */
    private fun post(run: Run, event: Triple<String, String?, Double>) =
        run.village.eventBus.post(EventBus.EventData(event.first, null, event.second?.let { run.model.actor(it) }))

    /** Runs the clock until the scene ends or its time is up, posting the --event events when their time comes. */
    fun runClock(run: Run) {
        val endMs = (run.options.seconds * 1000).toLong()
        // Only events after 0 are handled here, sorted so the loop below only has to look at the
        // head.
        val events = run.options.events.filter { it.third > 0.0 }.sortedBy { it.third }.toMutableList()
        val scripts = listOf(run.script) + run.alongside
        // The loop stops when the time is up or when the scene script and all alongside scripts
        // report finished.
        while (Trace.timeMs < endMs && !scripts.all { it.isFinished() }) {
            // This posts every event that is due before the tick; an event at 1.5 is posted on the
            // first frame with timeMs of at least 1500.
            while (events.isNotEmpty() && events[0].third * 1000 <= Trace.timeMs) post(run, events.removeAt(0))
            run.village.tick(FRAME_MS)
        }
        // "time up" is logged only when some script was still unfinished at the limit.
        if (!scripts.all { it.isFinished() }) Trace.log("clock", "time up")
        // Each actor's final position is logged with a root locale, so the decimal separator is
        // always a dot.
        for (a in scripts.map { it.actor }) {
            Trace.log(a.name, String.format(java.util.Locale.ROOT, "stands at (%.1f, %.1f)", a.worldX, a.worldZ))
        }
    }

    /** Starts and runs the scene. */
    fun run(args: List<String>): Run = start(args).also { runClock(it) }

    @JvmStatic
    fun main(args: Array<String>) {
        // Trace output goes to standard output, while errors and usage go to standard error.
        Trace.out = System.out
        try {
            // This first parse only reports argument errors; its result is dropped.
            parse(args.toList())
        } catch (e: IllegalArgumentException) {
            System.err.println(e.message)
            System.err.print(usage())
            exitProcess(1)
        }
        try {
            // Any RuntimeException thrown during set-up or the clock is printed and ends the
            // process with code 2.
            run(args.toList())
        } catch (e: RuntimeException) {
            System.err.println("error: $e")
            exitProcess(2)
        }
    }
}
