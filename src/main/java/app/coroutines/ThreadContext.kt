/*
 * Runs a coroutine context's ThreadContextElements around a piece of work and undoes them
 * afterwards. updateThreadContext installs the elements and returns a state object. That object
 * must be passed to restoreThreadContext on the same context: a marker when there are no elements,
 * one element's saved value, or a ThreadState holding every element and its saved value.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

@JvmField
internal val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

/**
 * Pass null to have the elements counted first. Pass a count or element from an earlier call to
 * skip that pass.
 */
internal fun CoroutineContext.updateThreadContext(oldState: Any?): Any? {
    var known = oldState

    // Counts the thread context elements; a single element is kept as is
    if (known == null)
        // Folding from 0: the first element meets count 0, so takeIf yields null and the element
        // itself becomes the result. The second sees a non-Int, treats it as 1 and gives 2, and a
        // third gives 3. The result is therefore 0, a single element, or a count of at least two.
        known = fold<Any?>(0) { count, element ->
            if (element is ThreadContextElement<*>)
                ((if (count is Int) count else 1).takeIf { it != 0 }?.plus(1) ?: element)
            else
                count
        }!!

    // With no elements, the marker tells restoreThreadContext to do nothing.
    if (known === 0)
        return NO_THREAD_ELEMENTS

    return if (known is Int)
        // Each element's previous value is stored at the same index as the element, and state.i
        // advances after both writes, so restore can pair them again.
        fold(ThreadState(this, known)) { state, element ->
            state.also {
                if (element is ThreadContextElement<*>) {
                    val previous = element.updateThreadContext(state.context)

                    state.values[state.i] = previous
                    state.elements[state.i++] = element as ThreadContextElement<Any?>
                }
            }
        }
    else
        (known as ThreadContextElement<Any?>).updateThreadContext(this)
}

/**
 * In the single-element case, oldState is that element's saved value, and the element is found
 * again as the first ThreadContextElement in the context.
 */
internal fun CoroutineContext.restoreThreadContext(oldState: Any?) {
    // Zero elements yielded this marker in updateThreadContext, so there is nothing to restore.
    if (oldState === NO_THREAD_ELEMENTS)
        return

    // Restores in reverse order of the updates
    if (oldState is ThreadState)
        // Walking backwards undoes the updates in the opposite order to how they were applied, so
        // the first element updated is restored last.
        oldState.elements.indices.reversed().forEach { i ->
            oldState.elements[i]!!.restoreThreadContext(oldState.context, oldState.values[i])
        }
    else
        (fold<ThreadContextElement<*>?>(null) { found, element ->
            found ?: element as? ThreadContextElement<*>
        } as ThreadContextElement<Any?>).restoreThreadContext(this, oldState)
}
