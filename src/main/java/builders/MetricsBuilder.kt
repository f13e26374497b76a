package builders

import metrics.ClientMetrics
import metrics.LogSourceMetrics

// Collects the parts of one ClientMetrics; built once.
class MetricsBuilder(@JvmField val kind: Int, @JvmField var built: Boolean) {
    @JvmField var window: LongRange? = null
    @JvmField var logSourceMetrics: MutableList<LogSourceMetrics> = ArrayList()
    @JvmField var globalMetrics: Any? = null
    @JvmField var appNamespace = ""

    fun build(): ClientMetrics {
        check(!built) { "ClientMetrics already built" }
        built = true
        return ClientMetrics(window, logSourceMetrics.toList(), globalMetrics, appNamespace)
    }
}
