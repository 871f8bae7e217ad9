/*
 * Checks the port forwarding tab's UI data against the per-client port forwarding manager of a
 * controller session. Each test connects a fresh controller session before it runs and disconnects
 * it afterwards, and the manager is looked up from that session on every use. The tests forward
 * ports through the manager and read the results back in one of three ways: through a tab's state,
 * through single rows built by row, or through a bare PortForwardingTabState. They cover change
 * mirroring, table lines with local URL links, port validation, status from socket state, and list
 * sorting and removal.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientTcpForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.UrlExposure
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PortForwardingTabTest {
  /**
   * Never terminated, so tabs, rows and subscriptions outlive their test; the new session that
   * each test connects keeps the tests apart.
   */
  private val lifetime = Lifetime.Eternal
  private lateinit var session: ClientAppSession
  /**
   * A getter, so each use looks up the manager of the session that connect last set.
   */
  private val manager get() = PerClientPortForwardingManager.getInstance(session)

  @BeforeEach
  fun connect() {
    session = ClientSessionsManager.connect(isController = true)
  }

  @AfterEach
  fun disconnect() = ClientSessionsManager.disconnect(session)

  /**
   * Forwards the port and wraps it in a row directly, with no tab involved.
   */
  private fun row(configuration: PortConfiguration) = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, manager.forwardPort(configuration))

  @Test
  fun `the tab mirrors the controller client's ports`() {
    // The tab exists before any port is forwarded, so it must pick up ports added later.
    val state = PortForwardingTab(lifetime).state
    val direct = manager.forwardPort(PerClientTcpForwarding(8080))
    val reverse = manager.forwardPort(PerClientTcpForwarding(3000, reversed = true))
    val exposed = manager.forwardPort(UrlExposure("https://docs.example", 8000))
    manager.forwardPort(PerClientTcpForwarding(5990, forHostUse = true))
    // The forHostUse port is left out, and rows come in reverse, direct, exposed order rather than
    // in forwarding order.
    assertEquals(listOf(reverse, direct, exposed), state.allForwardedPorts.map { it.forwardedPortProperty.value })

    for ((index, port) in listOf(direct, reverse, exposed).withIndex()) {
      val row = state.allForwardedPorts.single { it.forwardedPortProperty.value == port }
      // The ports get 40000, 40001 and 40002 in turn, and the row's status must follow the port
      // with no call on the row.
      port.state = ServerSocketPortState.Assigned(40000 + index)
      assertEquals(PortForwardingStatus.Success, row.statusProperty.status.value)
      port.presentation.name = "name $index"
      port.presentation.description = "description $index"
      port.presentation.icon = AllIcons.General.InspectionsOK
      port.presentation.tooltip = "tooltip $index"
      assertEquals(listOf("name $index", "description $index", AllIcons.General.InspectionsOK, "tooltip $index"),
                   listOf(row.nameProperty.value, row.descriptionProperty.value, row.statusProperty.icon.value, row.tooltipProperty.value))
      manager.makeReadOnly(port, "read-only $index")
      assertTrue(row.isReadOnlyProperty.value)
      // The read-only reason replaces the tooltip set above.
      assertEquals("read-only $index", row.tooltipProperty.value)
    }
    manager.changeExposedUrl(exposed, "https://other.example")
    assertEquals("https://other.example", state.exposedPorts.single().localPortValueProperty.value)
    manager.removePort(direct)
    assertEquals(listOf(reverse, exposed), state.allForwardedPorts.map { it.forwardedPortProperty.value })
  }

  @Test
  fun `a row shows its line with the local URL link`() {
    val tab = PortForwardingTab(lifetime)
    manager.forwardPort(PerClientTcpForwarding(8080)).state = ServerSocketPortState.Assigned(18080)
    manager.forwardPort(PerClientTcpForwarding(3000, reversed = true)).state = ServerSocketPortState.Assigned(43000)
    val opened = ArrayList<String>()
    session.protocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { opened += it }
    val columns = PortForwardingBackendControlCenterColumns.entries.toSet()

    // The reverse row's target port cell is a link; clicking it sends the URL built from port
    // 3000, not the assigned 43000, to the client's openUrlInBrowser.
    val reverseLine = tab.state.reverseForwardPorts.single().asLineInTable(lifetime, columns)
    // There is one cell per column, so cells are looked up by the column's ordinal.
    assertEquals(columns.size, reverseLine.size)
    ((reverseLine[TARGET_PORT_VALUE.ordinal] as BeGrid).element as BeLink).click()
    assertEquals(listOf("http://localhost:3000"), opened)
    val directLink = (tab.state.directForwardPorts.single().asLineInTable(lifetime, columns)[COUNTERPART_PORT_VALUE.ordinal] as BeGrid).element as BeLink
    // For a direct port the link shows the assigned local port 18080 but points at port 8080.
    assertEquals("18080" to "http://localhost:8080", directLink.text to directLink.target)
  }

  @Test
  fun `the validators refuse bad and already forwarded ports`() {
    // Only the forwarded port matters here: it takes 3000 and 43000, so the validators see both as
    // in use.
    row(PerClientTcpForwarding(3000, reversed = true)).forwardedPortProperty.value!!.state = ServerSocketPortState.Assigned(43000)
    val direct = row(PerClientTcpForwarding(8080))
    direct.forwardedPortProperty.value!!.state = ServerSocketPortState.Assigned(18080)
    val remote = direct.getRemotePortTextBoxValidator()
    val local = direct.getLocalPortTextBoxValidator()
    // An empty local port passes while an empty remote port does not.
    assertEquals(ValidationStates.validationPassed, local("").states)
    assertEquals("Not a port number", remote("").message)
    assertEquals("Not a port number", local("abc").message)
    assertEquals("Port 70000 is out of the range 1..65535", remote("70000").message)
    // 8080 is the direct port's own remote port and 43000 is the reverse port's assigned one; the
    // third argument names the failing port in the assertion message.
    for (port in listOf("8080", "43000")) assertEquals("The remote port is already forwarded", remote(port).message, port)
    // 18080 is the direct port's assigned local port and 3000 is the reverse port's own.
    for (port in listOf("18080", "3000")) assertEquals("The local port is already forwarded", local(port).message, port)
    assertEquals(ValidationStates.validationPassed, remote("9000").states)
    assertEquals(ValidationStates.validationPassed, local("9000").states)
  }

  @Test
  fun `the socket state sets the row's status`() {
    val row = row(PerClientTcpForwarding(8080))
    // Before any socket state is set, the row is Pending.
    assertEquals(PortForwardingStatus.Pending, row.statusProperty.status.value)
    row.updateStateDependentData(ServerSocketPortState.Assigned(18080))
    assertEquals(PortForwardingStatus.Success to "18080", row.statusProperty.status.value to row.counterpartPortValueProperty.value)
    row.updateStateDependentData(ServerSocketPortState.FailedToAssign("in use"))
    assertEquals(PortForwardingStatus.Error("in use"), row.statusProperty.status.value)
  }

  @Test
  fun `each kind goes to its list and rows are removed by index across the lists`() {
    // A bare state filled by hand, so no manager events reach it.
    val state = PortForwardingTabState()
    val direct = row(PerClientTcpForwarding(8080))
    val reverse = row(PerClientTcpForwarding(3000, reversed = true))
    val exposed = row(UrlExposure("https://docs.example", 8000))
    state.addForwardedPorts(listOf(direct, reverse, exposed))
    // The lists come in reverse, direct, exposed order, whatever order the rows were added in.
    assertEquals(listOf(listOf(reverse), listOf(direct), listOf(exposed)), state.allListsForForwardedPorts)
    // Indexes run over the lists joined in that order: [reverse, direct, exposed] gives direct at
    // 1, then [reverse, exposed] gives exposed, then [reverse] has no index 1 and gives null.
    assertEquals(direct, state.removeForwardedPortAt(1))
    assertEquals(exposed, state.removeForwardedPortAt(1))
    assertNull(state.removeForwardedPortAt(1))
    assertEquals(listOf(reverse), state.allForwardedPorts)
  }
}
