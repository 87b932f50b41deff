package dev.vuy.hvs.runtime;

import java.util.Locale;

public final class GroundOperationsSelfTestMain {
	private GroundOperationsSelfTestMain() {
	}

	public static void main(final String[] args) {
		// A clearance below touching would be unreachable.
		require(3.0D < GroundOperations.EXIT_CLEARANCE, "touching is below the exit clearance");
		// Between the two clearances the verdict depends on the in-flight flag.
		require(
				GroundOperations.EXIT_CLEARANCE < GroundOperations.ENTER_CLEARANCE,
				"exit clearance is below entry clearance, so the two cannot chatter"
		);
		// The approach cases below fly at 100 b/s. A LOW_PASS_SPEED at or under 100 would turn
		// them into low passes.
		require(GroundOperations.LOW_PASS_SPEED > 100.0D, "a low pass is faster than the flight entry speed");

		// The roll is held at any speed.
		expect(GroundOperations.Verdict.TOUCHING, GroundOperations.judge(false, 0.2D, 110.0D), "the take-off roll at 110 b/s");
		expect(GroundOperations.Verdict.TOUCHING, GroundOperations.judge(false, 0.2D, 200.0D), "a roll at 200 b/s");

		// Climbing out: flight mode waits for the entry clearance.
		expect(GroundOperations.Verdict.APPROACH, GroundOperations.judge(false, 30.0D, 140.0D), "climbing out through 30 m");
		expect(
				GroundOperations.Verdict.CLEAR,
				GroundOperations.judge(false, GroundOperations.ENTER_CLEARANCE + 1.0D, 140.0D),
				"above the entry clearance"
		);

		// Between the two lines flight mode carries on but does not start.
		final double between = (GroundOperations.EXIT_CLEARANCE + GroundOperations.ENTER_CLEARANCE) / 2.0D;
		// Halfway between exit and entry clearance, only the in-flight flag decides.
		expect(GroundOperations.Verdict.APPROACH, GroundOperations.judge(false, between, 120.0D), "not in flight: needs the entry clearance");
		expect(GroundOperations.Verdict.CLEAR, GroundOperations.judge(true, between, 120.0D), "in flight: stays until the exit clearance");

		// A low pass: fast and close. This must not end flight mode.
		expect(GroundOperations.Verdict.CLEAR, GroundOperations.judge(true, 15.0D, 250.0D), "a low pass at 250 b/s");
		expect(GroundOperations.Verdict.CLEAR, GroundOperations.judge(false, 15.0D, 250.0D), "and may start flight mode");

		// A genuine approach: slow and near the ground, so flight mode is handed back.
		expect(
				GroundOperations.Verdict.APPROACH,
				GroundOperations.judge(true, GroundOperations.EXIT_CLEARANCE - 1.0D, 100.0D),
				"final approach at 100 b/s"
		);
		// 1 m is under the 3 m touching line, so TOUCHING wins over APPROACH.
		expect(GroundOperations.Verdict.TOUCHING, GroundOperations.judge(true, 1.0D, 100.0D), "touchdown");

		// Touchdown wins whatever the speed.
		expect(GroundOperations.Verdict.TOUCHING, GroundOperations.judge(true, 1.0D, 250.0D), "a hot touchdown at 250 b/s");

		// The approach hold must be short compared to the time left before touchdown.
		final double secondsToTouchdown = (GroundOperations.EXIT_CLEARANCE - 3.0D) / 10.0D;
		final double holdSeconds = 0.5D;
		// With the 0.5 s hold this needs (EXIT_CLEARANCE - 3) / 40 > 0.5, so EXIT_CLEARANCE > 23
		// m. A 33 m exit gives 3 s.
		require(
				holdSeconds < secondsToTouchdown / 4.0D,
				String.format(Locale.ROOT, "the approach hold %.2f s must leave most of the %.2f s to touchdown for the handback", holdSeconds, secondsToTouchdown)
		);

		// No measurement cannot read as contact with anything: infinity is unloaded ground ahead, NaN nothing at all.
		expect(GroundOperations.Verdict.CLEAR, GroundOperations.judge(false, Double.POSITIVE_INFINITY, 110.0D), "unloaded ground");
		// NaN reads CLEAR even in flight, so a lost measurement never ends flight mode.
		expect(GroundOperations.Verdict.CLEAR, GroundOperations.judge(true, Double.NaN, 110.0D), "no measurement");

		System.out.printf(
				Locale.ROOT,
				"Ground operations self-test passed: held on the roll at any speed, climb-out held below %.0f m, "
						+ "approach hands back below %.0f m at under %.0f b/s, touchdown ends flight mode at once, "
						+ "low passes above %.0f b/s keep it.%n",
				GroundOperations.ENTER_CLEARANCE,
				GroundOperations.EXIT_CLEARANCE,
				GroundOperations.LOW_PASS_SPEED,
				GroundOperations.LOW_PASS_SPEED
		);
	}

	private static void expect(final GroundOperations.Verdict expected, final GroundOperations.Verdict actual, final String what) {
		if (expected != actual) {
			throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
		}
	}

	private static void require(final boolean condition, final String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
