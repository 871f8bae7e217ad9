// Stand-in of the host's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun trace(message: String) = logger.finest(message)
  fun debug(message: String, t: Throwable?) = logger.log(Level.FINE, message, t)
  fun info(message: String) = logger.info(message)
  fun warn(message: String) = logger.warning(message)
  fun error(message: String, t: Throwable? = null) = logger.log(Level.SEVERE, message, t)

  companion object {
    fun getInstance(cl: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}

/** Marks the exceptions that steer the control flow and are not errors. */
interface ControlFlowException
