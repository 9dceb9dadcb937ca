/*
 * Runs a two-actor snowball fight between grandpa and grandma as one shared turn machine. Two
 * behaviors place each actor at a terrain entry derived from mode and terrain, and their go states
 * check the snowball props before play starts. Once paired, runClientStep (grandma) and runStep
 * (grandpa) alternate on the parity of turnCounter, each raising it by one, so they must be called
 * in strict alternation with grandma first. The first round is a fixed opening; after it both
 * actors read the same line pair from the current sequence, and when the lines run out each actor
 * leaves by one of two exits chosen by coinFlip.
 */
package village.dogplay

import app.actions.AnimWalk
import app.actions.ChangeDirection
import app.actions.ClearAnims
import app.actions.MoveToAction
import app.actions.ReturnHome
import app.digging.BaseScenario
import app.digging.Grandpa
import app.farm.ActorBehavior
import app.farm.ActorSpawnEvent
import app.farm.DefaultSettings
import app.farm.VillageLandscape
import app.farm.VillageLifePart
import app.grandma.GrandmaActor
import app.grandma.GrandmaGoBase
import app.math.Vector2
import kotlin.random.Random
import app.core.Direction
import app.terrain.Terrain
import app.follow.GrandpaFollowScript
import app.spine.SpineActor
import app.util.WeightedPicker

class SnowballScenario(grandpa: Grandpa, grandma: GrandmaActor) : ActorPairScript(grandpa, grandma) {

  /**
   * Places grandpa at the entry for his direction, 350 units out on the side given by the sign of
   * mode, with offsetY equal to the spot's Y minus that entry's Y plus 1.
   */
  inner class GrandpaSnowball : ActorBehavior() {
    init {
      setDirection(mode)
      setSpotIndex(entryIndexFor(getDirection()))
      setOffsetX(Direction.sign(mode) * 350f)
      setOffsetY(getSpot().getY() - village.getPathWalkerResult().getEntry(getSpotIndex()).getPosition().getCoords()[1] + 1)
      setActive(true)
    }

    override fun createScript(spineActor: SpineActor): GrandpaGoState {
      return GrandpaGoState(spineActor as Grandpa)
    }

    inner class GrandpaGoState(grandpa: Grandpa) : BaseScenario("go", grandpa) {

      override fun startScene() {
        // If grandma's current prop is already the snowball, grandpa only scratches his head;
        // otherwise he joins this pair script in a later step. Without both props he follows with
        // default settings and goes home.
        if (getCharacter().hasProp("snowball") && grandma.hasProp("snowball")) {
          if (grandma.getCurrentProp() == "snowball") {
            say("mini_scene/scratch_head")
          } else addStep { joinPairScript(this@SnowballScenario) }
        } else {
          startScript(GrandpaFollowScript(getGrandpa(), DefaultSettings().apply { setEnabled(true) }))
          addAction(ReturnHome())
        }
      }

      /**
       * Snowball-fight animations cannot be cut off; any other animation falls back to the base
       * rule.
       */
      override fun canInterrupt(baseAnim: String): Boolean {
        if (baseAnim.startsWith("play_snowballs")) {
          return false
        }

        return super.canInterrupt(baseAnim)
      }

      override fun removeListeners() {
        getCharacter().resetProps()
      }
    }
  }

  inner class GrandmaSnowball : ActorBehavior() {
    init {
      // Grandma faces the flipped mode and takes her entry index from that flipped direction, with
      // no X offset.
      setDirection(Direction.flip(mode))
      setSpotIndex(entryIndexFor(getDirection()))
      setOffsetX(0f)
      setOffsetY(getSpot().getY() - village.getPathWalkerResult().getEntry(getSpotIndex()).getPosition().getCoords()[1] + 1)
      setActive(true)
    }

    override fun createScript(spineActor: SpineActor): GrandmaGoState {
      return GrandmaGoState(spineActor as GrandmaActor)
    }

    inner class GrandmaGoState(grandma: GrandmaActor) : GrandmaGoBase("go", grandma) {
      fun getGrandpa(): Grandpa {
        return getVillage().getGrandpa()
      }

      override fun startScene() {
        // This is grandpa's check mirrored, but a matching prop only queues her idle line and
        // otherwise nothing is queued; this method does not join the pair script.
        if (getCharacter().hasProp("snowball") && getGrandpa().hasProp("snowball")) {
          if (getGrandpa().getCurrentProp() == "snowball") {
            say("idle/0")
          }
        } else {
          // Reuses the grandpa follow script with her own character before sending her home.
          startScript(GrandpaFollowScript(getCharacter(), DefaultSettings().apply { setEnabled(true) }))
          addAction(ReturnHome())
        }
      }

      override fun canInterrupt(baseAnim: String): Boolean {
        // Idle is protected too, so her idle/0 from startScene is not cut off.
        return if (baseAnim.startsWith("play_snowballs") || baseAnim.startsWith("idle")) {
          false
        } else super.canInterrupt(baseAnim)
      }

      override fun removeListeners() {
        getCharacter().resetProps()
      }
    }
  }

