/*
 * Command that shows a host dialog, accepted under any modality: a fresh launch through main and a
 * command sent to a running instance both reach processExternalCommandLine, which hands args[1] to
 * ProcessExternalCommandLine.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.runBlocking

/** Shows a dialog of the host on request: the command's second argument names it. */
class ShowDialogStarter : ApplicationStarter {
  override val requiredModality: Int get() = ApplicationStarter.ANY_MODALITY

  override fun main(args: List<String>) {
    // Blocks the calling thread until the request finishes, passing no working directory.
    runBlocking { processExternalCommandLine(args, null) }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * args[0] is the command name; with no second argument the name is null, which is reported as an
   * unknown dialog.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    ProcessExternalCommandLine(args.getOrNull(1), this)()

  fun invokeAction(actionId: String) {
    val actionManager = ActionManager.getInstance()
    // getAction gives null for an unknown id, and that fails with IllegalStateException instead of
    // silently doing nothing.
    actionManager.tryToExecute(actionManager.getAction(actionId) ?: error("No action $actionId"))
  }
}
