/*
 * Decides whether an entity id counts as natural, and builds a digest of everything that decision
 * and the trim settings depend on. Ids in a fixed set are natural. Any other id is natural only if
 * it parses and names a registered entity type whose category is not MISC.
 */
package dev.vuy.hvs.trim;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

final class EntityNature {
	/** Entity ids that always count as natural, whatever their registry category. */
	static final Set<String> NATURAL_MISC = Set.of(
			"minecraft:villager",
			"minecraft:iron_golem",
			"minecraft:item",
			"minecraft:experience_orb",
			"minecraft:falling_block",
			"minecraft:chest_minecart"
	);

	static final int RULES_VERSION = 1;

	private EntityNature() {
	}

	/**
	 * Each returned predicate has its own cache, so each id is classified at most once per
	 * predicate, and the concurrent map allows calls from several threads.
	 */
	static Predicate<String> fromRegistry() {
		Map<String, Boolean> known = new ConcurrentHashMap<>();
		return id -> known.computeIfAbsent(id, EntityNature::natural);
	}

	private static boolean natural(String id) {
		if (NATURAL_MISC.contains(id)) {
			return true;
		}
		Identifier key = Identifier.tryParse(id);
		if (key == null) {
			// Ids that fail to parse, or that name no registered type, are treated as not natural.
			return false;
		}
		return BuiltInRegistries.ENTITY_TYPE.getOptional(key).map(type -> type.getCategory() != MobCategory.MISC).orElse(false);
	}

	/** Digest of the rules version, the trim settings and every registered entity type's category. */
	static String fingerprint(WorldTrimSettings settings) {
		// Settings values and entity types go into sorted sets, so the text and its digest do not
		// depend on iteration order. Changing the rules version, either setting, or any type's
		// category yields a different result.
		List<String> parts = new ArrayList<>();
		parts.add("rules=" + RULES_VERSION);
		parts.add("visited=" + settings.visitedTicks());
		parts.add("ignored=" + new TreeSet<>(settings.ignoredEntities()));
		TreeSet<String> types = new TreeSet<>();
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			types.add(EntityType.getKey(type) + "=" + type.getCategory().getName());
		}
		parts.add("types=" + types);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(String.join("\n", parts).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			return Integer.toHexString(String.join("\n", parts).hashCode());
		}
	}
}
