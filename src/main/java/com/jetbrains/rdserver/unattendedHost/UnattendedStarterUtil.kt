/*
 * Command-line helpers of the unattended host. splitArguments separates the options defined by
 * buildNoLobbyStarterCliOptions from all other arguments; start binds the host socket through
 * UnattendedModeManagerImpl using -p and -l from that split, and stripRemoteDevArguments keeps the
 * remaining arguments for another command. The other functions report to the user: the usage with
 * an error exit code, and the join links framed by rows of stars.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSetting
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetAddress
import java.net.UnknownHostException

object UnattendedStarterUtil {
  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  fun premain() {
    logger.info("Preparing the unattended host")
  }

  /** Sets the unattended mode up on the port and address of -p and -l, or on the default port when -p gives no number. */
  fun start(defaultPort: PortSetting, args: List<String>, options: Options = buildNoLobbyStarterCliOptions()) {
    val values = splitArguments(args, options).first
    // A -p that is absent, has no value or is not a whole number falls back to defaultPort; -p 0
    // gives FixedPort(0), so any free port is bound.
    val port = values["p"]?.toIntOrNull()?.let { FixedPort(it) } ?: defaultPort
    // getByName accepts a host name or an IP literal; an unresolvable -l throws
    // UnknownHostException before anything is bound. Without -l the address stays null and the
    // manager binds loopback.
    val listenAddress = values["l"]?.let { InetAddress.getByName(it) }
    UnattendedModeManagerImpl.getInstance().initUnattendedMode(listenAddress, port)
  }

  /** The arguments without the options of [buildNoLobbyStarterCliOptions] and their values. */
  fun stripRemoteDevArguments(args: List<String>): List<String> = splitArguments(args, buildNoLobbyStarterCliOptions()).second

  // Takes -x, --name and --name=value options that the given options define; everything else is left in order.
  private fun splitArguments(args: List<String>, options: Options): Pair<Map<String, String?>, List<String>> {
    val values = HashMap<String, String?>()
    val rest = ArrayList<String>()
    val iterator = args.iterator()
    for (arg in iterator) {
      // Only arguments that begin with a dash are looked up. Leading dashes and any =value are cut
      // off first, so -p, --port and --port=0 all find the same option; --ssh-host=h looks up
      // ssh-host.
      val option = if (arg.startsWith("-")) options.getOption(arg.trimStart('-').substringBefore('=')) else null
      // Cases in order: unknown arguments stay in rest in their original order; a flag records a
      // null value; a value after = is taken from the same argument; otherwise the next argument
      // becomes the value even if it begins with a dash, or null at the end of the list. Example:
      // -p 0 x gives p=0 and rest [x].
      when {
        option == null -> rest += arg
        !option.hasArg() -> values[option.key] = null
        '=' in arg -> values[option.key] = arg.substringAfter('=')
        else -> values[option.key] = if (iterator.hasNext()) iterator.next() else null
      }
    }
    // A repeated option keeps only its last value, since each later one overwrites the map entry.
    return values to rest
  }
}

/**
 * -p and -l have short and long names; the SSH and flag options have long names only. Only port,
 * listen, ssh-host, ssh-user and ssh-port take a value.
 */
fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", "port", true, "the port that clients join the host on (0: any free port)")
  .addOption("l", "listen", true, "the address that the host listens on (default: loopback)")
  .addOption(null, "ssh-host", true, "the SSH host name in the links")
  .addOption(null, "ssh-user", true, "the SSH user name in the links")
  .addOption(null, "ssh-port", true, "the SSH port in the links (default: 22)")
  .addOption(null, "show-welcome-screen", false, "show the welcome screen and open no project")
  .addOption(null, "help", false, "print this help")

/** This machine's host name. */
val sshHostAddress: String
  get() = try {
    // getLocalHost can fail with UnknownHostException, which is rethrown as IllegalStateException
    // with the original as cause.
    InetAddress.getLocalHost().hostName
  }
  catch (e: UnknownHostException) {
    throw IllegalStateException(e.message, e)
  }

/** The name of the user who runs the host. */
val userName: String
  get() = System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("user.name is not set")

data class OptionWithError(val value: String, val error: String? = null)

/** The message and the usage, with a non-zero exit code. */
fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  val usage = StringWriter()
  PrintWriter(usage).use {
    // Lines wrap at 100 columns, with 2 spaces before each option and before its description, and
    // with no header or footer.
    HelpFormatter().printHelp(it, 100, "${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName}" +
                                       " [project path] [last used project path]", null, options, 2, 2, null)
  }
  // Exit code 1, with the message on the first line and the usage after it.
  return CliResult(1, "$message\n$usage")
}

fun prettyPrintLinks(mainLink: String, fullLink: String?, gatewayLink: String?, notices: List<String>) {
  // listOfNotNull drops the http and gateway lines when their link is null; the notices follow the
  // links in their given order.
  val lines = listOfNotNull("Join link: $mainLink", fullLink?.let { "Http link: $it" }, gatewayLink?.let { "Gateway link: $it" }) + notices
  // The rule is as long as the longest line: lines of 20 and 34 characters give 34 stars. The join
  // line is always present, so maxOf never meets an empty list.
  val rule = "*".repeat(lines.maxOf { it.length })
  println((listOf(rule) + lines + rule).joinToString("\n"))
}
