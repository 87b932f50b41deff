/*
 * Declares a setter and getter pair for an HvsPlayArea.Bounds value.
 */
package dev.vuy.hvs.internal;

import dev.vuy.hvs.api.HvsPlayArea;

public interface RectangularWorldBorder {
    void hvs$setPlayArea(HvsPlayArea.Bounds bounds);

    HvsPlayArea.Bounds hvs$playArea();
}
