// Stand-in of the host's telemetry: the opentelemetry-api no-op tracer.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.Tracer

object TelemetryManager {
  fun getTracer(scope: String): Tracer = OpenTelemetry.noop().getTracer(scope)
}
