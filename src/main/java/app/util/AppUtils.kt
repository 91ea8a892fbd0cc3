/*
 * Helpers that mirror Kotlin standard-library behaviour for collections, progressions, coroutine
 * intrinsics and closing resources, plus Android helpers for density conversion, MediaStore URIs
 * and switching a launcher component on or off. Most functions stand alone, but `setOf` builds on
 * `capacityFor` and `singleton`, and `closeFinally` builds on `addSuppressedSafely`. All three
 * launcher helpers use the same component from `homeLauncherComponent`.
 */
package app.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.we.tv.WeTvApp
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Objects
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted as createCoroutineUninterceptedInStdlib
import kotlin.coroutines.intrinsics.intercepted as interceptedInStdlib

fun progressionLastElement(start: Int, end: Int, step: Int): Int {
    // Moves end back onto the last value reachable from start with the given step.
    if (step > 0) {
        // For start 0, end 10 and step 3, (1 - 0).mod(3) is 1, so the result is 9. When start is
        // already at or past end, end is returned unchanged.
        return if (start >= end) end else end - (end.mod(step) - start.mod(step)).mod(step)
    }
    if (step < 0) {
        // Mirrors the positive case with -step, so end is moved up toward start instead of down.
        return if (start <= end) end else end + (start.mod(-step) - end.mod(-step)).mod(-step)
    }
    throw kotlin.IllegalArgumentException("Step is zero.")
}

inline fun <T> Continuation<T>.intercepted(): Continuation<T> =
    interceptedInStdlib()

fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> =
    createCoroutineUninterceptedInStdlib(receiver, completion)

inline fun <K, V> Pair<K, V>.toMap(): Map<K, V> = java.util.Collections.singletonMap(first, second)

inline fun <T> listOf(vararg elements: T): List<T> = if (elements.size > 0) elements.asList() else emptyList()

inline fun <T> setOf(vararg elements: T): Set<T> =
    when (elements.size) {
        0 -> emptySet()
        // One element gives an immutable singleton set. More elements go into a LinkedHashSet,
        // which keeps first-insertion order and drops duplicates.
        1 -> elements[0].singleton()
        else -> elements.toCollection(LinkedHashSet<T>(capacityFor(elements.size)))
    }


inline fun File.writeText(text: String) {
    val bytes = text.toByteArray(Charsets.UTF_8)
    // `use` closes the stream even if write throws; an existing file is overwritten.
    FileOutputStream(this).use { it.write(bytes) }
}

inline fun Throwable.addSuppressedSafely(exception: Throwable) {
    // Throwable.addSuppressed rejects an exception suppressing itself, so that case is skipped.
    if (this !== exception) {
        addSuppressed(exception)
    }
}

inline fun require(value: Boolean, message: String) {
    if (!value) {
        throw IllegalArgumentException(message)
    }
}

inline fun <T> requireNotNull(value: T): T =
    Objects.requireNonNull(value, "Argument must not be null")

/**
 * With no cause, a failure in close propagates. With a cause, the close failure is attached to it
 * as suppressed instead of replacing it.
 */
inline fun Closeable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> {}
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            cause.addSuppressedSafely(closeException)
        }
}

inline fun Context.homeLauncherComponent(): ComponentName =
    ComponentName(this, "$packageName.HomeLauncher")

inline fun <T : Any> failureResult(exception: Throwable): Result<T> =
    Result.failure(exception)

inline fun Context.dpToPx(dp: Number): Int =
    (dp.toFloat() * resources.displayMetrics.density + 0.5f).toInt()

inline val Context.app: WeTvApp
    get() = applicationContext as WeTvApp

inline fun <T> T.singletonList(): List<T> = java.util.Collections.singletonList(this)

inline val <T> List<T>.lastIndex: Int
    get() = size - 1

/**
 * Sizes a hash table so that size entries stay under a 0.75 load factor, e.g. 4 gives (5.33 + 1)
 * truncated to 6. Negative sizes are returned unchanged, and sizes from 2^30 up give
 * Int.MAX_VALUE.
 */
inline fun capacityFor(size: Int): Int {
    if (size < 0) return size
    if (size < 3) return size + 1
    if (size < (1 shl 30)) {
        return (size / 0.75f + 1.0f).toInt()
    }
    return Int.MAX_VALUE
}

inline fun <T> arrayListOf(vararg elements: T): ArrayList<T> = if (elements.isEmpty()) ArrayList() else ArrayList(elements.asList())

inline fun Result<*>.throwOnFailure() {
    val e = exceptionOrNull()
    if (e != null) throw e
}

inline fun <T> optimizeReadOnlyList(list: MutableList<T>): List<T> {
    return when(list.size) {
        0 -> emptyList()
        1 -> list[0].singletonList()
        else -> list
    }
}

inline fun <T> T.singleton() : Set<T> = java.util.Collections.singleton(this)

inline val Context.isHomeLauncherEnabled: Boolean
    get() = packageManager.getComponentEnabledSetting(
        homeLauncherComponent()
    ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

inline fun Context.setHomeLauncherEnabled(enabled: Boolean) {
    val state = if (enabled) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } else {
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }
    packageManager.setComponentEnabledSetting(
        homeLauncherComponent(),
        state,
        PackageManager.DONT_KILL_APP,
    )
}

fun throwIndexOverflow(): Nothing {
    throw ArithmeticException("Index overflow has happened.")
}

/**
 * False for null, for non-content schemes and for any other authority.
 */
val Uri?.isMediaStoreUri get() = this != null && scheme == "content" && authority == MediaStore.AUTHORITY
