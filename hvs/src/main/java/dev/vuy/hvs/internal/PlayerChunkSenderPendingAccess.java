/*
 * Interface with two int-returning methods for counting and clearing pending chunks.
 */
package dev.vuy.hvs.internal;

public interface PlayerChunkSenderPendingAccess {
    int hvs$pendingChunkCount();

    int hvs$clearPendingChunks();
}
