// Stand-in of the host application: services, the AWT event thread for invokeLater/invokeAndWait, and exit,
// which the launcher waits for.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import java.awt.EventQueue
import java.util.concurrent.CountDownLatch

class Application : ComponentManager() {
  private val exitRequest = CountDownLatch(1)

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  /**
   * Only releases awaitExit; the platform's exit ends the application and honours restart.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) = exitRequest.countDown()

  fun awaitExit() = exitRequest.await()
}
