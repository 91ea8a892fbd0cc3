/*
 * Backs Kotlin's platform Random with the calling thread's ThreadLocalRandom, fetched again on
 * each getImpl call, so each thread draws from its own generator.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.AbstractPlatformRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
    @Override
    public final Random getImpl() {
        java.util.concurrent.ThreadLocalRandom threadLocalRandomCurrent = java.util.concurrent.ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(threadLocalRandomCurrent, "current()");
        return threadLocalRandomCurrent;
    }
}
