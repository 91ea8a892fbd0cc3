/*
 * Installs a FocusScaleListener on a view after resolving default arguments from bit flags.
 */
package app.dialog;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import kotlin.jvm.functions.Function2;

public final class FocusAnimator {
    public static final FocusAnimator INSTANCE = new FocusAnimator();
    public static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();

    public static void attachFocusScale(
        View view,
        float scale,
        Function2 callback,
        int defaultArgMask) {
        float resolvedScale = scale;
        // Bit 2 replaces the scale with 1.08 and bit 4 drops the callback. A mask of 6 gives scale
        // 1.08 with no callback, and a mask of 0 keeps both arguments as passed.
        if ((defaultArgMask & 2) != 0) {
            resolvedScale = 1.08f;
        }
        Function2 resolvedCallback = callback;
        if ((defaultArgMask & 4) != 0) {
            resolvedCallback = null;
        }
        view.setOnFocusChangeListener(new FocusScaleListener(resolvedScale, resolvedCallback));
    }
}
