package androidx.lifecycle

/** Marker object named by a string (kotlinx-coroutines' internal Symbol). */
internal class k_2(@JvmField val symbol: String, kind: Int)
