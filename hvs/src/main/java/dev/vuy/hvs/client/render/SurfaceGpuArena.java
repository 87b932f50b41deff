/*
 * Suballocates Surface vertex uploads out of large GPU buffers. upload searches all pages for the
 * smallest fitting free range and creates a page from the remaining budget only when none fits. It
 * then copies the bytes in with a command encoder and returns an Allocation; closing that
 * Allocation returns its range to the page's offset-sorted free map, where it merges with its
 * neighbours. Upload, free and close assert the render thread. physicalBytes counts allocated page
 * capacity and usedBytes counts live upload bytes.
 */
package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A coalescing GPU mesh sheet for Surface submissions.
 *
 * <p>Each upload is a contiguous span of whole vertices placed in a single page. The arena picks the
 * smallest free range that fits, coalesces adjacent frees, and accounts for every page it has allocated
 * within a fixed physical byte budget. A span larger than the usual page size gets a page of its own.</p>
 */
final class SurfaceGpuArena implements AutoCloseable {
    /** Preferred size of a newly created page, capped by the remaining budget. */
    private static final long DEFAULT_PAGE_BYTES = 64L * 1024 * 1024;

    private final int vertexStride;
    private final long maxPhysicalBytes;
    private final long targetPageBytes;

    private final ArrayList<Page> pages = new ArrayList<>();
    private long physicalBytes;
    private long usedBytes;
    private boolean closed;

    SurfaceGpuArena(int vertexStride, long maxPhysicalBytes) {
        if (vertexStride <= 0) {
            throw new IllegalArgumentException("vertexStride must be positive");
        }
        // A budget of at least one vertex keeps targetPageBytes at one vertex or more.
        if (maxPhysicalBytes < vertexStride) {
            throw new IllegalArgumentException("GPU arena budget too small");
        }
        this.vertexStride = vertexStride;
        this.maxPhysicalBytes = maxPhysicalBytes;
        // Example: stride 52 with a 100 MiB budget gives min(64 MiB, 100 MiB) = 67108864, aligned
        // down to 67108860 so a page holds whole vertices.
        this.targetPageBytes = Math.max(
                vertexStride,
                alignDown(Math.min(DEFAULT_PAGE_BYTES, maxPhysicalBytes), vertexStride)
        );
    }

    Allocation upload(ByteBuffer source) {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        int bytes = source.remaining();
        // Every upload and every page capacity is a multiple of the stride, so every offset handed
        // out stays a multiple too, which keeps baseVertex exact.
        if (bytes <= 0 || bytes % vertexStride != 0) {
            throw new IllegalArgumentException(
                    "Surface arena upload must contain whole vertices: bytes=" + bytes + " stride=" + vertexStride
            );
        }

        Page page = null;
        long bestFit = Long.MAX_VALUE;
        // Strict < keeps the earliest page on ties; the chosen page's allocate repeats the same
        // smallest-range search inside it.
        for (Page candidate : pages) {
            long fit = candidate.smallestFittingRange(bytes);
            if (fit >= 0 && fit < bestFit) {
                page = candidate;
                bestFit = fit;
            }
        }
        if (page == null) {
            page = createPage(bytes);
        }

        long offset = page.allocate(bytes);
        if (offset < 0) {
            throw new IllegalStateException("Surface GPU arena page could not allocate upload");
        }
        RenderSystem.getDevice()
                .createCommandEncoder()
                .writeToBuffer(page.buffer.slice(offset, bytes), source);
        usedBytes += bytes;
        return new Allocation(this, page, offset, bytes, vertexStride);
    }

