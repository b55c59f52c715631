// Stand-in for Brigadier's CommandDispatcher: literal-only command tree, parsed word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree one space-separated word at a time; a node the source may not use counts as
     * missing. Throws "Unknown or incomplete command" (as Minecraft words it) when nothing matched at the root or the matched node has no
     * command, "Incorrect argument for command" when a later word does not match.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            int end = input.indexOf(ARGUMENT_SEPARATOR_CHAR, cursor);
            if (end < 0) end = input.length();
            CommandNode<S> child = node.getChild(input.substring(cursor, end));
            if (child == null || !child.canUse(source)) {
                throw error(node == root ? UNKNOWN_COMMAND : "Incorrect argument for command", input, cursor);
            }
            node = child;
            if (end < input.length() && end + 1 >= input.length()) {
                throw error("Incorrect argument for command", input, end);
            }
            cursor = end == input.length() ? end : end + 1;
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw error(UNKNOWN_COMMAND, input, input.length());
        }
        return command.run(new CommandContext<>(source));
    }

    private static CommandSyntaxException error(String message, String input, int cursor) {
        return new CommandSyntaxException(new LiteralMessage(message), input, cursor);
    }
}
