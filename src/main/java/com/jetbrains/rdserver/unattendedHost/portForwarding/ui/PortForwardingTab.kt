/*
 * Builds the tab's state, then registers an updater for it with the port forwarding manager of the
 * controller session, bound to the tab's lifetime, so port changes flow into state until the
 * lifetime ends. controllerSession throws NoSuchElementException when no session is the
 * controller.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.controllerSession

/** The port forwarding tab: its state mirrors the ports that the controller client forwards. */
class PortForwardingTab(lifetime: Lifetime) {
  val state = PortForwardingTabState()

  init {
    PerClientPortForwardingManager.getInstance(application.controllerSession)
      .addPortListener(lifetime, PortForwardingTabStateUpdater(lifetime, state))
  }
}
