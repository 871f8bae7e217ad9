/*
 * Columns run from status and name through the target port to the counterpart port, with prefix
 * text before each port value and the arrow text between the two ports.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

/** The columns of a port's line in the port forwarding table, in their order. */
enum class PortForwardingBackendControlCenterColumns {
  STATUS,
  NAME,
  TARGET_PORT_PREFIX_TEXT,
  TARGET_PORT_VALUE,
  ARROW_TEXT,
  COUNTERPART_PORT_PREFIX_TEXT,
  COUNTERPART_PORT_VALUE,
}
