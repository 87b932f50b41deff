/*
 * Checks the high-altitude terrain policy in HvsRuntime. It first confirms the default flags it
 * depends on, then traces the altitude latch through its hysteresis and the rules for skipping
 * player chunk loading. It also checks which flight states count as flying over Surface, and which
 * entities count as unpiloted aircraft. The first mismatch throws an IllegalStateException with
 * its label; otherwise it prints the enter and exit heights.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.network.HvsFlightState;

import java.util.Locale;

public final class HvsHighAltitudePolicySelfTestMain {
	private HvsHighAltitudePolicySelfTestMain() {
	}

	public static void main(final String[] args) {
		// The expectations below assume these flag values, so a different default stops the test
		// here with a clear message rather than failing later.
		if (!HvsRuntime.HIGH_ALTITUDE_TERRAIN_CULLING) {
			throw new IllegalStateException("Self-test expects high-altitude terrain culling enabled");
		}
		final double enter = HvsRuntime.HIGH_ALTITUDE_ENTER_Y;
		final double exit = HvsRuntime.HIGH_ALTITUDE_EXIT_Y;
		// Written as a negation so a NaN height also fails, since any comparison with NaN is
		// false.
		if (!(exit < enter)) {
			throw new IllegalStateException("Altitude hysteresis is invalid");
		}
		// With enter and exit apart, an inactive latch switches on at exactly enter and an active
		// one switches off at exactly exit; between the two lines the previous state holds.
		expect(false, HvsRuntime.nextHighAltitudeState(false, enter - 0.001D), "below enter");
		expect(true, HvsRuntime.nextHighAltitudeState(false, enter), "at enter");
		expect(true, HvsRuntime.nextHighAltitudeState(true, exit + 0.001D), "above exit while active");
		expect(false, HvsRuntime.nextHighAltitudeState(true, exit), "at exit");
		// A NaN or infinite height clears even an active latch, so a bad reading returns to normal
		// terrain instead of holding the culled state.
		expect(false, HvsRuntime.nextHighAltitudeState(true, Double.NaN), "NaN fail-open");
		expect(false, HvsRuntime.nextHighAltitudeState(true, Double.POSITIVE_INFINITY), "infinite fail-open");
		if (HvsRuntime.HIGH_ALTITUDE_KEEP_PLAYER_CHUNKS) {
			throw new IllegalStateException("Self-test expects the default: player chunks suspended at altitude");
		}
		expect(true, HvsRuntime.skipPlayerChunkLoading(true), "chunks suspended while the latch is active");
		expect(false, HvsRuntime.skipPlayerChunkLoading(false), "chunks held while the latch is inactive");
		if (!HvsRuntime.FLIGHT_CORRIDOR_ONLY) {
			throw new IllegalStateException("Self-test expects the default: flight loads only its corridor");
		}
		// In the three cases shown, loading is skipped when either the latch argument or the
		// flying-over-Surface argument is true, and kept only when both are false.
		expect(true, HvsRuntime.skipPlayerChunkLoading(false, true), "low-altitude flight over Surface loads only the corridor");
		expect(true, HvsRuntime.skipPlayerChunkLoading(true, false), "altitude alone still suspends");
		expect(false, HvsRuntime.skipPlayerChunkLoading(false, false), "neither: the player ticket is back");
		// Only FLIGHT_WORLD with Vanilla terrain suppressed gives true; the preparing, restoring
		// and normal states give false.
		expect(true, HvsRuntime.flyingOverSurface(HvsFlightState.FLIGHT_WORLD, true), "FLIGHT_WORLD with Vanilla terrain suppressed is flying over Surface");
		expect(false, HvsRuntime.flyingOverSurface(HvsFlightState.FLIGHT_WORLD, false), "Vanilla terrain on screen needs the ticket");
		expect(false, HvsRuntime.flyingOverSurface(HvsFlightState.PREPARING_FLIGHT, true), "PREPARING keeps the ticket until the renderer is ready");
		expect(false, HvsRuntime.flyingOverSurface(HvsFlightState.RESTORING_NORMAL, true), "RESTORING takes the ticket back for the handoff to Vanilla");
		expect(false, HvsRuntime.flyingOverSurface(HvsFlightState.NORMAL_WORLD, false), "on the ground the ticket is Vanilla's");
		// True only when the first two names match and the last flag is false; a different second
		// name, a null first name or a true flag each give false.
		expect(true, HvsRuntime.isUnpilotedAircraftOf("simpleplanes", "simpleplanes", false), "an AI aircraft of the same mod");
		expect(false, HvsRuntime.isUnpilotedAircraftOf("simpleplanes", "simpleplanes", true), "a human-piloted aircraft has its own tickets");
		expect(false, HvsRuntime.isUnpilotedAircraftOf("simpleplanes", "minecraft", false), "a Vanilla entity is not an aircraft");
		expect(false, HvsRuntime.isUnpilotedAircraftOf(null, "simpleplanes", false), "no pilot vehicle, no corridor");
		System.out.printf(
				Locale.ROOT,
				"HVS high-altitude terrain policy self-test passed: enterY=%.1f exitY=%.1f trackingView=preserved "
						+ "playerChunks=suspended-at-altitude-and-in-flight%n",
				enter,
				exit
		);
	}

	private static void expect(final boolean expected, final boolean actual, final String label) {
		if (expected != actual) {
			throw new IllegalStateException(label + ": expected=" + expected + " actual=" + actual);
		}
	}
}
