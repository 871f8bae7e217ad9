// Stand-in of the host's application accessor.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
