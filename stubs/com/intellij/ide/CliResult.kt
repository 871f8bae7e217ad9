// Stand-in of the host's result of a command line: an exit code and an optional message.
package com.intellij.ide

class CliResult(private val exitCode: Int, private val message: String?) {
  fun exitCode(): Int = exitCode
  fun message(): String? = message

  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}
