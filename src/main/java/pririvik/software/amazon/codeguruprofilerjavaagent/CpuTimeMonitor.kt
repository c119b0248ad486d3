/*
 * Measures process CPU time used between start() and the next end(), read from an injectable
 * operating-system MXBean.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent

import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.time.Duration

class CpuTimeMonitor(private val mxBean: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean) {

  private var timeAtStartInNanos: Long? = null

  fun start() {
    timeAtStartInNanos = mxBean.processCpuTime
  }

  fun end(): Duration {
    // Zero is returned if start() was never called or end() already consumed the mark.
    var duration = Duration.ZERO

    timeAtStartInNanos?.let {
      duration = Duration.ofNanos(mxBean.processCpuTime - it)
      timeAtStartInNanos = null
    }

    return duration
  }
}
