/*
 * Holds an animal until a partner's activity allows the next step. onStart subscribes to the
 * partner's activity changes and onStop unsubscribes; when the partner enters activityId, the
 * animal's current script is asked to update. Each update cancels if either side cannot start
 * activityId, pauses 100 while the partner is in it, and otherwise switches to createNextActivity.
 */
package app.animal.behavior

import app.farm.ActorSpawnEvent
import app.spine.SpineActor

abstract class WaitingActivity(
    private val activityId: String,
    animal: Animal,
    private val partner: SpineActor,
) : ActorActivity("waiting", animal) {
    private fun onPartnerActivityChange(source: SpineActor) {
        if (partner.currentActivityId() == activityId) {
            animal.currentScript()?.requestUpdate()
        }
    }

    abstract fun createNextActivity(): ActorSpawnEvent

    override fun onStop() {
        partner.activityChanged().remove(::onPartnerActivityChange)
    }

    override fun onStart() {
        partner.activityChanged().add(::onPartnerActivityChange)
    }

    override fun onUpdate() {
        if (partner.canStartActivity(activityId) && animal.canStartActivity(activityId)) {
            if (partner.currentActivityId() == activityId) {
                pause(100)
            } else {
                switchTo(createNextActivity())
            }
        } else {
            cancel()
        }
    }
}
