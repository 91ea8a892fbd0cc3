package app.data;

import app.media.model.SeriesCard;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FavoriteAidMatcher extends Lambda<Boolean> implements Function1<SeriesCard, Boolean> {
     public final SeriesCard target;

     public FavoriteAidMatcher(SeriesCard seriesCard) {
          super(1);
          this.target = seriesCard;
     }

     @Override
     public final Boolean invoke(SeriesCard seriesCard) {
          SeriesCard it = seriesCard;
          Intrinsics.checkNotNullParameter(it, "it");
          // A card matches on tid alone, so title, thumbnail and other fields may differ from the
          // target.
          return it.tid == this.target.tid;
     }
}
