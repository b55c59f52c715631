// Stand-in for Forge's SimpleChannel over the integrated game's loopback connection: sending encodes the
// message with its registered encoder, decodes the bytes and runs the handler on the receiving side.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private record MessageType<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, MessageType<?>> types = new HashMap<>();
    private final List<Object> received = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        for (MessageType<?> t : types.values()) {
            if (t.index() == index) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        }
        // The networkDirection argument is dropped, so unlike Forge, a message is never refused
        // for travelling the wrong way.
        types.put(messageType, new MessageType<>(index, encoder, decoder, messageConsumer));
    }

    public <M> void sendTo(M message, Connection manager, NetworkDirection direction) {
        // The connection and direction are ignored, and the message is encoded, decoded and
        // handled at once in this process, where Forge's SimpleChannel sends it over the given
        // connection to the other side.
        deliver(message);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message) {
        MessageType<M> type = (MessageType<M>) types.get(message.getClass());
        if (type == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeInt(type.index());
        type.encoder().accept(message, buf);
        int index = buf.readInt();
        MessageType<M> readType = (MessageType<M>) types.values().stream()
                .filter(t -> t.index() == index).findFirst().orElseThrow();
        M decoded = readType.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context();
        readType.handler().accept(decoded, () -> context);
        received.add(decoded);
    }

    /** Host side: the messages delivered so far, as decoded on the receiving side. */
    public List<Object> received() {
        return Collections.unmodifiableList(received);
    }
}
