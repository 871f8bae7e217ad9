/*
 * Mirror of the direct row: the local URL grid is the target and holds the client's port to
 * forward, while the remote text box is the counterpart and holds the preferred server socket port
 * on the host, labelled Local then Remote. Example: a local value of 3000 and a remote value of
 * 8080 give 3000 as the port to forward and 8080 as the preferred socket port, if
 * getValidPortNumberOrNull accepts both. onReset adds nothing for this kind.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** A port of the client forwarded to the host: its target is the client's (local) port, its counterpart the host's. */
class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val targetPortPrefix: String get() = "Local"
  override val counterpartPortPrefix: String get() = "Remote"
  override val counterpartPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(localPortValueProperty.value)
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)
  override fun onReset(forwardedPort: ForwardedPort) {}
}
