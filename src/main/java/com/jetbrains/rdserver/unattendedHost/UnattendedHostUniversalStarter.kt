/*
 * Launches an unattended remote-development host and then hands control to another application
 * starter. Both premain and start drop the first argument and strip remote-dev arguments, so the
 * delegate sees the same cleaned list in each phase. The first cleaned argument selects the
 * delegate by id; if there is none or no starter matches it, IdeStarter runs. External command
 * lines are cleaned the same way before they are processed.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.ports.HostPorts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  open val defaultPort: HostPort = HostPorts.DEFAULT
  override val isHeadless: Boolean = false

  override suspend fun start(args: List<String>) {
    // UnattendedStarterUtil gets the arguments with the first one dropped but with remote-dev
    // arguments still present.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArgs = getCleanedArguments(args)
    beforeDelegatingInStart(cleanedArgs)
    val starter = getDelegateStarter(cleanedArgs)
    when {
      starter is ModernApplicationStarter -> starter.start(cleanedArgs)
      else -> {
        // A non-modern starter's main runs on a context chosen by requiredModality: NOT_IN_EDT
        // keeps the current context, ANY_MODALITY uses the EDT with any modality, and anything
        // else uses the plain EDT.
        val context: CoroutineContext = when (starter.requiredModality) {
          ApplicationStarter.NOT_IN_EDT -> { EmptyCoroutineContext }
          ApplicationStarter.ANY_MODALITY -> { Dispatchers.EDT + ModalityState.any().asContextElement() }
          else -> { Dispatchers.EDT }
        }
        withContext(context) {
          starter.main(cleanedArgs)
        }
      }
    }
  }

  /**
   * For example, cleaned arguments starting with "diff" look up the starter with id "diff"; an
   * unknown id or an empty list gives IdeStarter.
   */
  private fun getDelegateStarter(actualArgs: List<String>): ApplicationStarter {
    val applicationId = actualArgs.getOrNull(0)
    if (applicationId != null) {
      return ApplicationStarter.findStarter(applicationId) ?: IdeStarter()
    }
    return IdeStarter()
  }

  private fun getCleanedArguments(args: List<String>) =
    UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

  /**
   * This hook lets subclasses act after host setup and before the delegate is chosen.
   */
  open suspend fun beforeDelegatingInStart(args: List<String>) {
  }

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val actualArgs = getCleanedArguments(args)
    val starter = getDelegateStarter(actualArgs)
    starter.premain(actualArgs)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?) : CliResult {
    val cleanArguments = getCleanedArguments(args)
    // Suspends until the processor's future completes.
    return CommandLineProcessor.processExternalCommandLine(cleanArguments, currentDirectory).future.await()
  }
}
