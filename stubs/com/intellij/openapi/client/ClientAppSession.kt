// Stand-in of the host's client sessions: each connected client has a session with its own services; one of them
// is the controller's.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager
import java.util.concurrent.CopyOnWriteArrayList

class ClientAppSession(val isController: Boolean) : ComponentManager()

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  fun getAppSessions(): List<ClientAppSession> = sessions

  fun connect(isController: Boolean): ClientAppSession = ClientAppSession(isController).also { sessions += it }

  fun disconnect(session: ClientAppSession) {
    sessions -= session
  }
}
