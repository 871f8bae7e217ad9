/*
 * Tests the unattended-host starters end to end, mostly in this JVM and, for two tests, in a child
 * JVM. captured swaps System.out for a buffer around a suspending block and restores it even on
 * failure; launch runs the run-unattended starter with -p 0 appended, so that every launch binds a
 * free port; host starts a separate launcher fed with input lines. The tests share application
 * services, so state such as the bound socket and the postponed welcome frame carries over from
 * one test to the next.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.jetbrains.rdserver.links.UnattendedLinks
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.HostPorts
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class UnattendedHostStartersTest {
  /**
   * Looks the starter up by its command name; the cast fails if that command belongs to another
   * class.
   */
  private val starter get() = ApplicationStarter.findStarter("run-unattended") as UnattendedHostStarter

  private fun captured(action: suspend () -> Unit): String {
    val buffer = ByteArrayOutputStream()
    val out = System.out
    // Autoflush is on, so everything printed has reached the buffer before toString reads it.
    System.setOut(PrintStream(buffer, true))
    try {
      runBlocking { action() }
    }
    finally {
      System.setOut(out)
    }
    return buffer.toString()
  }

  private suspend fun launch(vararg args: String): CliResult = starter.processExternalCommandLine(listOf("run-unattended", *args, "-p", "0"), null)

  // Runs the host's launcher in its own process with these input lines and returns what it printed once it ended.
  private fun host(input: String, vararg args: String): String {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // Reuses this JVM's java binary and class path; stderr is discarded, so only stdout is
    // returned.
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.intellij.idea.MainKt", *args)
      .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.write(input.toByteArray())
    // With empty input stdin stays open, so the host has to end on its own; otherwise closing
    // stdin ends the list of later commands.
    if (input.isNotEmpty()) process.outputStream.close()
    // Waits at most 60 seconds, and a zero exit code is asserted before the output is read.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the host did not end")
    assertEquals(0, process.exitValue())
    return process.inputStream.readAllBytes().decodeToString()
  }

  @Test
  fun `starts the host, binds its port, prints the links and opens the project`(@TempDir project: Path) {
    val output = captured {
      // The project path, -p 0 and all three SSH options are given, so that each of them can be
      // checked in both links.
      val args = listOf("run-unattended", "$project", "-p", "0", "--ssh-host", "h.example", "--ssh-user", "alice", "--ssh-port", "2222")
      starter.premain(args)
      starter.start(args)
    }
    val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    assertTrue(link.startsWith("tcp://127.0.0.1:"), link)
    // Connecting proves the bound socket accepts clients.
    Socket("127.0.0.1", URI(link).port).close()
    assertTrue("Unattended host process ID: ${ProcessHandle.current().pid()}" in output, output)
    assertTrue("Join link: $link" in output, output)
    val (httpLink, gatewayLink) = UnattendedLinks.holder.getInstance().links!!
    assertTrue("Http link: $httpLink\nGateway link: $gatewayLink" in output, output)
    // The path appears URL-encoded, so each slash in it shows as %2F in both links.
    for (value in listOf(URLEncoder.encode("$project", Charsets.UTF_8), "h.example", "alice", "2222")) {
      assertTrue(value in httpLink && value in gatewayLink, value)
    }
    assertFalse("is not set" in output, output)
    val statusFile = UnattendedHostRecentTrackingHelper.statusFile
    // Waits up to 50 times 100 ms, five seconds, for the first status write.
    repeat(50) { if (!Files.exists(statusFile)) Thread.sleep(100) }
    assertTrue(Files.readString(statusFile).contains("link=$link"))
  }

  @Test
  fun `without a project or with the welcome screen it postpones the welcome frame and opens nothing`() {
    val output = captured {
      assertEquals(0, launch().exitCode())
      // A missing project path still exits 0 when the welcome screen is requested.
      assertEquals(0, launch("/nonexistent/project", "--show-welcome-screen").exitCode())
    }
    assertTrue(LuxHostService.getInstance().isWelcomeFrameShowingPostponed)
    // Without SSH options each one produces a notice, and the SSH port falls back to 22.
    for (notice in listOf("SSH host is not set", "SSH user is not set", "SSH port is not set, port 22 is used")) {
      assertTrue(notice in output, output)
    }
    assertTrue("projectPath=%2Fnonexistent%2Fproject" in output, output)
  }

  @Test
  fun `refuses bad command lines`() = runBlocking {
    val help = launch("--help")
    assertEquals(1, help.exitCode())
    assertTrue(help.message()!!.startsWith("Help requested\nusage: stubs/host run-unattended"), help.message())
    val unknown = launch("--unknown")
    assertEquals(1, unknown.exitCode())
    assertTrue(unknown.message()!!.startsWith("Failed to parse the command line arguments\nusage:"), unknown.message())
    // Three positional arguments throw IllegalStateException instead of returning a result; the
    // usage allows at most a project path and a last used project path.
    assertThrows<IllegalStateException> { runBlocking { launch("a", "b", "c") } }
    val missing = launch("/nonexistent/project")
    // A project path that does not exist gives exit code 3.
    assertEquals(3, missing.exitCode())
    assertTrue(missing.message()!!.startsWith("Cannot start the unattended host: "), missing.message())
  }

  @Test
  fun `a refused command line ends the host`() {
    val output = host("", "run-unattended", "--unknown", "-p", "0")
    assertTrue(output.startsWith("Failed to parse the command line arguments\nusage:"), output)
  }

  @Test
  fun `later launches go to the running host`(@TempDir project: Path, @TempDir other: Path) {
    // Each input line is a later command sent to the running host; the last one asks for an
    // unknown dialog and is reported with exit code 1.
    val output = host("run-unattended $other\nshow-dialog nope\n", "run-unattended", "$project", "-p", "0")
    assertTrue("projectPath=${URLEncoder.encode("$other", Charsets.UTF_8)}" in output, output)
    assertTrue("exit code 0\n" in output, output)
    assertTrue(output.endsWith("exit code 1: Unknown dialog: nope\n"), output)
  }

  @Test
  fun `the startup notice follows its property`() {
    // With the property set to 1 the startup notice is shown as a dialog; after clearing it no
    // dialog appears.
    System.setProperty("unattended.host.startup.notice", "1")
    assertTrue("[dialog] Host notice" in captured { launch() })
    System.clearProperty("unattended.host.startup.notice")
    assertFalse("[dialog]" in captured { launch() })
  }

  @Test
  fun `reads booleans with numerics`() {
    // Covers surrounding spaces, upper case, a negative number, zero, a non-boolean word and null.
    val cases = mapOf("true" to true, " TRUE " to true, "1" to true, "-2" to true, "false" to false, "0" to false, "yes" to null, null to null)
    for ((text, expected) in cases) assertEquals(expected, UnattendedModeManagerImpl.toBooleanWithNumerics(text), text)
  }

  @Test
  fun `binds the host port once`() {
    // A fresh instance rather than the service, so a socket bound by earlier tests does not
    // matter.
    val manager = UnattendedModeManagerImpl()
    assertNull(manager.remoteDevDirectLink())
    val port = manager.initUnattendedMode(null, FixedPort(0)).address.second
    // The second call asks for another port yet gets the socket of the first.
    assertEquals(port, manager.initUnattendedMode(null, HostPorts.DEFAULT).address.second)
    assertEquals("tcp://127.0.0.1:$port", manager.remoteDevDirectLink())
  }

  @Test
  fun `shows the requested dialog or reports an unknown one`() {
    val showDialog = ApplicationStarter.findStarter("show-dialog")!!
    val shown = mapOf("settings" to "[dialog] Settings", "plugins" to "[dialog] Plugins", "about" to "[action] About",
                      "updates" to "[action] CheckForUpdate", "runConfigurations" to "[action] editRunConfigurations")
    for ((name, dialog) in shown) {
      assertTrue(captured { assertEquals(0, showDialog.processExternalCommandLine(listOf("show-dialog", name), null).exitCode()) }.startsWith(dialog), name)
    }
    // An unknown name and a missing name both give exit code 1 and an error dialog, which prints
    // to stdout here.
    for ((args, name) in listOf(listOf("show-dialog", "nope") to "nope", listOf("show-dialog") to "<empty>")) {
      val output = captured {
        val result = showDialog.processExternalCommandLine(args, null)
        assertEquals(1, result.exitCode())
        assertEquals("Unknown dialog: $name", result.message())
      }
      assertEquals("[dialog] Error: Unknown dialog: $name [OK]\n", output)
    }
  }

  @Test
  fun `runs another command as an unattended host`(@TempDir project: Path) {
    val universal = ApplicationStarter.findStarter("run-unattended-with") as UnattendedHostUniversalStarter
    // run-unattended-with starts the host and then runs show-dialog settings inside it.
    val args = listOf("run-unattended-with", "show-dialog", "settings", "-p", "0")
    val output = captured {
      universal.premain(args)
      universal.start(args)
    }
    assertTrue(output.startsWith("[dialog] Settings"), output)
    assertTrue(UnattendedModeManagerImpl.getInstance().remoteDevDirectLink() != null)
    runBlocking {
      // Later commands that open an existing project exit 0, and a missing project exits 1.
      assertEquals(0, universal.processExternalCommandLine(listOf("run-unattended-with", "$project", "-p", "0"), null).exitCode())
      assertEquals(1, universal.processExternalCommandLine(listOf("run-unattended-with", "/nonexistent/project", "-p", "0"), null).exitCode())
    }
  }

  @Test
  fun `strips the remote-dev options with their values`() {
    // Trace: -p 0 and --listen ::1 go with their values, --ssh-host=h and --show-welcome-screen go
    // alone, while the unknown --other stays with its value x.
    val args = listOf("show-dialog", "-p", "0", "settings", "--ssh-host=h", "--listen", "::1", "--show-welcome-screen", "--other", "x")
    assertEquals(listOf("show-dialog", "settings", "--other", "x"), UnattendedStarterUtil.stripRemoteDevArguments(args))
  }
}