  /**
   * This is the index into currentLines that both actors share: grandma's turn advances it, and
   * grandpa's next turn reads the same pair.
   */
  private var snowballIndex = 0
  private var variant = 0
  private val grandpa: Grandpa = grandpa
  val grandma: GrandmaActor = grandma
  private val landscape: VillageLandscape = grandpa.landscape as VillageLandscape
  val village: VillageLifePart = landscape.getVillageLifePart()
  /**
   * Set to 1 or 2 by randomize, it selects the entry index and grandpa's facing.
   */
  var mode: Int = 2
    private set
  private var terrain: Terrain.TerrainType = Terrain.TerrainType.ROAD
  /**
   * Starts at -1, and in Kotlin -1 % 2 is -1, so grandma's step runs first and grandpa's returns
   * early.
   */
  private var turnCounter = -1
  /**
   * Fixed for each instance, it chooses both the follow-up sequence (true gives 1, false gives 2)
   * and the exit style of both actors, so those choices always go together.
   */
  private val coinFlip = Random.nextDouble() < .5
  /**
   * Each pair holds grandpa's line first and grandma's second. Variant 0 plays first, and 1 and 2
   * are follow-ups.
   */
  private val sequences = mapOf(
    0 to arrayOf(
      "play_snowballs/throw" to "play_snowballs/throw",
      "play_snowballs/defeat" to "play_snowballs/miss",
      "play_snowballs/miss2" to "play_snowballs/throw",
      "play_snowballs/miss" to "play_snowballs/throw",
      "play_snowballs/tease" to "play_snowballs/defeat"
    ),
    2 to arrayOf(
      "play_snowballs/throw" to "play_snowballs/throw",
      "play_snowballs/tease" to "play_snowballs/miss_fatality",
      "play_snowballs/throw2" to "play_snowballs/tease2",
      "play_snowballs/final2" to "play_snowballs/final2"
    ),
    1 to arrayOf(
      "play_snowballs/tease2" to "play_snowballs/throw",
      "play_snowballs/miss_fatality" to "play_snowballs/sad",
      "play_snowballs/throw" to "play_snowballs/throw",
      "play_snowballs/miss2" to "play_snowballs/throw",
      "play_snowballs/final" to "play_snowballs/final"
    )
  )

  private var currentLines: Array<Pair<String, String>>? = sequences[variant]

  // After the opening sequence a random follow-up is chosen; when that one ends too, no lines are left.
  private fun advanceLine() {
    // Only grandma's even turns reach here. The turnIndex() > 1 guard keeps index 0 for turnIndex
    // 1; after that each call moves one step. For example, variant 0 (5 pairs) covers turnIndex 1
    // to 5, and at turnIndex 6 the increment reaches 5, so a follow-up starts at index 0.
    if (turnIndex() > 1 && ++snowballIndex == checkNotNull(currentLines).size) {
      if (variant == 0) {
        selectSequence(if (coinFlip) 1 else 2)
        snowballIndex = 0
      } else {
        currentLines = null
      }
    }
  }

  // Even turns belong to grandpa, odd turns to grandma.
  private fun setTurn(turn: Int) {
    // The counter is stored before advanceLine so turnIndex() sees the new turn. Grandma's step
    // produces the even values 0, 2, 4 and grandpa's the odd ones.
    turnCounter = turn
    if (turn % 2 == 0) {
      advanceLine()
    }
  }

  private fun selectSequence(newVariant: Int) {
    // Choosing the variant already in use leaves currentLines untouched.
    if (variant == newVariant) {
      return
    }

    variant = newVariant
    currentLines = sequences[newVariant]
  }

  /**
   * Both turns of a round share one index: turns 2 and 3 both give 1.
   */
  private fun turnIndex() = turnCounter / 2

  private fun currentEntryIndex() = entryIndexFor(mode)

  /**
   * For example, ROAD with mode 2 gives 23 and TREE with mode 1 gives 49; any other terrain type
   * gives 0.
   */
  private fun entryIndexFor(mode: Int) = when (terrain) {
    Terrain.TerrainType.ROAD -> if (mode == 2) 23 else 1
    Terrain.TerrainType.TREE -> if (mode == 2) 8 else 49
    else -> 0
  }

  fun getSpot(): Terrain {
    return village.getSceneHelper().getTerrain(terrain)
  }

  /**
   * Picks mode 1 or 2 with even odds and the terrain from weights 0.5 ROAD and 0.4 TREE.
   */
  fun randomize() {
    mode = if (Random.nextBoolean()) 1 else 2
    terrain = WeightedPicker<Terrain.TerrainType>(arrayOf(Pair(0.5f, Terrain.TerrainType.ROAD), Pair(0.4f, Terrain.TerrainType.TREE))).pick()
  }

