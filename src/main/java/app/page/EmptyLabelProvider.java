/*
 * Label supplier that always returns an empty string, used for rows such as clear cache that show
 * no value.
 */
package app.page;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class EmptyLabelProvider extends Lambda implements Function0 {
    public static final EmptyLabelProvider INSTANCE = new EmptyLabelProvider();

    public EmptyLabelProvider() {
        super(0);
    }

    @Override public final Object invoke() { return ""; }
}
