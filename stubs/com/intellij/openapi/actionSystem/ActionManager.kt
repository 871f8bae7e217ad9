// Stand-in of the host's actions: the host's action runs where the host would show its dialog; here it is printed.
package com.intellij.openapi.actionSystem

import com.intellij.util.application

class AnAction(val id: String)

class ActionManager {
  /**
   * Never null here; the platform returns null for an id with no registered action.
   */
  fun getAction(id: String): AnAction? = AnAction(id)

  fun tryToExecute(action: AnAction) = println("[action] ${action.id}")

  companion object {
    fun getInstance(): ActionManager = application.getService(ActionManager::class.java)
  }
}
