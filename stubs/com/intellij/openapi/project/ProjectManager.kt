// Stand-in of the host's projects: a project opens from an existing directory only.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import com.intellij.util.application
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

class ProjectManager {
  val defaultProject = Project(null)

  /**
   * Only wraps an existing directory; the platform actually loads and opens projects.
   */
  fun loadAndOpenProject(filePath: String): Project? = File(filePath).takeIf { it.isDirectory }?.let { Project(it.absolutePath) }

  companion object {
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)
  }
}
