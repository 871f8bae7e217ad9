// Stand-in of the host's rd protocol of a client session: it holds one instance of each model extension.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap

class Protocol {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(extensionClass: Class<T>, create: () -> T): T =
    extensionClass.cast(extensions.getOrPut(extensionClass, create))
}
