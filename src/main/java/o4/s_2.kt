package o4

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/** Saved thread-context state of several elements (kotlinx-coroutines' internal ThreadState). */
internal class s_2(@JvmField val a: CoroutineContext, n: Int) {
    @JvmField val b = arrayOfNulls<Any>(n)
    @JvmField val c = arrayOfNulls<ThreadContextElement<Any?>>(n)
    @JvmField var d = 0
}
