/*
 * Shapes of the prebake area; CIRCLE makes ChunkTargetCursor skip positions outside the radius.
 */
package dev.vuy.hvs.prebaker;

enum PrebakeShape {
    SQUARE("square"),
    CIRCLE("circle");

    private final String commandName;

    PrebakeShape(String commandName) {
        this.commandName = commandName;
    }

    String commandName() {
        return commandName;
    }
}
