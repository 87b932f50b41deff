/*
 * Builds a bare Brigadier dispatcher, lets SurfacePrebakeService register its commands into it,
 * then walks down from the /hvs root checking that each expected child node exists. Any missing
 * node or failed check throws an AssertionError, so the success line prints only after every check
 * has passed. A few nodes are also checked for use without OP. Finally, the wire ids of two
 * networking enums are checked to map back to themselves.
 */
package dev.vuy.hvs.runtime;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import dev.vuy.hvs.network.HvsNetworking;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Bootstrap;

public final class HvsCommandTreeSelfTestMain {
	private HvsCommandTreeSelfTestMain() {
	}

	public static void main(final String[] args) {
		// Version detection and the Vanilla bootstrap run before anything is registered, so the
		// game classes the command tree depends on are initialised first.
		SharedConstants.tryDetectVersion();
		Bootstrap.bootStrap();

		CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
		SurfacePrebakeService.INSTANCE.registerCommands(dispatcher);
		CommandNode<CommandSourceStack> hvs = require(dispatcher.getRoot(), "hvs");
		// canUse passes the null source to the node's requirement, so this only passes if the
		// requirement accepts without reading the source; that is how the test shows no OP check
		// gates the node.
		if (!hvs.canUse(null)) throw new AssertionError("/hvs root must be visible without OP");

		require(hvs, "enable");
		require(hvs, "disable");

		CommandNode<CommandSourceStack> bake = require(hvs, "bake");
		require(bake, "force");
		require(bake, "status");
		require(bake, "cancel");

		CommandNode<CommandSourceStack> refresh = require(hvs, "refresh");
		require(refresh, "radius");
		CommandNode<CommandSourceStack> from = require(refresh, "from");
		require(from, "to");
		require(refresh, "status");

		CommandNode<CommandSourceStack> border = require(hvs, "border");
		// Each require returns the child it found, so chained calls walk argument by argument:
		// size, then xKm, then zKm, with center checked as a child of zKm.
		CommandNode<CommandSourceStack> zKm = require(require(require(border, "size"), "xKm"), "zKm");
		require(zKm, "center");
		require(require(require(border, "corners"), "from"), "to");
		require(border, "off");
		require(border, "reset");

		// Compaction is reachable only through /hvs.
		CommandNode<CommandSourceStack> compact = require(hvs, "compact");
		require(compact, "status");
		require(compact, "cancel");
		// The refresh cancel node is checked here, next to the compaction nodes.
		require(refresh, "cancel");
		CommandNode<CommandSourceStack> bandwidth = require(hvs, "bandwidth");
		require(bandwidth, "default");
		require(bandwidth, "kib");

		CommandNode<CommandSourceStack> clientCache = require(hvs, "clientcache");
		if (!clientCache.canUse(null)) {
			throw new AssertionError("clientcache must not require OP");
		}
		require(clientCache, "true");
		require(clientCache, "false");

		CommandNode<CommandSourceStack> stat = require(hvs, "stat");
		if (!stat.canUse(null)) {
			throw new AssertionError("stat must not require OP");
		}
		require(stat, "enable");
		require(stat, "disable");

		// Target ids 0 to 1 and action ids 0 to 2 are decoded with byWireId and must report the
		// same id back; any mismatch throws.
		for (int i = 0; i <= 1; ++i) {
			HvsNetworkingWireAssertions.target(i);
		}
		for (int i = 0; i <= 2; ++i) {
			HvsNetworkingWireAssertions.action(i);
		}

		System.out.println("HVS unified command tree self-test passed");
	}

	/**
	 * Returns the child so calls can chain down the tree; a null from getChild becomes an
	 * AssertionError naming the missing node.
	 */
	private static CommandNode<CommandSourceStack> require(final CommandNode<CommandSourceStack> parent, final String child) {
		CommandNode<CommandSourceStack> node = parent.getChild(child);
		if (node == null) throw new AssertionError("Missing command node " + child);
		return node;
	}

	private static final class HvsNetworkingWireAssertions {
		private static void target(final int wireId) {
			HvsNetworking.ClientControlTarget target = HvsNetworking.ClientControlTarget.byWireId(wireId);
			if (target.wireId() != wireId) {
				throw new AssertionError("target wire id mismatch");
			}
		}

		private static void action(final int wireId) {
			HvsNetworking.ClientControlAction action = HvsNetworking.ClientControlAction.byWireId(wireId);
			if (action.wireId() != wireId) {
				throw new AssertionError("action wire id mismatch");
			}
		}
	}

}
