// Stand-in of the host's launcher: runs the starter that the first argument names (premain, then start), then takes
// each line of standard input as the command line of a later launch and prints its CliResult. It ends on
// application.exit or at the end of input.
package com.intellij.idea

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val arguments = args.toList()
  val starter = ApplicationStarter.findStarter(arguments.firstOrNull() ?: "") ?: IdeStarter()
  try {
    starter.premain(arguments)
    runBlocking {
      if (starter is ModernApplicationStarter) starter.start(arguments) else starter.main(arguments)
    }
  }
  catch (e: Throwable) {
    e.printStackTrace()
    exitProcess(1)
  }
  thread(isDaemon = true) {
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }.forEach { words ->
      val result = try {
        runBlocking {
          (ApplicationStarter.findStarter(words[0]) ?: IdeStarter()).processExternalCommandLine(words, System.getProperty("user.dir"))
        }
      }
      catch (e: Exception) {
        CliResult(1, e.toString())
      }
      println("exit code ${result.exitCode()}" + (result.message()?.let { ": $it" } ?: ""))
    }
    application.exit(true, true, false)
  }
  application.awaitExit()
  exitProcess(0)
}
