/*
 * Holds Runnable listeners in an ArrayList and runs each one once per notifyListeners call. It
 * starts from the index that getLastIndex returns, steps down to 0, and does nothing when that
 * index is negative.
 */
package util.callbacks;

import app.util.AppUtilsKt;

import java.util.ArrayList;

public final class ListenerList {
    public final ArrayList<Runnable> listeners = new ArrayList<>();

    public final void notifyListeners() {
        int index = AppUtilsKt.getLastIndex(this.listeners);
        if (index < 0) {
            return;
        }
        // notify in reverse order of registration
        while (true) {
            int i = index - 1;
            // The next index is computed before running, so the loop stops right after index 0
            // runs.
            this.listeners.get(index).run();
            if (i >= 0) {
                index = i;
            } else {
                return;
            }
        }
    }
}
