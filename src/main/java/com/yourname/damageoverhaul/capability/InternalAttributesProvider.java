/*
 * Attaches one InternalAttributes object to its owner as a Forge capability. Capability lookups
 * return it through a single shared LazyOptional, and saving or loading passes the owner's NBT
 * straight to that object's own serializeNBT and deserializeNBT.
 */
package com.yourname.damageoverhaul.capability;

import com.yourname.damageoverhaul.DamageOverhaulMod;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * 挂到玩家身上的内部属性 Capability：持有一份 {@link InternalAttributes}，随玩家数据保存/读取。
 */
public class InternalAttributesProvider implements ICapabilitySerializable<CompoundTag> {

    public static final ResourceLocation ID = new ResourceLocation(DamageOverhaulMod.MOD_ID, "internal_attributes");

    private final InternalAttributes attributes = new InternalAttributes();
    private final LazyOptional<InternalAttributes> optional = LazyOptional.of(() -> attributes);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // orEmpty returns the optional only when cap is INTERNAL, and an empty LazyOptional for
        // any other capability; side is ignored.
        return InternalAttributesCapability.INTERNAL.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return attributes.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        attributes.deserializeNBT(nbt);
    }
}
