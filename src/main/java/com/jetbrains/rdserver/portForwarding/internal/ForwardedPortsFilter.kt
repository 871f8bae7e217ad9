/*
 * Selects forwarded ports by the number they use on one side. For a per-client reversed port the
 * host side is the server socket and the client side the target; for any other port it is the
 * reverse. Example: a reversed port with target 3000 and socket 8080 matches backend 8080 and
 * frontend 3000, while a direct port with target 3000 and socket 4000 matches backend 3000 and
 * frontend 4000.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

/** Finds the forwarded ports that take a port number on the host (backend) or on the client (frontend). A port
 * is forwarded from its target side; the other side has the port of the server socket once it is assigned. */
object ForwardedPortsFilter {
  fun filterBackendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (if (it.configuration.isPerClientReversedForwardedPort) it.socketPort else it.targetPortNumber) == port }

  fun filterFrontendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (if (it.configuration.isPerClientReversedForwardedPort) it.targetPortNumber else it.socketPort) == port }

  /**
   * Null unless the state is Assigned, so a port whose socket is not bound yet never matches on
   * the socket side.
   */
  private val ForwardedPort.socketPort: Int? get() = (state as? ServerSocketPortState.Assigned)?.port
}
