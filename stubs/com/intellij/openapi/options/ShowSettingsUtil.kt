// Stand-in of the host's settings dialogs: it prints the dialog it would show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.util.application

interface Configurable {
  val displayName: String
  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

open class ShowSettingsUtil {
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println("[dialog] ${configurable.displayName}")
    // Always true here; the platform's dialog returns whether the user pressed OK.
    return true
  }

  fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) {
    println("[dialog] Settings: ${groups.joinToString { it.displayName }}")
  }

  companion object {
    fun getInstance(): ShowSettingsUtil = application.getService(ShowSettingsUtil::class.java)
  }
}
