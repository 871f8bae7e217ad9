// Stand-in of the host's per-client port forwarding: the ports that one client session forwards, and the events that
// its listeners get when a port is added, removed or changed.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import kotlin.properties.Delegates

sealed class PortConfiguration {
  abstract val targetPort: Int

  /** A TCP port forwarded from the host to the client, or from the client to the host when reversed; forHostUse
   * marks a port that the host forwards for itself. */
  data class PerClientTcpForwarding(override val targetPort: Int, val reversed: Boolean = false,
                                    val forHostUse: Boolean = false) : PortConfiguration()

  data class UrlExposure(val exposedUrl: String, override val targetPort: Int) : PortConfiguration()
}

val PortConfiguration.isPerClientReversedForwardedPort: Boolean
  get() = this is PortConfiguration.PerClientTcpForwarding && reversed

val PortConfiguration.isExposedPort: Boolean get() = this is PortConfiguration.UrlExposure

class ForwardedPort internal constructor(configuration: PortConfiguration, private val manager: PerClientPortForwardingManager) {
  var configuration: PortConfiguration = configuration
    internal set
  val targetPortNumber: Int get() = configuration.targetPort
  val presentation = Presentation()
  var state: ServerSocketPortState by observed<ServerSocketPortState>(ServerSocketPortState.NotAssigned) { _, new -> stateChanged(manager.session, this@ForwardedPort, new) }

  inner class Presentation {
    var name: String? by observed(null) { old, new -> nameChanged(manager.session, this@ForwardedPort, old, new) }
    var description: String? by observed(null) { old, new -> descriptionChanged(manager.session, this@ForwardedPort, old, new) }
    var icon: Icon? by observed(null) { old, new -> iconChanged(manager.session, this@ForwardedPort, old, new) }
    var tooltip: String? by observed(null) { old, new -> tooltipChanged(manager.session, this@ForwardedPort, old, new) }
  }

  private fun <T> observed(initial: T, event: PerClientPortListener.(T, T) -> Unit) =
    Delegates.observable(initial) { _, old, new -> if (old != new) manager.fire { event(old, new) } }

  override fun toString(): String = "$configuration"
}

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}
}

class PerClientPortForwardingManager(internal val session: ClientAppSession) {
  private val forwardedPorts = CopyOnWriteArrayList<ForwardedPort>()
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

  val ports: List<ForwardedPort> get() = forwardedPorts

  /**
   * The lifetime is ignored here, so a listener stays registered until the process ends; the
   * platform's manager drops the listener when that lifetime terminates.
   */
  fun addPortListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners += listener
  }

  /**
   * No socket is opened here: the port is only listed and announced, and its state stays
   * NotAssigned until code sets it, whereas the platform sets up the actual forwarding.
   */
  fun forwardPort(configuration: PortConfiguration): ForwardedPort =
    ForwardedPort(configuration, this).also { port ->
      forwardedPorts += port
      fire { portAdded(session, port) }
    }

  fun removePort(port: ForwardedPort) {
    if (forwardedPorts.remove(port)) fire { portRemoved(session, port) }
  }

  fun makeReadOnly(port: ForwardedPort, reason: String?) = fire { becameReadOnly(session, port, reason) }

  fun changeExposedUrl(port: ForwardedPort, newUrl: String) {
    port.configuration = (port.configuration as PortConfiguration.UrlExposure).copy(exposedUrl = newUrl)
    fire { exposedUrlChanged(session, port, newUrl) }
  }

  internal fun fire(event: PerClientPortListener.() -> Unit) = listeners.forEach(event)

  companion object {
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = session.getService(PerClientPortForwardingManager::class.java)
  }
}
