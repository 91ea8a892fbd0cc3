/*
 * Builds the app-wide services once in onCreate and wires their callbacks to one another. On first
 * run it derives and stores a device id from a SHA-256 hash. Announcements from the stats reporter
 * reach listeners through broadcast, and update info from stats goes to the update manager. An
 * unauthorized API response posts a HideControlsTask to the main thread. ActivityTracker counts
 * started activities to switch stats between foreground and background.
 */
package com.we.tv;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.stats.StatsReporter;

import kotlin.text.Charsets;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.coroutines.CoroutineContext;

import kotlin.Unit;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import kotlin.text.CharsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.UUID;

import app.media.model.ApiClient;
import app.media.model.UpdateInfo;

import app.core.AppPreferences;
import app.core.HexByteFormatter;

import app.data.ContentRepository;
import app.data.FavoriteStore;
import app.data.HistoryStore;

import tasks.HideControlsTask;

import app.update.UpdateFetchTask;
import app.update.UpdateManager;

/**
 * Общее состояние приложения: синглтоны (api/content/history/favorites)
 * и трекер активити, который включает статистику с первого экрана и
 * приостанавливает её в фоне.
 */
public final class WeTvApp extends Application {
  public boolean ready;

  public AppPreferences prefs;
  public ApiClient api;
  public ContentRepository content;
  public HistoryStore history;
  public FavoriteStore favorites;

  public StatsReporter stats;
  public UpdateManager updates;

  /** Последнее значение, разосланное подписчикам. */
  public String lastAnnouncement = "";
  /** Подписчики, получающие значение в broadcast(). */
  public final LinkedHashSet<Function1> announcementListeners = new LinkedHashSet<>();

  public long lastSyncTime;
  /**
   * Counts activities between onActivityStarted and onActivityStopped; only the 0-to-1 and 1-to-0
   * steps trigger stats calls.
   */
  public int activeActivityCount;

  /**
   * Main-dispatcher coroutine scope backed by its own Job, handed to StatsReporter.
   */
  public final CoroutineScope scope;
  /**
   * Posts work to the main looper's thread, as the unauthorized handler does.
   */
  public final Handler mainHandler;

  /**
   * Scope and handler are built here, before onCreate, so they can be final fields.
   */
  public WeTvApp() {
    Job job = JobKt.Job(null);
    CoroutineContext context =
        CoroutineContext.Element.DefaultImpls.plus(job, Dispatchers.getMain());
    scope = CoroutineScopeKt.CoroutineScope(context);
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = new AppPreferences(this);

    // Идентификатор устройства: SHA-256 от Android-ID с производителем и
    // моделью (или от случайного UUID), первые 30 символов с префиксом «tv».
    // Генерируется один раз и сохраняется.
    if (prefs.getDeviceId().isEmpty()) {
      String androidId =
          Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      // A missing, blank or listed Android ID falls back to a random UUID; that random id stays
      // stable only because it is stored once below.
      boolean useRandom =
          null == androidId
              || isBlank(androidId)
              || androidId.equals("9774d56d682e549c"); // такой Android-ID заменяется случайным
      String seed;
      if (useRandom) {
        seed = UUID.randomUUID().toString();
      } else {
        // A given Android ID, manufacturer and model always give the same seed and so the same
        // device id.
        seed = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
      }
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(seed.getBytes(Charsets.UTF_8));
        // Joins every digest byte with no separator (limit -1 means no truncation) through
        // HexByteFormatter, then keeps 30 characters, so the stored id is 32 characters long with
        // its prefix.
        String hex = ArraysKt.joinToString(digest, "", "", "", -1, "...", HexByteFormatter.INSTANCE).substring(0, 30);
        // apply() writes the value asynchronously under the key device_id.
        prefs.preferences.edit().putString("device_id", "tv" + hex).apply();
      } catch (NoSuchAlgorithmException e) {
        // Every Java platform must provide SHA-256; sneakyThrow rethrows the checked exception
        // without wrapping it.
        throw sneakyThrow(e);
      }
    }

    // Order matters: content needs api, and stats needs api, prefs and scope, so these are built
    // first.
    api = new ApiClient(prefs);
    content = new ContentRepository(api);
    history = new HistoryStore(this);
    favorites = new FavoriteStore(this);

    stats = new StatsReporter(this, api, prefs, scope);
    updates = new UpdateManager(this, scope);
    // Routes update error messages to stats as error reports tagged "update".
    updates.setErrorListener(
        new Function1() {
          @Override
          public Object invoke(Object msg) {
            stats.reportError("update", (String) msg);
            return Unit.INSTANCE;
          }
        });
    // Starts the update fetch once per process on the IO dispatcher, in the update manager's own
    // scope.
    BuildersKt.launch(updates.getScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT, new UpdateFetchTask(updates));

    stats.setListener(
        new StatsReporter.StatsListener() {
          @Override
          public void onAnnouncement(String text) {
            // Рассылаем значение, только если оно отличается от последнего.
            if (!Objects.equals(text, lastAnnouncement)) broadcast(text);
          }

          @Override
          public void onUpdate(UpdateInfo info) {
            updates.updateIfNeeded(info);
          }
        });

    api.setUnauthorizedHandler(
        new Function0() {
          @Override
          public Object invoke() {
            // Posting keeps HideControlsTask on the main thread, whatever thread the API client
            // calls this from.
            mainHandler.post(new HideControlsTask(WeTvApp.this, 9));
            return Unit.INSTANCE;
          }
        });

    // Трекер активити: первый запущенный экран -> запускаем статистику
    // (если есть токен), последний остановленный -> останавливаем её.
    registerActivityLifecycleCallbacks(new ActivityTracker());
  }

  public ApiClient getApi() {
    return api;
  }

  public ContentRepository getContent() {
    return content;
  }

  public HistoryStore getHistory() {
    return history;
  }

  public FavoriteStore getFavorites() {
    return favorites;
  }

  public StatsReporter getStats() {
    return stats;
  }

  public UpdateManager getUpdates() {
    return updates;
  }

  public AppPreferences getPrefs() {
    return prefs;
  }

  // Запоминает значение и рассылает его копии списка подписчиков.
  public void broadcast(String text) {
    lastAnnouncement = text;
    // Iterating a copy lets a listener add or remove listeners during invoke without a
    // ConcurrentModificationException from the LinkedHashSet.
    for (Object listener : CollectionsKt.toList(announcementListeners)) {
      ((Function1) listener).invoke(text);
    }
  }

  // Пустая строка или строка только из пробельных символов.
  private static boolean isBlank(String text) {
    // Example: " \t" returns true after checking both characters, while " a" returns false at the
    // a.
    for (int i = 0; i < text.length(); i++) {
      if (!CharsKt.isWhitespace(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
      activeActivityCount++;
      // Stats start only on the first started activity and only with a non-empty token; a second
      // activity starting just raises the count.
      if (activeActivityCount == 1 && prefs.getToken().length() > 0) {
        stats.onForeground();
      }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
      activeActivityCount--;
      // Example: A starts (1, onForeground), B starts (2), A stops (1), B stops (0, onBackground).
      // onBackground runs at 0 even if onForeground was skipped because there was no token.
      if (activeActivityCount == 0) {
        stats.onBackground();
      }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
  }
}
