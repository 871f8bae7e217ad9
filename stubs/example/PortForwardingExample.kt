// Example of the host's part for the port forwarding tab: a controller session connects, its client forwards ports
// through the stand-in manager, and the tab's rows are printed after each step.
package example

import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientTcpForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.UrlExposure
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTab

fun main() {
  val lifetime = Lifetime.Eternal
  val session = ClientSessionsManager.connect(isController = true)
  session.protocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { println("client opens in its browser: $it") }
  val manager = PerClientPortForwardingManager.getInstance(session)
  val tab = PortForwardingTab(lifetime)
  val columns = PortForwardingBackendControlCenterColumns.entries.toSet()
  fun show(step: String) {
    println("== $step")
    tab.state.allForwardedPorts.forEach { println("  " + it.asLineInTable(lifetime, columns).joinToString(" | ")) }
  }

  val direct = manager.forwardPort(PerClientTcpForwarding(8080))
  val reverse = manager.forwardPort(PerClientTcpForwarding(3000, reversed = true))
  val exposed = manager.forwardPort(UrlExposure("https://docs.example", 8000))
  manager.forwardPort(PerClientTcpForwarding(5990, forHostUse = true))
  show("forwarded 8080, reverse 3000, exposed 8000 and the host's own 5990")
  reverse.state = ServerSocketPortState.Assigned(43000)
  direct.state = ServerSocketPortState.FailedToAssign("address in use")
  show("reverse socket assigned, direct failed")
  reverse.presentation.name = "dev server"
  reverse.presentation.description = "the client's dev server"
  exposed.presentation.name = "docs"
  show("renamed and described")
  manager.makeReadOnly(exposed, "exposed by the client")
  manager.changeExposedUrl(exposed, "https://docs2.example")
  show("exposed row read-only, new URL")

  val reverseRow = tab.state.reverseForwardPorts.single()
  val target = reverseRow.asLineInTable(lifetime, setOf(PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE)).single()
  println("== clicking ${(target as BeGrid).element}")
  ((target.element) as BeLink).click()

  val directRow = tab.state.directForwardPorts.single()
  for (value in listOf("", "abc", "70000", "8080", "3000", "9000")) {
    println("== port '$value': remote ${directRow.getRemotePortTextBoxValidator()(value)}, local ${directRow.getLocalPortTextBoxValidator()(value)}")
  }
  manager.removePort(direct)
  show("direct port removed")
  tab.state.removeForwardedPortAt(0)
  show("first row removed")
}
