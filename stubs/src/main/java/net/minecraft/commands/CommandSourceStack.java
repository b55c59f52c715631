// Stand-in for Minecraft's CommandSourceStack: only the members this mod calls; it keeps every
// success and failure line it is sent, in order, for the host (console, tests) to read.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<String> messages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        messages.add(message.get().getString());
    }

    public void m_81352_(Component message) {
        messages.add(message.getString());
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /** Every line sent to this source (successes and failures), in order. */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }
}
