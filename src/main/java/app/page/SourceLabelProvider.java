/*
 * Label for the source row. It reads the stored source at each call and maps its ordinal to a
 * localized name: 0 to auto, 1 to smooth and 2 to HD.
 */
package app.page;

import app.core.EnumOrdinals;

import com.we.tv.R;
import com.we.tv.ui.main.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

public final class SourceLabelProvider extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        MainActivity host = page.activity;
        int source = EnumOrdinals.ordinal(page.prefs.getSource());
        int labelRes;
        if (source != 0) {
            if (source != 1) {
                if (source == 2) {
                    labelRes = R.string.setting_source_hd;
                } else {
                    // Any ordinal outside 0 to 2, for example 3, throws
                    // NoWhenBranchMatchedException instead of returning a label, so a new source
                    // option needs its own branch here.
                    throw new NoWhenBranchMatchedException();
                }
            } else {
                labelRes = R.string.setting_source_smooth;
            }
        } else {
            labelRes = R.string.setting_source_auto;
        }
        String string = host.getString(labelRes);
        Intrinsics.checkNotNullExpressionValue(string, "host.getString(\n        \u2026source_hd\n        }\n    )");
        return string;
    }

    public SourceLabelProvider(Object receiver) {
        super(0, receiver, SettingsPage.class, "sourceLabel", "sourceLabel()Ljava/lang/String;", 0);
    }
}
