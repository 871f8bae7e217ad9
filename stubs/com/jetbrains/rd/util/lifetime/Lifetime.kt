// Stand-in of the host's rd lifetime: a plain lifetime ends with the process; a definition ends when it is
// terminated, and sequential lifetimes end each one when the next begins.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
  open fun onTermination(action: () -> Unit) {}

  companion object {
    val Eternal = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  private val actions = CopyOnWriteArrayList<() -> Unit>()

  override fun onTermination(action: () -> Unit) {
    actions += action
  }

  fun terminate() {
    actions.forEach { it() }
    actions.clear()
  }
}

class SequentialLifetimes(parent: Lifetime) {
  private var current = LifetimeDefinition()

  init {
    parent.onTermination { current.terminate() }
  }

  fun next(): Lifetime {
    current.terminate()
    return LifetimeDefinition().also { current = it }
  }
}