    private Page createPage(int minimumBytes) {
        long remaining = maxPhysicalBytes - physicalBytes;
        long minimumAligned = alignUp(minimumBytes, vertexStride);
        if (remaining < minimumAligned) {
            throw new IllegalStateException(
                    "Surface GPU arena exhausted: used=" + usedBytes
                            + " physical=" + physicalBytes
                            + " max=" + maxPhysicalBytes
                            + " requested=" + minimumBytes
            );
        }

        // Example: with 10 MiB of budget left and a 1 MiB request, min(64 MiB target, 10 MiB)
        // makes the new page take the whole rest of the budget; an 80 MiB request with 200 MiB
        // left gets an 80 MiB page of its own.
        long requested = Math.max(targetPageBytes, minimumAligned);
        long capacity = alignDown(Math.min(requested, remaining), vertexStride);
        if (capacity < minimumAligned) {
            capacity = minimumAligned;
        }

        // Captured before the add so the debug-label lambda sees this page's index.
        int pageIndex = pages.size();
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                () -> "HVS Surface vertex arena page " + pageIndex,
                GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST,
                capacity
        );
        Page page = new Page(buffer, capacity);
        pages.add(page);
        physicalBytes += capacity;
        return page;
    }

    private void free(Allocation allocation) {
        RenderSystem.assertOnRenderThread();
        // A second close of the same Allocation, or any close after the arena closed, does
        // nothing; by then close has cleared the pages and reset the counters.
        if (closed || allocation.released) {
            return;
        }
        allocation.released = true;
        allocation.page.free(allocation.offset, allocation.bytes);
        usedBytes -= allocation.bytes;
    }

    int vertexStride() {
        return vertexStride;
    }

    int pageCount() {
        return pages.size();
    }

    long physicalBytes() {
        return physicalBytes;
    }

    long usedBytes() {
        return usedBytes;
    }

    /** Whether the bounded arena can place this many bytes after reusing freed ranges. */
    boolean canAllocate(int bytes) {
        ensureOpen();
        // Non-positive sizes report true, and sizes that are not whole vertices report false.
        if (bytes <= 0) {
            return true;
        }
        if (bytes % vertexStride != 0) {
            return false;
        }
        for (Page page : pages) {
            if (page.smallestFittingRange(bytes) >= 0) {
                return true;
            }
        }
        // No existing range fits, so the answer depends on whether the unspent budget could hold a
        // new page of this size.
        return maxPhysicalBytes - physicalBytes >= alignUp(bytes, vertexStride);
    }

    /** Free bytes inside existing pages plus the budget not yet turned into pages. */
    long freeBytes() {
        ensureOpen();
        // The total can span fragmented ranges, so an upload of this size may still not fit;
        // largestFreeRange gives the biggest single placement.
        long free = maxPhysicalBytes - physicalBytes;
        for (Page page : pages) {
            free += page.freeBytes();
        }
        return free;
    }

    /** The largest single range an upload could currently occupy, including a new page. */
    long largestFreeRange() {
        ensureOpen();
        // Aligned down because a new page only ever gets whole-vertex capacity.
        long largest = alignDown(maxPhysicalBytes - physicalBytes, vertexStride);
        for (Page page : pages) {
            largest = Math.max(largest, page.largestFreeRange());
        }
        return largest;
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            return;
        }
        closed = true;
        // Already-closed buffers are skipped; afterwards every method that calls ensureOpen
        // throws.
        for (Page page : pages) {
            if (!page.buffer.isClosed()) {
                page.buffer.close();
            }
        }
        pages.clear();
        physicalBytes = 0;
        usedBytes = 0;
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Surface GPU arena is closed");
        }
    }

    private static long alignDown(long value, int alignment) {
        // Example: alignDown(100, 52) is 52 and alignUp(100, 52) is 100 + 52 - 48 = 104; both
        // expect non-negative values.
        return value - (value % alignment);
    }

    private static long alignUp(long value, int alignment) {
        long remainder = value % alignment;
        return remainder == 0 ? value : value + alignment - remainder;
    }

    static final class Allocation implements AutoCloseable {
        private final SurfaceGpuArena owner;
        private final Page page;
        private final long offset;
        private final int bytes;
        private final int vertexStride;
        private boolean released;

        private Allocation(SurfaceGpuArena owner, Page page, long offset, int bytes, int vertexStride) {
            this.owner = owner;
            this.page = page;
            this.offset = offset;
            this.bytes = bytes;
            this.vertexStride = vertexStride;
        }

        GpuBuffer buffer() {
            return page.buffer;
        }

        int baseVertex() {
            // Exact because offsets are stride multiples; toIntExact throws ArithmeticException if
            // the vertex index exceeds int range.
            return Math.toIntExact(offset / vertexStride);
        }

        int bytes() {
            return bytes;
        }

        @Override
        public void close() {
            owner.free(this);
        }
    }

    private static final class Page {
        private final GpuBuffer buffer;
        private final long capacity;
        /**
         * Maps each free range's start offset to its length, starting as one range over the whole
         * page; sorted keys let free find the ranges just below and above a returned span.
         */
        private final TreeMap<Long, Long> free = new TreeMap<>();

        private Page(GpuBuffer buffer, long capacity) {
            this.buffer = buffer;
            this.capacity = capacity;
            free.put(0L, capacity);
        }

        private long smallestFittingRange(long bytes) {
            long best = Long.MAX_VALUE;
            for (long length : free.values()) {
                if (length >= bytes && length < best) {
                    best = length;
                }
            }
            return best == Long.MAX_VALUE ? -1L : best;
        }

        /**
         * Best fit within the page, carved from the low end of the chosen range. Example: free
         * {0=1040}, allocate(520) returns 0 and leaves {520=520}; a range consumed exactly is
         * removed with no remainder entry.
         */
        private long allocate(long bytes) {
            Long selectedOffset = null;
            long selectedLength = Long.MAX_VALUE;
            for (Map.Entry<Long, Long> entry : free.entrySet()) {
                long length = entry.getValue();
                if (length >= bytes && length < selectedLength) {
                    selectedOffset = entry.getKey();
                    selectedLength = length;
                }
            }
            if (selectedOffset == null) {
                return -1L;
            }

            free.remove(selectedOffset);
            long remaining = selectedLength - bytes;
            if (remaining > 0) {
                free.put(selectedOffset + bytes, remaining);
            }
            return selectedOffset;
        }

        private void free(long offset, long bytes) {
            if (offset < 0 || bytes <= 0 || offset + bytes > capacity) {
                throw new IllegalArgumentException("Invalid Surface GPU arena free range");
            }
            long start = offset;
            long length = bytes;

            // Example: free {0=104, 208=104} and free(104, 104): the lower entry ends at 104, so
            // start becomes 0 and length 208; the ceiling of 0 is then 208, equal to 0 + 208,
            // leaving the single range {0=312}.
            Map.Entry<Long, Long> lower = free.floorEntry(start);
            if (lower != null && lower.getKey() + lower.getValue() == start) {
                start = lower.getKey();
                length += lower.getValue();
                free.remove(lower.getKey());
            }

            Map.Entry<Long, Long> higher = free.ceilingEntry(start);
            if (higher != null && start + length == higher.getKey()) {
                length += higher.getValue();
                free.remove(higher.getKey());
            }
            free.put(start, length);
        }

        private long freeBytes() {
            long total = 0;
            for (long length : free.values()) {
                total += length;
            }
            return total;
        }

        private long largestFreeRange() {
            long largest = 0;
            for (long length : free.values()) {
                largest = Math.max(largest, length);
            }
            return largest;
        }
    }
}
