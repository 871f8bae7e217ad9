// Stand-in of the host's span helper: runs the action inside a span of the host's tracer.
package com.intellij.platform.diagnostic.telemetry.impl

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT

suspend fun <T> span(name: String, action: suspend () -> T): T {
  val span = TelemetryManager.getTracer(RDCT).spanBuilder(name).startSpan()
  try {
    return action()
  }
  finally {
    span.end()
  }
}
