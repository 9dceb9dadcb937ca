/*
 * Plays a dog being petted by grandpa or grandma at a bench. runStep() drives the dog's scenario
 * with a bed action, a petting clip for the given human, an idle lie clip and a 1000 ms wait.
 * runClientStep() drives the human's bench action. Both sides share finished, so the dog's side
 * stops once the human's side has ended.
 */
package village.dogplay

import app.digging.GrandpaBench
import app.dog.DogBehaviorScenario
import app.farm.ActorKind
import app.farm.ActorSpawnEvent
import app.grandma.GrandmaBench
import app.actions.ClearAnims
import app.actions.ScriptEnd
import app.actions.Wait

class PettingBehavior(a: ActorSpawnEvent, b: ActorSpawnEvent, private val human: ActorKind) : ActorPairScript(a, b, ActorPairScript.StartCallback.BOTH) {

    private var finished = false
    /**
     * One petting round in runClientStep(). The next runClientStep ends the script and sets
     * finished, and any later runStep() ends at once.
     */
    private var petCount = 1

    override fun runStep(s: ActorSpawnEvent) {
        require(s is DogBehaviorScenario)
        // Once the human's side has set finished, each dog step only ends the script.
        if (finished) {
            s.actionQueue().enqueue(ScriptEnd()); return
        }
        s.add(ClearAnims())
        s.add(s.BedBehavior(true))
        // Any human kind other than GRANDPA gets the grandma petting clip.
        s.add(s.PetAction(if (human == ActorKind.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        s.add(s.PetAction("idle/lie_default"))
        s.add(Wait(1000))
    }

    override fun runClientStep(s: ActorSpawnEvent) {
        if (petCount == 0) {
            s.actionQueue().enqueue(ScriptEnd())
            finished = true
            return
        }
        petCount--

        s.add(ClearAnims())
        // A human kind other than GRANDPA or GRANDMA adds nothing after ClearAnims.
        if (human == ActorKind.GRANDPA) {
            check(s is GrandpaBench)
            s.add(s.NamedAction("bench/pet_dog"))
        } else if (human == ActorKind.GRANDMA) {
            check(s is GrandmaBench)
            s.add(s.PetAction("bench/pet_dog"))
        }
    }
}
