package source.loading;

import java.util.ArrayList;

/** Sliding window of bandwidth samples (SlidingPercentile's private state). */
public final class SampleWindow {
    public final ArrayList<Object> samples = new ArrayList<>();
    public int sortOrder = -1;
    public int nextIndex;
    public int totalWeight;
}
