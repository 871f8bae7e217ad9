/*
 * Application service owning the single server socket of unattended mode. initUnattendedMode binds
 * it once and remoteDevDirectLink reads it; both are synchronized on the instance, so a link is
 * never built while the field is being set. The companion adds the project key, the service lookup
 * and a lenient boolean parser.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.PortSetting
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

/** The unattended mode of this host: the server socket that clients join through, and the projects it opens. */
class UnattendedModeManagerImpl {
  /**
   * The bound IP address paired with the local port that the socket actually got.
   */
  class UnattendedModeInfo(val address: Pair<InetAddress, Int>)

  private var serverSocket: ServerSocket? = null

  /** Binds the host port on the listen address, loopback when null; later calls return the first result. */
  @Synchronized
  fun initUnattendedMode(listenAddress: InetAddress?, port: PortSetting): UnattendedModeInfo {
    // Backlog of 50 pending connections. A later call ignores its arguments and reuses the socket:
    // a first FixedPort(0) bound to 41234 followed by HostPorts.DEFAULT still reports 41234.
    val socket = serverSocket ?: ServerSocket(port.port, 50, listenAddress ?: InetAddress.getLoopbackAddress()).also { serverSocket = it }
    return UnattendedModeInfo(socket.inetAddress to socket.localPort)
  }

  /** The link that a client joins the host with: tcp://host:port of the bound socket, null before the mode is set up. */
  @Synchronized
  fun remoteDevDirectLink(): String? =
    serverSocket?.let { URI("tcp", null, it.inetAddress.hostAddress, it.localPort, null, null, null).toString() }

  /**
   * A null result from loadAndOpenProject becomes an IllegalStateException.
   */
  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: error("Cannot open the project at $path: it is no directory")

  companion object {
    /** The last used project path that the host was started with, kept on the project it opened. */
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("unattended.host.project.link")

    fun getInstance(): UnattendedModeManagerImpl = application.getService(UnattendedModeManagerImpl::class.java)

    /** true or false in any case, or a whole number (0 is false, any other true); null for anything else. */
    fun toBooleanWithNumerics(value: String?): Boolean? {
      val text = value?.trim()?.lowercase() ?: return null
      // Only true and false pass the strict check, after trimming and lowercasing; other text must
      // parse as a Long: " TRUE " is true, "-2" is true, "0" is false, and "yes" is null.
      return text.toBooleanStrictOrNull() ?: text.toLongOrNull()?.let { it != 0L }
    }
  }
}
