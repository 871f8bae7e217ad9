// Stand-in of the host's component managers: one instance of each service, made on first request; a service's
// constructor may take its owner.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T
}

open class ComponentManager : ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * Any class becomes a service here; the platform gives null for unregistered ones.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    val constructor = serviceClass.declaredConstructors.first { !it.isSynthetic }
    if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
  })

  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
}
