package app.page;

import d4.Function0;
import e4.Lambda;

/**
 * Stateless, so one shared instance serves every row that shows no value text.
 */
public final class EmptyLabelProvider extends Lambda implements Function0 {
    public static final EmptyLabelProvider INSTANCE = new EmptyLabelProvider();

    public EmptyLabelProvider() {
        super(0);
    }

    @Override public final Object invoke() { return ""; }
}
