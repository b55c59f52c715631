// Stand-in for Minecraft's BuiltInRegistries: only the members this mod calls, plus the ones the game fills.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("root")));
    /** The registry of registries, by registry id. */
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;

    /** ITEM (default minecraft:air) */
    public static final DefaultedRegistry<Item> f_257033_ = add(new DefaultedMappedRegistry<>("air", Registries.f_256913_));
    public static final DefaultedRegistry<Item> ITEM = f_257033_;
    /** ENTITY_TYPE (default minecraft:pig) */
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = add(new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = f_256780_;
    /** ENCHANTMENT */
    public static final Registry<Enchantment> f_256876_ = add(new MappedRegistry<>(Registries.ENCHANTMENT));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("air", Registries.BLOCK));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));

    static {
        // The vanilla items, entity types, blocks and creative tabs register themselves when their classes are initialised.
        Items.bootstrap();
        java.util.Objects.requireNonNull(EntityType.PLAYER);
        java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.AIR);
        CreativeModeTabs.bootstrap();
    }

    /** Host: makes sure the registries exist and the vanilla items are registered. */
    public static void bootstrap() {
    }

    private static <R extends Registry<?>> R add(R registry) {
        WRITABLE_REGISTRY.register(ResourceKey.create(WRITABLE_REGISTRY.key(), registry.key().m_135782_()), registry);
        return registry;
    }
}
