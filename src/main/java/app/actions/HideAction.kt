package app.actions

import app.follow.Human

/** Hides the props grandpa carries. */
class HideAction : BaseAction() {
    override fun getName(): String = "hide props"

    override fun start() {
        (actor as Human).setItemsEnabled(false)
        finish()
    }
}
