package dev.win95.launcher

/** Total and free storage; used is derived. */
data class DiskInfo(val total: Long, val free: Long) {
    /**
     * Not clamped: total 100 and free 30 give 70. A free value above total gives a negative
     * result.
     */
    val used: Long get() = total - free
}
