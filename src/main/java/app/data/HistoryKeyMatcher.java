/*
 * Tests whether a history entry is the same episode as a reference entry. Two entries match when
 * both aid and tid are equal; idx, text, position and timestamps are ignored.
 */
package app.data;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HistoryKeyMatcher extends Lambda<Boolean> implements Function1<HistoryEntry, Boolean> {
     public final HistoryEntry entry;

     public HistoryKeyMatcher(HistoryEntry historyEntry) {
          super(1);
          this.entry = historyEntry;
     }

     @Override
     public final Boolean invoke(HistoryEntry historyEntry) {
          HistoryEntry it = historyEntry;
          Intrinsics.checkNotNullParameter(it, "it");
          // Example: a reference with aid 3 and tid 9 matches an entry with aid 3, tid 9 and any
          // idx, but not one with aid 3 and tid 10.
          return it.aid == this.entry.aid && it.tid == this.entry.tid;
     }
}
