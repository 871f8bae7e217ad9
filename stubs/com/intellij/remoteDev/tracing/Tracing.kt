// Stand-in of the host's remote development tracing scope.
package com.intellij.remoteDev.tracing

const val RDCT = "rdct"
