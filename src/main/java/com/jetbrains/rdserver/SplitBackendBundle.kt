/*
 * Gives the texts of messages.SplitBackendBundle, resolved by DynamicBundle for the current
 * language.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle

object SplitBackendBundle : DynamicBundle("messages.SplitBackendBundle")
