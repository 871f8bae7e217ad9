// Stand-in of the host's settings groups.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  /**
   * Fixed groups, unlike the platform's, which are built from registered settings.
   */
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    listOfNotNull(ConfigurableGroup("Project settings"), ConfigurableGroup("IDE settings").takeIf { withIdeSettings }).toTypedArray()
}
