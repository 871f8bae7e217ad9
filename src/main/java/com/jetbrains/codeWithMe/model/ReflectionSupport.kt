/*
 * Resolves methods for reflective calls by numeric id: each map entry looks its Method up anew
 * whenever findMethod invokes it.
 */
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** The methods that the program calls reflectively, by id. */
object ReflectionSupport {
  private val methods: Map<Long, () -> Method> = mapOf(
    -8782212811010128476L to { System::class.java.getMethod("getProperty", String::class.java) },
  )

  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  /**
   * The key only appears in the error message; an id missing from the map throws
   * NoSuchMethodException.
   */
  fun findMethod(id: Long, key: Long): Method =
    methods[id]?.invoke() ?: throw NoSuchMethodException("No method with id $id (key $key)")
}
