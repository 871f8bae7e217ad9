// Stand-in of the host's IDE starter: start tells the listeners that the frame exists, then opens what the command
// line names (openProjectIfNeeded).
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) = coroutineScope {
    // Passes an empty listener, where the platform's starter publishes to the application's
    // lifecycle listeners.
    openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>,
                                                 app: Application,
                                                 coroutineScope: CoroutineScope,
                                                 publisher: AppLifecycleListener) {
    publisher.appFrameCreated(args)
    if (args.isNotEmpty()) {
      CommandLineProcessor.processExternalCommandLine(args, null).future.await().message()?.let(::println)
    }
  }
}
