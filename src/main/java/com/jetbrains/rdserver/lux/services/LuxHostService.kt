/*
 * Application service holding a one-way flag: postponeWelcomeFrameShowing sets it to true and
 * logs, the setter is private and nothing here resets it, and @Volatile makes the change visible
 * to other threads.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

/** The host's frames: an unattended host shows its welcome frame only when a client connects. */
class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
    logger.info("The welcome frame is postponed until a client connects")
  }

  companion object {
    private val logger = Logger.getInstance(LuxHostService::class.java)

    fun getInstance(): LuxHostService = application.getService(LuxHostService::class.java)
  }
}
