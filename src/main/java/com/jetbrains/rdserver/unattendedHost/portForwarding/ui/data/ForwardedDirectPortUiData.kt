/*
 * Maps the generic row of ForwardedPortUiData onto a direct forward: the remote port text box is
 * the target control and the local URL grid the counterpart, labelled Remote then Local. The port
 * to forward is read from the remote field and the preferred server socket port from the local
 * field; both pass through getValidPortNumberOrNull, so either may come back null. onReset adds
 * nothing for this kind, and the name and read-only values come straight from the base properties.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** A port of the host forwarded to the client: its target is the host's (remote) port, its counterpart the client's. */
class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val targetPortPrefix: String get() = "Remote"
  override val counterpartPortPrefix: String get() = "Local"
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(localPortValueProperty.value)
  override fun onReset(forwardedPort: ForwardedPort) {}
}
