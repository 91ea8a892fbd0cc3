/*
 * Full-screen black overlay that shows a 24-hour time, a date line and a brand label in one
 * centered column, and moves the column to a new random spot once a minute. startShow makes it
 * visible and starts the loop by posting driftTask. Each run of animateDrift animates the move and
 * reposts driftTask a minute later, and stopShow breaks the loop and hides the view.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import app.compat.ContextUtils;

import com.we.tv.R;

import kotlin.random.Random;

/**
 * Clock overlay whose content drifts to a random position every minute.
 */
public final class ClockOverlay extends FrameLayout {

    public final LinearLayout content;
    /**
     * The same instance is posted each minute, so removing callbacks for driftTask stops the drift
     * loop.
     */
    public final DelayedHide driftTask = new DelayedHide(this, 0);

    public ClockOverlay(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setVisibility(GONE);
        // Being clickable makes the overlay consume touches instead of letting them pass through.
        setClickable(true);

        float density = getResources().getDisplayMetrics().density;

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        TextClock time = new TextClock(context);
        time.setFormat24Hour("HH:mm");
        // Both formats are the same, so the time shows in 24-hour form whatever the system setting
        // is.
        time.setFormat12Hour("HH:mm");
        time.setTextColor(ContextUtils.resolveColor(context, R.color.text_primary));
        time.setTextSize(72f);
        time.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        content.addView(time);

        TextClock date = new TextClock(context);
        date.setFormat24Hour("M\u6708d\u65e5 EEEE");
        date.setFormat12Hour("M\u6708d\u65e5 EEEE");
        date.setTextColor(ContextUtils.resolveColor(context, R.color.text_secondary));
        date.setTextSize(18f);
        content.addView(date);

        TextView brand = new TextView(context);
        brand.setText(R.string.brand);
        brand.setTextColor(ContextUtils.resolveColor(context, R.color.accent));
        brand.setTextSize(14f);
        brand.setLetterSpacing(0.2f);
        brand.setPadding(0, (int) (24 * density), 0, 0);
        content.addView(brand);

        LayoutParams contentParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(content, contentParams);
    }

    public final void startShow() {
        setVisibility(VISIBLE);
        // Removing any pending run first stops a repeated startShow from running two drift loops
        // at once.
        removeCallbacks(driftTask);
        post(driftTask);
    }

    public final void stopShow() {
        removeCallbacks(driftTask);
        content.animate().cancel();
        setVisibility(GONE);
    }

    public final boolean getShowing() {
        return getVisibility() == VISIBLE;
    }

    public final void animateDrift() {
        // Offsets are clamped at zero when the content is larger than the overlay. This way
        // nextInt always gets a bound of at least 1 and picks a value from 0 to the maximum
        // inclusive.
        int maxX = getWidth() - content.getWidth();
        if (maxX < 0) { maxX = 0; }
        int maxY = getHeight() - content.getHeight();
        if (maxY < 0) { maxY = 0; }
        Random.Default random = Random.Default;
        content.animate()
            .translationX(random.nextInt(maxX + 1))
            .translationY(random.nextInt(maxY + 1))
            .setDuration(2000)
            .start();
        postDelayed(driftTask, 60_000);
    }
}
