/*
 * Classifies forwarded ports: only a PerClientTcpForwarding configuration with forHostUse true
 * counts as non-user; every other configuration gives false.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration

object ForwardedPortUtil {
  /** Whether the host forwards this TCP port for its own use, so that it is none of the user's ports. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean =
    (port.configuration as? PortConfiguration.PerClientTcpForwarding)?.forHostUse == true
}
