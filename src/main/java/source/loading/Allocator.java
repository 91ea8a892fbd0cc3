/*
 * Bookkeeping for a pool of fixed 65536-byte allocations. Spare Allocation objects sit in an array
 * that starts with 100 slots, and trim drops spares that reserved bytes don't need.
 */
package source.loading;

import androidx.media3.exoplayer.upstream.Allocation;

import java.util.Arrays;

public final class Allocator {
    public final int allocationSize;
    public int allocatedCount;
    public Allocation[] availableAllocations;
    public int availableCount;
    public final boolean recycleAllocations;
    public int reservedCount;

    public Allocator() {
        this.recycleAllocations = true;
        this.allocationSize = 65536;
        this.availableCount = 0;
        this.availableAllocations = new Allocation[100];
    }

    public final synchronized void trim() {
        // allocations the reserved bytes need, rounded up, minus those allocated
        int target = Math.max(0, (this.reservedCount + this.allocationSize - 1) / this.allocationSize - this.allocatedCount);
        int i = this.availableCount;
        if (target >= i) {
            return;
        }
        Arrays.fill(this.availableAllocations, target, i, (Object) null);
        this.availableCount = target;
    }
}
