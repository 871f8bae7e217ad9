// Stand-in of the host's link builder of the UI model.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, target: String? = null, action: (() -> Unit)? = null): BeLink = BeLink(text, target, action)
