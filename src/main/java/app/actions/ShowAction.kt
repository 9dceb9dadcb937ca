package app.actions

import app.follow.Human

/** Shows the props grandpa carries. */
class ShowAction : BaseAction() {
    override fun getName(): String = "show props"

    override fun start() {
        (actor as Human).setItemsEnabled(true)
        finish()
    }
}
