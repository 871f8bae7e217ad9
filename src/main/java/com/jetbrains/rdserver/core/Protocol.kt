package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

/** The rd protocol that connects the host to the client of this session. */
val ClientAppSession.protocol: Protocol get() = getService(Protocol::class.java)
