// Stand-in for Forge's NetworkEvent: only its Context, which a message handler receives.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

public class NetworkEvent {
    public static class Context {
        /** Nothing here reads whether a packet was handled. */
        public void setPacketHandled(boolean packetHandled) {
        }

        /** The stand-in game's client and server share one thread: the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
