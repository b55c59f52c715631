// Stand-in for Minecraft's CommandSourceStack: only the members this mod calls; it keeps every
// success and failure line it is sent, in order, for the host (console, tests) to read.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String textName;
    private final Consumer<String> output;
    private final List<String> messages = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, int permissionLevel, String name) {
        this(server, permissionLevel, name, line -> { });
    }

    /** {@code output} also receives each line as it is sent (the console prints them). */
    public CommandSourceStack(MinecraftServer server, int permissionLevel, String name, Consumer<String> output) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.textName = name;
        this.output = output;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        String line = message.get().getString();
        messages.add(line);
        output.accept(line);
    }

    public void m_81352_(Component message) {
        String line = message.getString();
        messages.add(line);
        failures.add(line);
        output.accept(line);
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    /** Every line sent to this source (successes and failures), in order. */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** Only the failure lines. */
    public List<String> getFailures() {
        return Collections.unmodifiableList(failures);
    }
}
