// Stand-in of the host's modality and its event thread dispatcher, which is the AWT event thread.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    fun any(): ModalityState = ModalityState()
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this

private val edtDispatcher = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()

/**
 * A plain AWT event queue with no modality handling, unlike the platform's EDT dispatcher.
 */
val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher
