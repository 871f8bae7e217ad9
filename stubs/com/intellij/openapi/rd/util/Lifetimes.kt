// Stand-in of the host's application lifetime: the application lives as long as the process.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Never terminates, unlike the platform's, which ends when the application is disposed.
 */
val Application.lifetime: Lifetime get() = Lifetime.Eternal
