/*
 * Handles clicks on the About row by counting them in the page's clickCount. The first four clicks
 * show a message with the app version, device ID and API base. The fifth click resets the counter
 * and opens ServerAddressDialog with RestartToLaunchAction as its callback.
 */
package app.page;

import app.rows.ServerAddressDialog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.Unit;

public final class AboutClickAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        int count = ++page.clickCount;
        if (count < 5) {
            page.activity.showMessage("WE-TV v1.1.0\uff083\uff09\n" + page.prefs.getDeviceId() + '\n' + page.prefs.getApiBase());
        } else {
            // Fifth click opens the hidden server address dialog
            page.clickCount = 0;
            ServerAddressDialog.show(page.activity, new RestartToLaunchAction(page));
        }
        return Unit.INSTANCE;
    }

    public AboutClickAction(Object receiver) {
        super(0, receiver, SettingsPage.class, "onAboutClick", "onAboutClick()V", 0);
    }
}
