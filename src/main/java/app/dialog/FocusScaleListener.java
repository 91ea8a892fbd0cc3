/*
 * Focus listener that, on focus, animates a view up to its scale and 8 dp of elevation over 160
 * ms. On blur it animates back to scale 1 with no elevation, then reports the change to an
 * optional callback.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function2;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final float scale;
    public final Function2 callback;

    public FocusScaleListener(float scale, Function2 callback) {
        this.scale = scale;
        this.callback = callback;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        float targetScale = hasFocus ? scale : 1f;
        view.animate()
            .scaleX(targetScale)
            .scaleY(targetScale)
            .translationZ(hasFocus ? view.getResources().getDisplayMetrics().density * 8 : 0f)
            .setDuration(160)
            .setInterpolator(FocusAnimator.DECELERATE)
            .start();
        if (callback != null) {
            callback.invoke(view, hasFocus);
        }
    }
}
