// Stand-in of the host's message bundles: texts come from the bundle's .properties, formatted with MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class DynamicBundle(private val path: String) {
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(path).getString(key), *params)
}

object CommonBundle : DynamicBundle("messages.CommonBundle")
