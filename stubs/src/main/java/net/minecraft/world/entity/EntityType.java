// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * An entity type: its id in {@link BuiltInRegistries#ENTITY_TYPE} and its spawn category. The
 * registry holds the game's entity ids, so rules keyed on ids and categories get real inputs.
 */
public class EntityType<T> {
    static {
        String[][] table = {
            {"monster", "blaze", "bogged", "breeze", "cave_spider", "creaking", "creeper", "drowned",
                "elder_guardian", "ender_dragon", "enderman", "endermite", "evoker", "ghast", "giant",
                "guardian", "hoglin", "husk", "illusioner", "magma_cube", "phantom", "piglin",
                "piglin_brute", "pillager", "ravager", "shulker", "silverfish", "skeleton", "slime",
                "spider", "stray", "vex", "vindicator", "warden", "witch", "wither", "wither_skeleton",
                "zoglin", "zombie", "zombie_villager", "zombified_piglin"},
            {"creature", "allay", "armadillo", "bee", "camel", "cat", "chicken", "cow", "donkey", "fox",
                "frog", "goat", "happy_ghast", "horse", "llama", "mooshroom", "mule", "ocelot", "panda",
                "parrot", "pig", "polar_bear", "rabbit", "sheep", "skeleton_horse", "sniffer", "strider",
                "trader_llama", "turtle", "wandering_trader", "wolf", "zombie_horse"},
            {"ambient", "bat"},
            {"axolotls", "axolotl"},
            {"underground_water_creature", "glow_squid"},
            {"water_creature", "dolphin", "squid"},
            {"water_ambient", "cod", "pufferfish", "salmon", "tadpole", "tropical_fish"},
            {"misc", "area_effect_cloud", "armor_stand", "arrow", "block_display", "breeze_wind_charge",
                "chest_minecart", "command_block_minecart", "dragon_fireball", "egg", "end_crystal",
                "ender_pearl", "evoker_fangs", "experience_bottle", "experience_orb", "eye_of_ender",
                "falling_block", "fireball", "firework_rocket", "fishing_bobber", "furnace_minecart",
                "glow_item_frame", "hopper_minecart", "interaction", "iron_golem", "item", "item_display",
                "item_frame", "leash_knot", "lightning_bolt", "lingering_potion", "llama_spit", "marker",
                "minecart", "oak_boat", "oak_chest_boat", "ominous_item_spawner", "painting", "player",
                "shulker_bullet", "small_fireball", "snow_golem", "snowball", "spawner_minecart",
                "spectral_arrow", "splash_potion", "text_display", "tnt", "tnt_minecart", "trident",
                "villager", "wind_charge", "wither_skull"},
        };
        for (String[] row : table) {
            MobCategory category = MobCategory.valueOf(row[0].toUpperCase(java.util.Locale.ROOT));
            for (int i = 1; i < row.length; i++) {
                Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(row[i]),
                        new EntityType<>(category));
            }
        }
    }

    public static final EntityType<?> PLAYER = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player"));

    private final MobCategory category;

    protected EntityType(MobCategory category) {
        this.category = category;
    }

    /** Makes sure the entity types are in their registry. */
    public static void bootstrap() {
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory getCategory() {
        return category;
    }

    /** Ticks between position updates sent to players who see the entity. */
    public int updateInterval() {
        // The game sets this per type (a player gets 2); here the category alone decides.
        return category == MobCategory.MISC ? 20 : 3;
    }

    /** Whether velocity updates are sent with position updates. */
    public boolean trackDeltas() {
        // The game decides this per type too; here every non-misc type tracks deltas and no misc
        // type does.
        return category != MobCategory.MISC;
    }

    @Override
    public String toString() {
        return "entity." + getKey(this).toString().replace(':', '.');
    }
}
