// Stand-in of the host's path manager: the home path is idea.home.path, or the working directory.
package com.intellij.openapi.application

object PathManager {
  /**
   * The platform searches from its own install location instead of using user.dir.
   */
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")
}
