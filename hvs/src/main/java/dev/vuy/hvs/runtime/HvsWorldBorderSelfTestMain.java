package dev.vuy.hvs.runtime;

import java.util.Locale;

/**
 * Self-test for the runtime world border: the bounds, the outside test, the
 * clamp, the turnaround vector, and the warning margin.
 *
 * <p>Run with the bounds supplied as {@code -Dhighvelocitystreaming.border{Min,Max}{X,Z}}.
 * The geometry here is exercised against whatever those flags bake in, so it checks the
 * properties that hold for any valid bounds rather than one hard-coded square.</p>
 */
public final class HvsWorldBorderSelfTestMain {

	private HvsWorldBorderSelfTestMain() {
	}

	public static void main(String[] args) {
		// The geometry below is read from the baked flags, not hard-coded.
		require(HvsWorldBorder.enabled(), "bounds must be supplied as -Dhighvelocitystreaming.border{Min,Max}{X,Z}");
		double minX = HvsWorldBorder.minX();
		double maxX = HvsWorldBorder.maxX();
		double minZ = HvsWorldBorder.minZ();
		double maxZ = HvsWorldBorder.maxZ();
		System.out.printf(Locale.ROOT, "  bounds: %s%n", HvsWorldBorder.describe());

		// Inside is inside; every edge is strict.
		require(!HvsWorldBorder.outside(0.0, 0.0), "origin is inside");
		// Edges are inclusive: a point exactly on minX/minZ or maxX/maxZ is inside.
		require(!HvsWorldBorder.outside(minX, minZ), "min corner is inside");
		require(!HvsWorldBorder.outside(maxX, maxZ), "max corner is inside");
		require(HvsWorldBorder.outside(minX - 1.0, 0.0), "past -X is outside");
		require(HvsWorldBorder.outside(maxX + 1.0, 0.0), "past +X is outside");
		require(HvsWorldBorder.outside(0.0, minZ - 1.0), "past -Z is outside");
		require(HvsWorldBorder.outside(0.0, maxZ + 1.0), "past +Z is outside");

		// The clamp lands strictly inside, on both axes.
		for (double probe : new double[]{minX - 5_000.0, maxX + 5_000.0}) {
			double clamped = HvsWorldBorder.clampX(probe);
			require(!HvsWorldBorder.outside(clamped, 0.0), "clampX must land inside");
			// Landing strictly between the edges leaves a clamped position that is not sitting on
			// the boundary itself.
			require(clamped > minX && clamped < maxX, "clampX must be strictly inside");
		}
		for (double probe : new double[]{minZ - 5_000.0, maxZ + 5_000.0}) {
			double clamped = HvsWorldBorder.clampZ(probe);
			require(!HvsWorldBorder.outside(0.0, clamped), "clampZ must land inside");
			require(clamped > minZ && clamped < maxZ, "clampZ must be strictly inside");
		}

		// Per-axis stop: an escaping component is zeroed, a surviving one is left alone.
		require(HvsWorldBorder.stopOutwardX(minX - 1.0, -30.0) == 0.0, "outward -X stops");
		require(HvsWorldBorder.stopOutwardX(minX - 1.0, 30.0) == 30.0, "inward +X survives");
		require(HvsWorldBorder.stopOutwardZ(maxZ + 1.0, 30.0) == 0.0, "outward +Z stops");
		require(HvsWorldBorder.stopOutwardZ(maxZ + 1.0, -30.0) == -30.0, "inward -Z survives");
		// Z = 0 is inside, so the Z component passes unchanged.
		require(HvsWorldBorder.stopOutwardZ(0.0, 30.0) == 30.0, "Z is untouched by an X clamp");

		// Distance to the nearest edge is positive inside, zero on it, negative outside.
		require(HvsWorldBorder.distanceToEdge(minX, 0.0) == 0.0, "on the -X edge is zero");
		require(HvsWorldBorder.distanceToEdge(maxX, 0.0) == 0.0, "on the +X edge is zero");
		require(HvsWorldBorder.distanceToEdge(minX - 100.0, 0.0) < 0.0, "past the edge is negative");
		double nearOneWall = HvsWorldBorder.distanceToEdge(minX + 10.0, 0.0);
		// 10 blocks in from the west edge must read 10, not a distance to a farther edge or a
		// corner.
		require(Math.abs(nearOneWall - 10.0) < 1e-6, "distance must be to the nearest edge, got " + nearOneWall);

		// The warning margin must fit inside the area.
		double halfNarrow = Math.min(maxX - minX, maxZ - minZ) / 2.0;
		// Each side must be more than 2 × 3,600 blocks across, or the margin would cover the whole
		// area.
		require(halfNarrow > 3600.0,
				String.format(Locale.ROOT, "the warning margin (%.0f) must fit inside the half-width (%.0f)",
						3600.0, halfNarrow));

		turnaround(minX, maxX, minZ, maxZ);

		System.out.println("HVS world border self-test passed");
	}

