// Stand-in of the host's icons: named icons that print their name.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
  /**
   * Draws nothing, while the platform's icons paint an image.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object General {
    val BalloonError: Icon = NamedIcon("BalloonError")
    val InspectionsOK: Icon = NamedIcon("InspectionsOK")
  }

  object Process {
    val Step_passive: Icon = NamedIcon("Step_passive")
  }
}
