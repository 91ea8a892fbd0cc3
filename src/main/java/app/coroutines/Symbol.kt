package app.coroutines

/** Marker object named by a string (kotlinx-coroutines' internal Symbol). */
internal class Symbol(@JvmField val symbol: String)