  override fun runStep(scene: ActorSpawnEvent) {
    require(scene is BaseScenario)
    // Grandpa moves only on an even counter; -1 or an odd value means grandma has not yet taken
    // her turn.
    if (turnCounter % 2 != 0) {
      return
    }

    setTurn(turnCounter + 1)
    val grandpaActor = scene.actor as Grandpa
    // In the opening round grandpa goes to the entry for the current mode and keeps his own Z.
    // With flag 1 he is placed there at once; otherwise he turns away, backs into place, says the
    // invite and then flips back to face the original way.
    if (turnIndex() == 0) {
      val spot = scene.getVillage().getPathWalkerResult().getEntry(currentEntryIndex()).getPosition()
      val position = Vector2(spot.getCoords()[0], grandpaActor.worldZ)
      if (scene.hasFlag(1)) {
        grandpaActor.setWorldPositionXZ(position)
      } else {
        scene.addAction(scene.TurnTo(Direction.flip(grandpaActor.direction)))
        scene.addAction(ClearAnims())
        scene.addAction(MoveToAction(position).apply {
          setIgnoreDirection(true)
          setBackward(true)
        })
        scene.sayAndWait("play_snowballs/invite")
        scene.addStep { grandpaActor.direction = Direction.flip(grandpaActor.direction) }
      }

      // Both paths end facing the scene's default direction.
      scene.addAction(ChangeDirection(scene.getDefaultDirection()))
    } else {
      val lines = currentLines
      // Null lines mean the follow-up sequence ended on grandma's preceding turn, so she has
      // already started leaving.
      if (lines == null) {
        grandpaLeave()
      } else {
        scene.addAction(ClearAnims())
        scene.sayAndWait(lines[snowballIndex].first)
      }
    }
  }

  override fun runClientStep(scene: ActorSpawnEvent) {
    // Grandma moves on -1 or any odd counter, so her setTurn always lands on an even turn and
    // advances the line.
    require(scene is GrandmaGoBase)
    if (turnCounter % 2 == 0) {
      return
    }

    setTurn(turnCounter + 1)
    // Her opening is a fixed throw followed by tease2, unless flag 1 is set, in which case only a
    // delay of 100 is queued.
    if (turnIndex() == 0) {
      if (!scene.hasFlag(1)) {
        scene.addAction(ClearAnims())
        scene.sayAndWait("play_snowballs/throw")
        scene.sayAndWait("play_snowballs/tease2")
      } else {
        scene.addDelay(100L)
      }
    } else {
      val lines = currentLines
      if (lines == null) {
        grandmaLeave()
      } else {
        scene.addAction(ClearAnims())
        scene.sayAndWait(lines[snowballIndex].second)
      }
    }
  }

  private fun grandmaLeave() {
    val scene = grandmaScript()
    val grandmaActor = scene.actor as GrandmaActor
    // When coinFlip is true she turns around and runs off that side of the viewport; the scene
    // resets and ReturnHome is queued without auto-finish. Otherwise she runs off the way she
    // faces and switches to walking before the reset and return.
    if (coinFlip) {
      grandmaActor.direction = Direction.flip(grandmaActor.direction)
      scene.addAction(AnimWalk("run"))
      scene.addAction(MoveToAction(Vector2(grandmaActor.getOffViewportWorldX(grandmaActor.direction), scene.actor.worldZ)))
      scene.addStep { scene.scene().reset() }
      scene.addAction(ReturnHome().apply { setAutoFinish(false) })
    } else {
      scene.addAction(AnimWalk("run"))
      scene.addAction(MoveToAction(Vector2(grandmaActor.getOffViewportWorldX(grandmaActor.direction), grandmaActor.worldZ)))
      scene.addAction(AnimWalk("walk"))
      scene.addStep { scene.scene().reset() }
      scene.addAction(ReturnHome())
    }
  }

  private fun grandpaLeave() {
    val scene = grandpaScript()
    val grandpaActor = scene.actor as Grandpa
    if (coinFlip) {
      scene.addAction(AnimWalk("run"))
      // The target X is the sign of the direction times 200 in world coordinates, not an offset
      // from grandpa's position.
      scene.addAction(MoveToAction(Vector2(Direction.sign(grandpaActor.direction) * 200f, grandpaActor.worldZ)))
      scene.addAction(AnimWalk("walk"))
      scene.say("reaction/nevermind")
    } else {
      // On this branch he turns, steps 55 units that way when the step runs, and then runs off the
      // viewport.
      grandpaActor.direction = Direction.flip(grandpaActor.direction)
      scene.addStep { grandpaActor.worldX += Direction.sign(grandpaActor.direction) * 55f }
      scene.addAction(AnimWalk("run"))
      scene.addAction(MoveToAction(Vector2(grandpaActor.getOffViewportWorldX(grandpaActor.direction), scene.actor.worldZ)))
      scene.addAction(ReturnHome().apply { setAutoFinish(false) })
    }

    // Runs last on both branches: grandma's script is cancelled only if its scene is still busy,
    // and then grandpa's scene resets and his script finishes.
    scene.addStep {
      if (grandmaScript().scene().isBusy()) {
        grandmaScript().cancel()
      }

      scene.scene().reset()
      scene.finish()
    }
  }

  companion object
}
