package app.farm

import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.pixi.Renderer

/** A marker sprite made with the renderer, shown where a walk target lies. */
class ActorSprite(val renderer: Renderer) : DisplayObject()
