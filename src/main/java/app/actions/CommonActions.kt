package app.actions

/** Actions every scene may queue. */
object CommonActions {
    /** Gets ready: stops and stands in the idle pose. */
    typealias Prepare = ResetPoseAction

    /** A short pause in the idle pose. */
    class Pause : Wait(1000)

    typealias Turn = app.actions.Turn
}
