package app.page;

import app.util.AppUtilsKt;

import d4.Function0;
import e4.FunctionReferenceImpl;
import u3.Unit;

/**
 * The Glide call and the repository clear both run on the calling thread before
 * ClearCacheCoroutine is launched in the activity's scope.
 */
public final class ClearCacheAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        com.bumptech.glide.b_2.c(page.activity).b();
        AppUtilsKt.getApp(page.activity).getRepository().clearCache();
        c4.b_2.j(page.activity.scope, null, new ClearCacheCoroutine(page, null), 3);
        return Unit.INSTANCE;
    }

    public ClearCacheAction(Object receiver) {
        super(0, receiver, SettingsPage.class, "clearCache", "clearCache()V");
    }
}
