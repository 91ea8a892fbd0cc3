/*
 * Clears caches when the clear-cache row is clicked: first Glide's in-memory image cache, then the
 * app's content cache, then it calls clearCache with the page for the rest of the work.
 */
package app.page;

import app.util.AppUtilsKt;
import com.bumptech.glide.Glide;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.Unit;

public final class ClearCacheAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        Glide.get(page.activity).clearMemory();
        AppUtilsKt.getApp(page.activity).getContent().clearCache();
        ClearCacheCoroutineKt.clearCache(page);
        return Unit.INSTANCE;
    }

    public ClearCacheAction(Object receiver) {
        super(0, receiver, SettingsPage.class, "clearCache", "clearCache()V", 0);
    }
}
