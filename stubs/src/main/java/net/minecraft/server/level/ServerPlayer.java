// Stand-in for Minecraft's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private final List<Component> receivedMessages = new ArrayList<>();

    /** Vanilla takes a ServerLevel and a GameProfile; the stand-in takes the level and the player's name. */
    public ServerPlayer(MinecraftServer server, Level level, String name) {
        super(level, name);
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection(PacketFlow.SERVERBOUND));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        receivedMessages.add(message);
    }

    /** Host: the chat and action-bar messages this player was sent. */
    public List<Component> getReceivedMessages() {
        return Collections.unmodifiableList(receivedMessages);
    }

    /** Vanilla's changeDimension for a player: it leaves its level, joins the destination, then PlayerChangedDimensionEvent. */
    public Entity changeDimension(ServerLevel destination) {
        level().removePlayerImmediately(this);
        destination.addFreshEntity(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
        return this;
    }

    /**
     * After respawn (vanilla + Forge): keeps inventory and health when keepEverything, carries Forge's
     * PlayerPersisted data, then posts PlayerEvent.Clone (wasDeath = !keepEverything).
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        if (keepEverything) {
            for (int i = 0; i < that.m_150109_().m_6643_(); i++) m_150109_().setItem(i, that.m_150109_().m_8020_(i));
            m_150109_().selected = that.m_150109_().selected;
            setHealth(that.getHealth());
        }
        CompoundTag old = that.getPersistentData();
        if (old.m_128441_("PlayerPersisted")) getPersistentData().m_128365_("PlayerPersisted", old.m_128469_("PlayerPersisted"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }
}
