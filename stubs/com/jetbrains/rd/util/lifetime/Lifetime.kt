// Stand-in of the host's rd lifetime: nothing here ends before the process, so a lifetime only names the scope.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  companion object {
    val Eternal = Lifetime()
  }
}
