// Stand-in for Minecraft's Level: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * One flat world: blocks set by the host, stone below y = 0 and air elsewhere; the entities in it,
 * ticked in the order they joined.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_nether"));
    public final boolean isClientSide;
    /** isClientSide under its SRG name */
    public final boolean f_46443_;
    @Nullable
    private final MinecraftServer server;
    private long gameTime;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Integer, Entity> byId = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    @Nullable
    private DamageSources damageSources;

    public Level(@Nullable MinecraftServer server, boolean clientSide) {
        this.server = server;
        this.isClientSide = clientSide;
        this.f_46443_ = clientSide;
    }

    /** isClientSide() */
    public boolean m_5776_() { return isClientSide; }

    public long getGameTime() { return gameTime; }
    /** getGameTime under its SRG name */
    public long m_46467_() { return getGameTime(); }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(server.m_206579_());
        return damageSources;
    }

    // ---- entities ----
    /** Adds the entity unless it is removed, already here, or an EntityJoinLevelEvent listener cancels. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || m_6815_(entity.getId()) != null) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        byId.put(entity.getId(), entity);
        return true;
    }

    /** The player leaves this level at once, not removed (vanilla removes it and changeDimension revives it). */
    public void removePlayerImmediately(Entity player) {
        entities.remove(player);
        byId.remove(player.getId(), player);
    }

    /** getEntity(int) */
    @Nullable
    public Entity m_6815_(int id) {
        Entity entity = byId.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Host: the entities in the level, in the order they joined. */
    public List<Entity> getAllEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) list.add(e);
        return list;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box)) list.add(e);
        }
        return list;
    }

    /** One game tick: game time +1, then every entity ticks (tickCount +1 first); removed ones leave. */
    public void tick() {
        ++gameTime;
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) continue;
            ++entity.f_19797_;
            entity.tick();
        }
        entities.removeIf(e -> {
            if (!e.isRemoved()) return false;
            byId.remove(e.getId(), e);
            return true;
        });
    }

    // ---- blocks ----
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        return (pos.getY() < 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }
}
