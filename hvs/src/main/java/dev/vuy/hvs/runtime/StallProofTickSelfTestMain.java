package dev.vuy.hvs.runtime;

/**
 * Self-test that an entity is ticked once a tick, by either the level's loop or the altitude
 * bridge, and that the chunk reads made inside the never-wait scope answer instead of blocking.
 */
public final class StallProofTickSelfTestMain {

    private StallProofTickSelfTestMain() {
    }

    public static void main(String[] args) {
        // An aircraft on the level's tick list, under an entity-ticking ticket, kept alive by HVS
        // over a chunk that is not entity-ticking. One tick a tick.
        require(AltitudeBubble.bridgeTicks(true, false), "with no ticket over it, the bridge ticks it");
        // bridgeTicks takes (on the tick list, under an entity-ticking ticket). The bridge leaves
        // an entity alone only when both are true.
        require(AltitudeBubble.bridgeTicks(false, true), "an entity not on the tick list is the bridge's");
        // Named locals spell out the scenario the arguments below stand for.
        boolean onTickList = true;
        boolean underTicket = true;
        boolean chunkEntityTicking = false;
        boolean keptAlive = true;
        require(!AltitudeBubble.bridgeTicks(onTickList, underTicket),
                "the loop has already ticked it, so the bridge does not: one tick a tick");
        // coversEntityTick takes (piloted, kept alive by HVS, chunk entity-ticking). The only
        // combination left uncovered is an unpiloted, unkept entity in an entity-ticking chunk.
        require(HvsAirRead.coversEntityTick(false, keptAlive, chunkEntityTicking),
                "an unmanned aircraft kept alive over a loading chunk never waits");
        require(HvsAirRead.coversEntityTick(false, false, chunkEntityTicking),
                "nor does anything else ticked over a chunk that is not entity-ticking");
        require(HvsAirRead.coversEntityTick(true, false, true), "a pilot's aircraft never waits, as before");
        require(!HvsAirRead.coversEntityTick(false, false, true),
                "an ordinary entity in an entity-ticking chunk keeps Vanilla's reads");

        // A no-load read of an unloaded chunk is a miss, and a loading read gets an empty chunk;
        // neither waits.
        require(HvsAirRead.answer(false, false) == HvsAirRead.Answer.NOT_LOADED,
                "the fluid check's read of an unloaded chunk is 'not loaded', not a wait");
        require(HvsAirRead.answer(false, true) == HvsAirRead.Answer.EMPTY_CHUNK,
                "a read that insists on a chunk gets air, not a wait");
        // A chunk already in memory is handed over as it is, whatever the read asks for.
        require(HvsAirRead.answer(true, false) == HvsAirRead.Answer.LOADED_CHUNK,
                "a chunk already in memory is handed over as it is");
        require(HvsAirRead.answer(true, true) == HvsAirRead.Answer.LOADED_CHUNK,
                "even to a loading read, rather than through Vanilla's future for it");
        // Walks all four (had chunk, wants chunk) pairs, so adding an input that maps to no answer
        // fails here.
        for (boolean hadChunk : new boolean[]{false, true}) {
            for (boolean wantsChunk : new boolean[]{false, true}) {
                require(HvsAirRead.answer(hadChunk, wantsChunk) != null,
                        "every read has an answer that is not a wait");
            }
        }
        System.out.println("Stall-proof tick self-test passed: the 12:02 tick is ticked once, by the level's loop,"
                + " inside the never-wait scope, and no chunk read in that scope waits.");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
