/*
 * Application service keeping the last stored pair, first the http link and second the gateway
 * link, null until storeLinks runs; the pair is replaced as one reference, so readers never see
 * links from two calls.
 */
package com.jetbrains.rdserver.links

import com.intellij.util.application

/** The http and gateway links of the project that the unattended host opened last. */
class UnattendedLinks {
  @Volatile
  var links: Pair<String, String>? = null
    private set

  fun storeLinks(httpLink: String, gatewayLink: String) {
    links = httpLink to gatewayLink
  }

  object holder {
    fun getInstance(): UnattendedLinks = application.getService(UnattendedLinks::class.java)
  }
}
