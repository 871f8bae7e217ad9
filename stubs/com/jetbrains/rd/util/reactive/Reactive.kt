// Stand-in of the host's rd reactive types: a property tells its value to a new listener and each change to all
// listeners until their lifetime ends; a list tells each change; a signal tells what is fired.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Maybe<out T>(val asNullable: T?)

interface IPropertyView<out T> {
  val value: T
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IProperty<T> : IPropertyView<T> {
  fun set(newValue: T)
}

typealias IOptPropertyView<T> = IPropertyView<T>

open class Property<T>(initial: T) : IProperty<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  final override var value: T = initial
    private set

  override fun set(newValue: T) {
    if (value == newValue) return
    value = newValue
    handlers.forEach { it(newValue) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    handler(value)
  }
}

typealias OptProperty<T> = Property<T>

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  // The first call gets Maybe(null), so having no previous value looks like a previous null,
  // whereas rd passes Maybe.None there.
  var prev = Maybe<T>(null)
  advise(lifetime) {
    handler(prev, it)
    prev = Maybe(it)
  }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.set(it) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = advise(lifetime) { if (it) action(lifetime) }

class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val handlers = CopyOnWriteArrayList<() -> Unit>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]
  override fun add(index: Int, element: T) = items.add(index, element).also { changed() }
  override fun removeAt(index: Int): T = items.removeAt(index).also { changed() }
  override fun set(index: Int, element: T): T = items.set(index, element).also { changed() }

  fun advise(lifetime: Lifetime, handler: () -> Unit) {
    handlers += handler
  }

  private fun changed() = handlers.forEach { it() }
}

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  /**
   * The lifetime is ignored, so the handler stays for good, whereas rd drops it when the lifetime
   * ends.
   */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
  }
}
