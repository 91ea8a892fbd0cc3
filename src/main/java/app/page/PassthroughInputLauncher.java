/*
 * Builds a VIEW intent for the channel URI of the given passthrough input and starts it in a new
 * task from the apps page's host. It returns true once startActivity returns and false when no
 * activity handles the intent.
 */
package app.page;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;

import app.util.TvInputs;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

// Opens a passthrough TV input; yields whether an activity was started.
public final class PassthroughInputLauncher extends Lambda<Boolean> implements Function0<Boolean> {
    public final AppsPage host;
    public final TvInputs.InputInfo input;

    public PassthroughInputLauncher(AppsPage host, TvInputs.InputInfo input) {
        super(0);
        this.host = host;
        this.input = input;
    }

    @Override
    public Boolean invoke() {
        Context context = host.host;
        TvInputs.InputInfo input = this.input;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        Intent intent = new Intent(Intent.ACTION_VIEW,
                TvContract.buildChannelUriForPassthroughInput(input.inputId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean started = false;
        try {
            context.startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException ignored) {
        }
        return started;
    }
}
