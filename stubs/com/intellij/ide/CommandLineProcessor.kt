// Stand-in of the host's command line processor: it opens the directories that a command line names as projects.
package com.intellij.ide

import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.nio.file.Path

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val path = args.firstOrNull()?.let { Path.of(currentDirectory ?: "").resolve(it).toAbsolutePath().toString() }
    // Uses only the first argument; the platform also reads options and more paths.
    val project = path?.let { ProjectManager.getInstance().loadAndOpenProject(it) }
    val result = if (project != null) CliResult.OK else CliResult(1, "Nothing to open in $args")
    return CommandLineProcessorResult(CompletableDeferred(result))
  }
}
