/*
 * Models where the host port comes from: FixedPort for a command-line value, HostPort for the
 * host's own; PortDefaults.defaultPort always gives HostPorts.DEFAULT, port 5990.
 */
package com.jetbrains.rdserver.ports

/** The port that the host binds for its clients. */
sealed interface PortSetting {
  val port: Int
}

/** A port given on the command line, bound as it is; 0 binds any free port. */
data class FixedPort(override val port: Int) : PortSetting

/** The host's own port, bound when the command line gives none. */
data class HostPort(override val port: Int) : PortSetting

object HostPorts {
  val DEFAULT: HostPort = HostPort(5990)
}

object PortDefaults {
  val defaultPort: PortSetting get() = HostPorts.DEFAULT
}
