// Stand-in for Minecraft's Commands: only the members this mod calls, plus the dispatcher the server runs.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs one command line as the server does: a leading '/' is dropped, a syntax error is
     * reported to the source as a failure (message, then the input up to the error), and any
     * other exception as "command failed". Returns the command's result, 0 on failure.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.literal(e.getRawMessage().getString()));
            source.m_81352_(Component.literal(e.getContext()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
