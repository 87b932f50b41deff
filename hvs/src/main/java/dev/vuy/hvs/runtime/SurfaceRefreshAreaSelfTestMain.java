package dev.vuy.hvs.runtime;

import java.util.Locale;

/*
 * The admin refresh area is measured in whole chunks, so a corner landing
 * anywhere inside a chunk still covers that chunk, and the rectangle ceiling
 * matches the largest allowed disc.
 */
public final class SurfaceRefreshAreaSelfTestMain {
    private SurfaceRefreshAreaSelfTestMain() {
    }

    public static void main(String[] arguments) {
        /* A corner inside a chunk covers the whole chunk. */
        SurfaceRefreshService.ChunkRectangle oneChunk =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(0, 0, 15, 15);
        // Both corners are inclusive, so blocks 0 through 15 make exactly one chunk.
        expect(1L, oneChunk.chunks(), "a rectangle inside one chunk is that chunk");
        expect(0L, oneChunk.minChunkX(), "chunk 0 starts at block 0");
        expect(0L, oneChunk.maxChunkX(), "block 15 is still chunk 0");

        /* One block further is the next chunk along, not the same one. */
        SurfaceRefreshService.ChunkRectangle twoChunks =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(0, 0, 16, 0);
        expect(2L, twoChunks.chunks(), "block 16 is the next chunk along");

        /* Corner order must not change the answer, and block 100 is in chunk
         * 6, so its range starts there rather than at chunk 0. */
        SurfaceRefreshService.ChunkRectangle forward =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(100, 200, 500, 600);
        SurfaceRefreshService.ChunkRectangle reversed =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(500, 600, 100, 200);
        expect(forward.chunks(), reversed.chunks(), "corner order does not change the area");
        expect(forward.minChunkX(), reversed.minChunkX(), "corner order does not move the rectangle");
        // 100/16 floors to 6 and 500/16 floors to 31. Chunks 6 through 31 inclusive are 26.
        expect(26L, forward.width(), "blocks 100..500 span chunks 6..31");
        expect(26L, forward.depth(), "blocks 200..600 span chunks 12..37");

        /* Negative blocks floor into negative chunks: -1 is chunk -1. A
         * truncating divide would name chunk 0 and lose a chunk from the
         * corner of the rectangle. */
        SurfaceRefreshService.ChunkRectangle negative =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(-1, -1, 0, 0);
        // Java's -1/16 truncates to 0, so the chunk must come from flooring, for example a shift
        // right by 4.
        expect(-1L, negative.minChunkX(), "block -1 is in chunk -1");
        expect(0L, negative.maxChunkX(), "block 0 is in chunk 0");
        expect(4L, negative.chunks(), "straddling the origin covers four chunks");

        SurfaceRefreshService.ChunkRectangle straddle =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(-16, -16, 15, 15);
        // Blocks -16 to 15 are chunks -1 to 0, which is 2 × 2 = 4.
        expect(4L, straddle.chunks(), "two chunks each way across the origin");

        /* The ceiling is the radius-64 disc, read through the same disc
         * formula. */
        int discAtCeiling = SurfaceRefreshService.discAreaChunks(64);
        // If the disc formula or the ceiling changes alone, this fails. Change them together.
        expect(discAtCeiling, SurfaceRefreshService.MAX_AREA_CHUNKS,
                "the rectangle ceiling is the largest allowed disc");
        expect(1L, SurfaceRefreshService.discAreaChunks(0), "a zero radius is one chunk");
        // Radius one is the centre plus its four neighbours.
        expect(5L, SurfaceRefreshService.discAreaChunks(1), "radius one is a plus sign");

        /* The largest square that fits is accepted and a far larger one is
         * refused. Hold both sides of that line. */
        long side = (long) Math.floor(Math.sqrt(SurfaceRefreshService.MAX_AREA_CHUNKS));
        SurfaceRefreshService.ChunkRectangle fits =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(0, 0, (int) (side * 16 - 1), (int) (side * 16 - 1));
        require(fits.chunks() <= SurfaceRefreshService.MAX_AREA_CHUNKS,
                "the largest square that fits must be accepted");
        SurfaceRefreshService.ChunkRectangle tooBig =
                SurfaceRefreshService.ChunkRectangle.betweenBlocks(0, 0, 100_000, 100_000);
        require(tooBig.chunks() > SurfaceRefreshService.MAX_AREA_CHUNKS,
                "a rectangle spanning 100 km must be refused");

        System.out.printf(Locale.ROOT,
                "Surface refresh area self-test passed: corners inclusive and order-free, floor division at"
                        + " negative coordinates, ceiling %d chunks (%dx%d square, the radius-%d disc).%n",
                SurfaceRefreshService.MAX_AREA_CHUNKS,
                side, side, 64);
    }

    private static void expect(long expected, long actual, String what) {
        if (expected != actual) {
            throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
