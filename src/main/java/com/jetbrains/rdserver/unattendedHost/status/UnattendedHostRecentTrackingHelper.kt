/*
 * startCommonStatusRenewal starts, at most once per process, a daemon thread that writes the
 * status file at once and again every 30 seconds with the pid, the join link and the current time.
 * The link reads null until unattended mode has bound its socket. The file is removed when the JVM
 * exits normally, and the daemon thread does not keep the JVM alive.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Keeps a status file of the running host (pid, join link, time) in the temp directory, renewed on a fixed period. */
object UnattendedHostRecentTrackingHelper {
  private const val RENEWAL_PERIOD_SECONDS = 30L
  private val logger = Logger.getInstance(UnattendedHostRecentTrackingHelper::class.java)
  private val started = AtomicBoolean()

  val statusFile: Path = Path.of(System.getProperty("java.io.tmpdir"), "unattended-host-${ProcessHandle.current().pid()}.status")

  fun startCommonStatusRenewal() {
    // compareAndSet lets only the first caller pass, even when several threads call at once.
    if (!started.compareAndSet(false, true)) return
    statusFile.toFile().deleteOnExit()
    Executors.newSingleThreadScheduledExecutor { Thread(it, "Unattended host status renewal").apply { isDaemon = true } }
      .scheduleAtFixedRate(::renewStatus, 0, RENEWAL_PERIOD_SECONDS, TimeUnit.SECONDS)
  }

  private fun renewStatus() {
    try {
      val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
      Files.writeString(statusFile, "pid=${ProcessHandle.current().pid()}\nlink=$link\ntime=${Instant.now()}\n")
    }
    catch (e: Exception) {
      logger.warn("Cannot renew the host status in $statusFile: $e")
    }
  }
}
