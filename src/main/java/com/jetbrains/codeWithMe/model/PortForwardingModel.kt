/*
 * Gives each rd Protocol one PortForwardingModel extension, built on first access, through which
 * the host fires openUrlInBrowser for the client.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal

/** What the host tells a client about forwarded ports: openUrlInBrowser opens a URL in the client's browser. */
class PortForwardingModel {
  val openUrlInBrowser = Signal<String>()
}

val Protocol.portForwardingModel: PortForwardingModel
  get() = getOrCreateExtension(PortForwardingModel::class.java, ::PortForwardingModel)
