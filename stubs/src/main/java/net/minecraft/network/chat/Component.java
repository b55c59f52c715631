// Stand-in for Minecraft's Component: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import com.mojang.brigadier.Message;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Declares no getStyle, unlike Minecraft's Component, so a style can't be read through this
 * interface; visit and getString walk contents and siblings with no style-aware visit.
 */
public interface Component extends Message, FormattedText {

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text: own contents then siblings, translations resolved through the current Language. */
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return literal(text);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new LiteralContents(text));
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return translatable(key);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return translatable(key, args);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(ComponentContents.EMPTY);
    }
}
