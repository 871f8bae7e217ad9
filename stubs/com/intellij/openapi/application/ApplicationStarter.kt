// Stand-in of the host's application starters: findStarter reads the appStarter entries of META-INF/plugin.xml and
// keeps one instance per command.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

interface ApplicationStarter {
  val isHeadless: Boolean get() = true
  val requiredModality: Int get() = NOT_IN_EDT

  fun premain(args: List<String>) {}
  fun main(args: List<String>) {}
  fun canProcessExternalCommandLine(): Boolean = false

  /**
   * Returns exit code 1, where the platform's default throws UnsupportedOperationException.
   */
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "'${args.firstOrNull()}' takes no command line from another launch")

  companion object {
    const val ANY_MODALITY = 2
    const val NOT_IN_EDT = 3

    private val implementations: Map<String, String> by lazy {
      val stream = ApplicationStarter::class.java.getResourceAsStream("/META-INF/plugin.xml")
      val entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getElementsByTagName("appStarter")
      (0 until entries.length).map { entries.item(it) as Element }.associate { it.getAttribute("id") to it.getAttribute("implementation") }
    }
    private val starters = ConcurrentHashMap<String, ApplicationStarter>()

    fun findStarter(key: String): ApplicationStarter? {
      val implementation = implementations[key] ?: return null
      return starters.getOrPut(key) { Class.forName(implementation).getDeclaredConstructor().newInstance() as ApplicationStarter }
    }
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