	/**
	 * The turnaround: turn inward and leave at the configured speed, heading the way the
	 * point was travelling. A vehicle does not brake to zero at the edge and does not
	 * carry on outside it.
	 */
	private static void turnaround(double minX, double maxX, double minZ, double maxZ) {
		// 5 blocks per tick is 100 blocks per second at 20 ticks per second, as the summary line
		// prints.
		double perTick = 5.0;

		// A glancing +X exit must still leave heading -X, and at the configured speed.
		HvsWorldBorder.Turnaround glancing = HvsWorldBorder.turnaround(maxX + 10.0, 0.0, 1.0, 18.0, perTick);
		require(!HvsWorldBorder.outside(glancing.x(), glancing.z()), "turnaround must land inside");
		require(glancing.velocityX() < 0.0,
				String.format(Locale.ROOT, "a glancing +X exit must still leave heading -X, got vx=%.3f", glancing.velocityX()));
		require(Math.abs(speed(glancing) - perTick) < 1e-9,
				String.format(Locale.ROOT, "turnaround speed must be exactly the configured one, got %.4f",
						speed(glancing) * 20.0));

		// Straight in along a single axis is straight back along it.
		HvsWorldBorder.Turnaround headOn = HvsWorldBorder.turnaround(0.0, minZ - 50.0, 0.0, -20.0, perTick);
		require(headOn.velocityZ() > 0.0, "a -Z exit must leave heading +Z");
		require(Math.abs(headOn.velocityX()) < 1e-9, "a pure -Z exit must not acquire X drift");

		// A corner exit turns back on both axes.
		HvsWorldBorder.Turnaround corner = HvsWorldBorder.turnaround(maxX + 5.0, maxZ + 5.0, 14.0, 14.0, perTick);
		require(corner.velocityX() < 0.0 && corner.velocityZ() < 0.0, "a corner exit turns back on both axes");
		require(!HvsWorldBorder.outside(corner.x(), corner.z()), "a corner turnaround lands inside");

		// A motionless exit must still be sent back in along the outward normal.
		HvsWorldBorder.Turnaround stalled = HvsWorldBorder.turnaround(minX - 1.0, 0.0, 0.0, 0.0, perTick);
		require(stalled.velocityX() > 0.0, "a motionless exit must be sent back in along the normal");
		require(Math.abs(speed(stalled) - perTick) < 1e-9, "a motionless exit still leaves at speed");

		// The geographic yaw must agree with the heading the velocity encodes.
		HvsWorldBorder.Turnaround south = HvsWorldBorder.turnaround(0.0, minZ - 50.0, 0.0, -20.0, perTick);
		// Yaw 0 faces +Z and yaw 90 faces -X; the velocity and the yaw must agree.
		require(Math.abs(south.yaw()) < 0.001,
				String.format(Locale.ROOT, "heading +Z must be yaw 0, got %.3f", south.yaw()));
		HvsWorldBorder.Turnaround west = HvsWorldBorder.turnaround(maxX + 50.0, 0.0, 20.0, 0.0, perTick);
		require(Math.abs(west.yaw() - 90.0f) < 0.001,
				String.format(Locale.ROOT, "heading -X must be yaw 90, got %.3f", west.yaw()));

		System.out.printf(Locale.ROOT, "  turnaround: 100 b/s inward, lands inside, yaw follows heading%n");
	}

	private static double speed(HvsWorldBorder.Turnaround t) {
		// Horizontal speed per tick; the Y axis is not part of the turnaround.
		return Math.hypot(t.velocityX(), t.velocityZ());
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
