// Stand-in of the host's usage statistics collector: this machine sends no statistics, so it records nothing.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
