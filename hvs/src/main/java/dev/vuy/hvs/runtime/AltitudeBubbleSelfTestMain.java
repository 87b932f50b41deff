package dev.vuy.hvs.runtime;

import java.util.Locale;

public final class AltitudeBubbleSelfTestMain {
	/**
	 * Build height passed to every AltitudeBubble call. The let-go figures below scale with it:
	 * the pull-out at 850 m sits 530 m above it.
	 */
	private static final int LEVEL_MAX_Y = 320;

	private AltitudeBubbleSelfTestMain() {
	}

	/**
	 * Each check throws AssertionError at the first failure. The summary line prints only when
	 * every check passes.
	 */
	public static void main(final String[] args) {
		final double enter = AltitudeBubble.ENTER_Y;
		final double exit = AltitudeBubble.EXIT_Y;
		final double lead = AltitudeBubble.CORRIDOR_LEAD_SECONDS;
		// A descent from cruise needs enough lead for the corridor to generate the ground below it.
		require(lead >= 1.3, "the bubble must leave a descent the time a corridor needs to generate the ground, got " + lead);
		require(lead >= 0.5D, "the corridor's look-ahead must never be the thing that sets this lead");

		// Hysteresis: a member stays in above the exit line and only falls out below it.
		final double dive = 300.0D;
		expect(700.0D, enter, "the bubble is entered at 700 m");
		expect(680.0D, exit, "level flight leaves the bubble at 680 m");
		require(exit < enter, "bubble hysteresis must have exit below enter");
		// Entry is inclusive at the enter line; the next checks make exit inclusive at the exit
		// line, so exactly 680 m drops out.
		require(!AltitudeBubble.next(false, enter - 0.001D, 0.0D, LEVEL_MAX_Y), "below enter stays out");
		require(AltitudeBubble.next(false, enter, 0.0D, LEVEL_MAX_Y), "at enter goes in");
		require(AltitudeBubble.next(true, exit + 0.001D, 0.0D, LEVEL_MAX_Y), "above exit stays in");
		require(!AltitudeBubble.next(true, exit, 0.0D, LEVEL_MAX_Y), "at exit drops out");
		// Descent rates are positive, so -80 is a climb.
		require(AltitudeBubble.next(false, enter, -80.0D, LEVEL_MAX_Y), "a climb through enter goes in");
		// A NaN altitude or rate forces the member out even when it is already in.
		require(!AltitudeBubble.next(true, Double.NaN, 0.0D, LEVEL_MAX_Y), "a NaN altitude fails out");
		require(!AltitudeBubble.next(true, 5000.0D, Double.NaN, LEVEL_MAX_Y), "an unreadable descent fails out");
		// The bubble must not sit below the terrain latch.
		require(enter >= HvsRuntime.HIGH_ALTITUDE_ENTER_Y && exit >= HvsRuntime.HIGH_ALTITUDE_EXIT_Y,
				String.format(
						Locale.ROOT,
						"bubble %.0f/%.0f must not sit below the terrain latch %.0f/%.0f",
						enter,
						exit,
						HvsRuntime.HIGH_ALTITUDE_ENTER_Y,
						HvsRuntime.HIGH_ALTITUDE_EXIT_Y
				));

		// Every dive from cruise must leave the bubble at least the lead before build height.
		// Descent rates are swept at 10 m/s; the bubble is released once per tick, so the boundary is checked
		// with one tick of slack.
		final double tick = 0.05D;
		// Starts at infinity so the first rate's margin replaces it. Only the summary reports it.
		double thinnest = Double.POSITIVE_INFINITY;
		// Sixty rates, 10 to 600 m/s. Adding 10.0 stays exact on whole numbers, so 600 itself is
		// tested.
		for (double rate = 10.0D; rate <= 2.0D * dive; rate += 10.0D) {
			double y = 10000.0D;
			boolean active = AltitudeBubble.next(false, y, 0.0D, LEVEL_MAX_Y);
			require(active, "cruise at 10 km is inside the bubble");
			while (active) {
				// A 0.05 s tick is 20 ticks per second. At 600 m/s each step falls 30 m.
				y -= rate * tick;
				active = AltitudeBubble.next(true, y, rate, LEVEL_MAX_Y);
			}
			// The margin is taken at the first altitude where the member was out, so release can
			// come up to one tick late.
			final double margin = AltitudeBubble.secondsToBuildHeight(y, rate, LEVEL_MAX_Y);
			thinnest = Math.min(thinnest, margin);
			// One tick of slack covers that late release; the 1e-9 absorbs rounding in the
			// accumulated altitude.
			require(
					margin >= lead - tick - 1.0E-9D,
					String.format(
							Locale.ROOT,
							"a %.0f m/s descent is let go at %.0f m, %.2f s from build height, under the corridor's %.2f s lead",
							rate,
							y,
							margin,
							lead
					)
			);
		}

		// A dive begun at the exit line still has at least half the lead before build height.
		final double worst = AltitudeBubble.secondsToBuildHeight(exit, dive, LEVEL_MAX_Y);
		// A dive begun at the exit line gets no early release, so this bound is only half the
		// lead.
		require(
				worst >= lead / 2.0D,
				String.format(
						Locale.ROOT,
						"a %.0f m/s dive begun at %.0f m has %.2f s before build height, under half the corridor's %.2f s lead",
						dive,
						exit,
						worst,
						lead
				)
		);

		// A dive closing on build height within the lead is let go; levelling off comes back.
		final double pullOut = 850.0D;
		// This is 1% faster than the speed that reaches build height in exactly the lead. With a 2
		// s lead that is 530 / 2 × 1.01 = 267.65 m/s.
		final double letGo = (pullOut - LEVEL_MAX_Y) / lead * 1.01D;
		require(AltitudeBubble.closingOnBuildHeight(pullOut, letGo, LEVEL_MAX_Y), "just past the line is closing");
		require(!AltitudeBubble.next(true, pullOut, letGo, LEVEL_MAX_Y), "a dive closing on build height is let go");
		// At 0.8 of that speed build height is about 1.24 leads away. An outside member still must
		// not re-enter, so re-entry needs more margin than release.
		require(!AltitudeBubble.next(false, pullOut, letGo * 0.8D, LEVEL_MAX_Y), "easing off a fifth does not come back");
		require(AltitudeBubble.next(false, pullOut, 0.0D, LEVEL_MAX_Y), "levelling off comes back");

		// The bridge floor sits above build height and below the bubble's exit line.
		final double floor = AltitudeBubble.bridgeFloorY(LEVEL_MAX_Y);
		require(floor > LEVEL_MAX_Y, "the bridge floor must be above build height");
		require(exit > floor, "the bubble must let go above the bridge floor, where reading air is still the truth");
		// The floor is inclusive. The second argument is already ticked by Vanilla, the third is a
		// player.
		require(AltitudeBubble.shouldBridge(floor, false, false, floor), "an entity at the floor with no ticking chunk is bridged");
		require(!AltitudeBubble.shouldBridge(floor - 1.0D, false, false, floor), "below the floor is never bridged");
		require(!AltitudeBubble.shouldBridge(5000.0D, true, false, floor), "an entity Vanilla already ticks is not bridged");
		require(!AltitudeBubble.shouldBridge(5000.0D, false, true, floor), "players are never bridged directly");
		require(!AltitudeBubble.shouldBridge(Double.NaN, false, false, floor), "a NaN altitude is not bridged");

		// Air reads nest: only the last matching exit ends one, and an unmatched exit is ignored.
		require(!HvsAirRead.active(), "air read starts inactive");
		HvsAirRead.enter();
		HvsAirRead.enter();
		HvsAirRead.exit();
		require(HvsAirRead.active(), "an inner exit must not end the outer air read");
		HvsAirRead.exit();
		require(!HvsAirRead.active(), "matched exits end air read");
		// An unmatched exit must clamp at zero. Otherwise a later single enter would not make the
		// read active.
		HvsAirRead.exit();
		require(!HvsAirRead.active(), "an unmatched exit must not go negative");

		System.out.printf(
				Locale.ROOT,
				"Altitude bubble self-test passed: enter %.0f exit %.0f floor %.0f; "
						+ "a descent from cruise keeps %.2f s of the %.2f s corridor lead at any rate to %.0f m/s; "
						+ "a %.0f m/s dive begun at %.0f m has %.2f s%n",
				enter,
				exit,
				floor,
				thinnest,
				lead,
				2.0D * dive,
				dive,
				exit,
				worst
		);
	}

	private static void expect(final double expected, final double actual, final String what) {
		// Double.compare is exact: it treats NaN as equal to NaN and tells -0.0 from 0.0.
		if (Double.compare(expected, actual) != 0) {
			throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
		}
	}

	private static void require(final boolean condition, final String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
