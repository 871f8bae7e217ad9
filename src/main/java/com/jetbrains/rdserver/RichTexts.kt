/*
 * Wraps a string as RichText with the attributes' style and foreground RGB, null when no colour is
 * set.
 */
package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes.style, attributes.fgColor?.rgb)
