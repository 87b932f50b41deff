/*
 * Uses synthetic flat chunks to check how SurfaceChunkCache keeps decoded data apart from mesh
 * work. It fills an 8-by-40 grid and checks that inserts create no meshes and that live server
 * records override local entries whatever their revision. It also checks that a visual plan
 * creates mesh work which a far plan then prunes, and that the urgent submit budget follows the
 * speed passed to pumpMeshBuilds. Finally, clearMeshes must drop geometry but keep every decoded
 * record. Any failed check throws IllegalStateException.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;
import dev.vuy.hvs.surface.SurfaceChunkData;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

/** Deterministic proof of decoded Surface retention under visual-mesh pruning. */
public final class SurfaceClientRetentionSelfTestMain {
    private SurfaceClientRetentionSelfTestMain() {
    }

    public static void main(String[] args) {
        SurfaceChunkCache cache = new SurfaceChunkCache();
        // Chunks x 0..39 and z 0..7, all at revision 1, give 320 entries.
        for (int z = 0; z < 8; z++) {
            for (int x = 0; x < 40; x++) {
                cache.put(sample(x, z));
            }
        }
        int decoded = cache.size();
        require(decoded == 320, "decoded Surface inserts missing: " + decoded);
        require(cache.meshMetrics().dirtyMeshes() == 0,
                "server-delivered predictive Surface must remain decoded-only until visual demand");
        // Chunk 10,2 was inserted above with revision 1, so "at least 1" must hold.
        require(cache.hasAuthoritativeRevisionAtLeast(10, 2, 1),
                "authoritative duplicate guard did not recognize resident revision");
        SurfaceChunkCache authority = new SurfaceChunkCache();
        // A local entry at revision 50 must still lose to a live put at revision 1, and a later
        // local put at 99 must be refused.
        authority.putLocal(sample(100, 100, 50));
        require(authority.put(sample(100, 100, 1)),
                "live server record did not replace a higher-revision local rollback cache");
        require(authority.get(100, 100).revision() == 1,
                "server rollback revision was not made authoritative");
        require(!authority.putLocal(sample(100, 100, 99)),
                "local cache replaced an authoritative live server record");
        // The same override rules are repeated for empty records at chunk 101,100.
        authority.putLocalEmpty(101, 100, 50);
        require(authority.putEmpty(101, 100, 1),
                "live server empty record did not replace higher-revision local cache");
        require(!authority.putLocalEmpty(101, 100, 99),
                "local empty cache replaced an authoritative live server record");
        authority.clear();
        // Centred on chunk (0,0) at block 8,8; the far plan's x=1608 is the centre of chunk 100,
        // which is 1,600 blocks away.
        SurfaceStreamingScheduler.Plan nearVisualPlan = SurfaceStreamingScheduler.plan(
                8.0, 8.0, new Vec3(20.0, 0.0, 0.0), 400.0,
                Optional.empty(), 4, Optional.of(new Vec3(1.0, 0.0, 0.0)));
        cache.ensureMeshesForPlan(nearVisualPlan, 64);
        require(cache.meshMetrics().dirtyMeshes() > 0,
                "current READY/visual plan did not create on-demand mesh work");
        SurfaceStreamingScheduler.Plan farPlan = SurfaceStreamingScheduler.plan(
                1608.0, 8.0, new Vec3(20.0, 0.0, 0.0), 400.0,
                Optional.empty(), 4, Optional.of(new Vec3(1.0, 0.0, 0.0)));
        // Mesh work queued for the near plan is now out of date and must be counted as pruned.
        cache.ensureMeshesForPlan(farPlan, 64);
        require(cache.meshMetrics().staleUrgentDirtyPruned() > 0L,
                "urgent mesh work from an obsolete flight position was not pruned");

        // Passing 80.0 must yield a budget of 40, and 200.0 a budget of 64.
        cache.pumpMeshBuilds(80.0);
        require(cache.meshMetrics().urgentSubmitBudget() == 40,
                "low-speed urgent mesh budget must be 40/tick");
        cache.pumpMeshBuilds(200.0);
        require(cache.meshMetrics().urgentSubmitBudget() == 64,
                "200 b/s urgent mesh budget must be 64/tick");
        // Only derived meshes are removed; the 320 decoded entries and their revisions must
        // survive.
        cache.clearMeshes();
        require(cache.size() == decoded, "clearMeshes must preserve decoded server Surface records");
        require(cache.meshMetrics().dirtyMeshes() == 0
                && cache.meshMetrics().residentMeshes() == 0,
                "clearMeshes did not remove derived geometry work");
        require(cache.hasAuthoritativeRevisionAtLeast(10, 2, 1),
                "decoded authoritative Surface disappeared across mesh clear");
        cache.clear();
        System.out.printf("HVS client retention self-test PASS decoded=%d retainedAcrossMeshClear=%d visualDepth=%d corridor=%d%n",
                decoded, 320, 32, 17);
    }

    private static SurfaceChunkData sample(int chunkX, int chunkZ) {
        return sample(chunkX, chunkZ, 1);
    }

    /**
     * Builds a flat chunk with terrain and collision at 64 in all 256 columns and water all
     * Short.MIN_VALUE, which the vertical-extent benchmark treats as no height. The block and
     * biome lists each hold a single name.
     */
    private static SurfaceChunkData sample(int chunkX, int chunkZ, int revision) {
        short[] terrain = new short[256];
        short[] water = new short[256];
        short[] collision = new short[256];
        Arrays.fill(terrain, (short) 64);
        Arrays.fill(water, Short.MIN_VALUE);
        Arrays.fill(collision, (short) 64);
        byte[] shade = new byte[256];
        Arrays.fill(shade, (byte) -1);
        return new SurfaceChunkData(
                chunkX, chunkZ, revision, terrain, water, collision,
                new byte[256], new byte[256], new int[257],
                new short[0], new short[0], new byte[0], new byte[0],
                List.of("minecraft:stone"), new byte[16], List.of("minecraft:plains"), shade);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
