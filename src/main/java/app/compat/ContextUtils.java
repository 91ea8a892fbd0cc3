/*
 * Groups thin static pass-throughs to Context methods for directories, drawables, colours and
 * system services, plus two helpers that choose between code paths. resolveColor picks between the
 * Context and Resources colour lookups by API level, and checkPermission reports a permission
 * state as 0 or -1.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.os.BuildCompat;

@SuppressLint("PrivateConstructorForUtilityClass")
public final class ContextUtils {
    public static final Object LOCK = new Object();

    /**
     * Each method here forwards to the Context method of the same stem and returns its result
     * unchanged. None adds a version check, so the caller must know the platform supports the
     * call.
     */
    public static final class ContextDirs {
        public static File getCodeCacheDirOf(Context context) {
            return context.getCodeCacheDir();
        }

        public static Drawable getDrawableOf(Context context, int id) {
            return context.getDrawable(id);
        }

        public static File getNoBackupFilesDirOf(Context context) {
            return context.getNoBackupFilesDir();
        }
    }

    public static final class ExternalDirs {
        /**
         * The platform returns one entry per storage volume, and an entry can be null while its
         * volume is unavailable.
         */
        public static File[] getExternalCacheDirsOf(Context context) {
            return context.getExternalCacheDirs();
        }

        public static File[] getExternalFilesDirsOf(Context context, String type) {
            return context.getExternalFilesDirs(type);
        }

        public static File[] getObbDirsOf(Context context) {
            return context.getObbDirs();
        }
    }

    /**
     * Context.getColor, getSystemService(Class) and getSystemServiceName are API 23 methods.
     * resolveColor only reaches getColor after checking for API 23 or later.
     */
    public static final class ContextServices {
        public static int getColor(Context context, int id) {
            return context.getColor(id);
        }

        public static <T> T getSystemServiceOf(Context context, Class<T> serviceClass) {
            return context.getSystemService(serviceClass);
        }

        public static String getSystemServiceNameOf(Context context, Class<?> serviceClass) {
            return context.getSystemServiceName(serviceClass);
        }
    }

    // The notification permission is answered from the notification settings when the platform check fails.
    public static int checkPermission(Context context) {
        // Both branches give 0 for granted and -1 for denied, the values of
        // PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED. The platform check is made for
        // this process's own pid and uid.
        return (!BuildCompat.isAtLeastT() && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_NETWORK_STATE")) ? NotificationManagerCompat.from(context).areNotificationsEnabled() ? 0 : -1 : context.checkPermission("android.permission.ACCESS_NETWORK_STATE", android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * Returns the colour int for a resource id, using the theme-aware Context.getColor on API 23
     * and later.
     */
    public static int resolveColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextServices.getColor(context, id);
        }
        // Before API 23 only the Resources form exists, and it resolves the colour without the
        // context's theme.
        return context.getResources().getColor(id);
    }
}
