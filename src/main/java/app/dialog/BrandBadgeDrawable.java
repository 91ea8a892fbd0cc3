/*
 * Draws title placeholder art: a diagonal gradient picked by the title's hash, a large faint first
 * letter at the bottom-right, and the title wrapped near the bottom-left. onBoundsChange must run
 * first, because it sizes both paints, sets the gradient shader and builds the StaticLayout that
 * draw reads. Before that, draw paints no gradient and skips the title.
 */
package app.dialog;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.List;

import kotlin.text.CharsKt;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import kotlin.Pair;

/**
 * Placeholder artwork: a gradient picked from the title, a large faint initial and the title text.
 */
public final class BrandBadgeDrawable extends Drawable {

    public static final List<Pair<Integer, Integer>> GRADIENT_COLORS = CollectionsKt.listOf(
        new Pair<>(Color.rgb(59, 47, 42), Color.rgb(98, 76, 56)),
        new Pair<>(Color.rgb(34, 52, 58), Color.rgb(50, 82, 88)),
        new Pair<>(Color.rgb(45, 42, 62), Color.rgb(74, 66, 102)),
        new Pair<>(Color.rgb(47, 58, 42), Color.rgb(76, 92, 62)),
        new Pair<>(Color.rgb(62, 42, 42), Color.rgb(102, 64, 62)),
        new Pair<>(Color.rgb(42, 51, 64), Color.rgb(62, 78, 96))
    );

    public final String text;
    public final Pair<Integer, Integer> colors;
    public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint initialPaint;
    public final TextPaint textPaint;
    public StaticLayout layout;

    public BrandBadgeDrawable(String title) {
        super();
        this.text = title;
        // Masking off the sign bit keeps the index non-negative. A hashCode of -7 becomes
        // 2147483641, and 2147483641 % 6 gives 1, whereas -7 % 6 would be -1.
        this.colors = GRADIENT_COLORS.get((title.hashCode() & 0x7FFFFFFF) % GRADIENT_COLORS.size());

        initialPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        initialPaint.setColor(Color.argb(38, 230, 181, 102));
        initialPaint.setFakeBoldText(true);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.argb(235, 243, 238, 228));
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, bgPaint);

        // Takes the first character of the trimmed title that is neither whitespace nor a digit. A
        // title such as "2 Ab" yields 'A', while an all-digit or blank title yields none, so no
        // letter is drawn.
        Character accent = StringsKt.trim(text).toString().chars()
            .filter(cp -> !CharsKt.isWhitespace((char) cp) && !Character.isDigit(cp))
            .mapToObj(cp -> (char) cp)
            .findFirst()
            .orElse(null);
        String accentText = accent != null ? accent.toString() : "";
        if (!accentText.isEmpty()) {
            float accentWidth = initialPaint.measureText(accentText);
            // The letter starts 82% of its width to the left of the right edge, so the other 18%
            // runs past the bounds; the baseline sits 8% of the height above the bottom.
            canvas.drawText(accentText,
                bounds.right - accentWidth * 0.82f,
                bounds.bottom - bounds.height() * 0.08f,
                initialPaint);
        }

        if (layout != null) {
            canvas.save();
            // Moves the origin so the text block starts 8% in from the left and its bottom ends
            // 10% of the height above the bottom edge.
            canvas.translate(
                bounds.left + bounds.width() * 0.08f,
                bounds.bottom - layout.getHeight() - bounds.height() * 0.10f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float w = bounds.width();
        float h = bounds.height();

        bgPaint.setShader(new LinearGradient(
            0, 0, w, h,
            colors.getFirst(),
            colors.getSecond(),
            Shader.TileMode.CLAMP));

        // For 200x300 bounds, the letter size is 270 and the text size is max(10, 42) = 42. The
        // wrap width is 168, and ellipsizing at 336 px keeps the title to roughly two wrapped
        // lines.
        initialPaint.setTextSize(h * 0.9f);
        textPaint.setTextSize(Math.max(10f, h * 0.14f));

        int maxWidth = Math.max(1, (int) (w * 0.84f));
        CharSequence truncated = TextUtils.ellipsize(
            text, textPaint, maxWidth * 2f, TextUtils.TruncateAt.END);
        layout = new StaticLayout(
            truncated, textPaint, maxWidth,
            Layout.Alignment.ALIGN_NORMAL, 1.15f, 0f, false);
    }

    @Override
    public void setAlpha(int alpha) {
        bgPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bgPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
