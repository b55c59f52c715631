// Stand-in for More Attributes' mod class: its player-class capability, attached to every player
// once the mod is constructed (the game does that only when started with More Attributes).
package org.mantodea.more_attributes;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import org.mantodea.more_attributes.capability.IPlayerClassCapability;
import org.mantodea.more_attributes.capability.PlayerClassCapability;

public class MoreAttributes {
    public static final String MODID = "more_attributes";

    public static final Capability<IPlayerClassCapability> PLAYER_CLASS =
            CapabilityManager.get(new CapabilityToken<IPlayerClassCapability>() {});

    private static final ResourceLocation PLAYER_CLASS_ID = new ResourceLocation(MODID, "player_class");

    /** What loading the mod does: from now on every new player gets a player-class capability. */
    public MoreAttributes() {
        MinecraftForge.EVENT_BUS.addListener(MoreAttributes::onAttachCapabilities);
    }

    private static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(PLAYER_CLASS_ID, new PlayerClassProvider());
        }
    }

    private static final class PlayerClassProvider implements ICapabilityProvider {
        private final IPlayerClassCapability data = new PlayerClassCapability();
        private final LazyOptional<IPlayerClassCapability> optional = LazyOptional.of(() -> data);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            return cap == PLAYER_CLASS ? optional.cast() : LazyOptional.empty();
        }
    }
}
