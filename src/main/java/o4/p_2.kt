package o4

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

@JvmField
internal val a_5 = androidx.lifecycle.k_2("NO_THREAD_ELEMENTS", 6)

/**
 * A non-null oldState skips the count and is used as it stands.
 */
internal fun CoroutineContext.b(oldState: Any?): Any? {
    var known = oldState

    // Counts the thread context elements; a single element is kept as is
    if (known == null)
        // Worked example: no elements give 0, one gives that element, two give 2, since the second
        // sees a non-Int and counts it as 1.
        known = fold<Any?>(0) { count, element ->
            if (element is ThreadContextElement<*>)
                ((if (count is Int) count else 1).takeIf { it != 0 }?.plus(1) ?: element)
            else
                count
        }!!

    if (known === 0)
        return a_5

    return if (known is Int)
        fold(s_2(this, known)) { state, element ->
            state.also {
                if (element is ThreadContextElement<*>) {
                    val previous = element.updateThreadContext(state.a)

                    state.b[state.d] = previous
                    state.c[state.d++] = element as ThreadContextElement<Any?>
                }
            }
        }
    else
        (known as ThreadContextElement<Any?>).updateThreadContext(this)
}

internal fun CoroutineContext.a(oldState: Any?) {
    // Zero elements yielded this marker in b, so there is nothing to restore.
    if (oldState === a_5)
        return

    // Restores in reverse order of the updates
    if (oldState is s_2)
        oldState.c.indices.reversed().forEach { i ->
            oldState.c[i]!!.restoreThreadContext(oldState.a, oldState.b[i])
        }
    else
        (fold<ThreadContextElement<*>?>(null) { found, element ->
            found ?: element as? ThreadContextElement<*>
        } as ThreadContextElement<Any?>).restoreThreadContext(this, oldState)
}
