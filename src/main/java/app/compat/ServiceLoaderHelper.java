/*
 * Supplies a fixed iterator holding one main-dispatcher factory, an AndroidDispatcherFactory, in
 * the shape a service lookup returns, plus a small string join helper.
 */
package app.compat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;

import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class ServiceLoaderHelper {
    public static String concat(String str, String str2) {
        return str + str2;
    }

    // Fixed list of service implementations in place of a service lookup.
    public static Iterator serviceIterator() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable e) {
            // A failure while building the list surfaces as ServiceConfigurationError, the error a
            // ServiceLoader lookup raises, with the original kept as cause.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
