// Stand-in for Minecraft's TranslatableContents: a language key and its arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** The pieces of the current translation: literal text and the arguments in their places. */
    private List<FormattedText> decompose() {
        String format = fallback != null ? Language.getInstance().getOrDefault(key, fallback)
                : Language.getInstance().getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher m = FORMAT_PATTERN.matcher(format);
            int next = 0;
            int pos = 0;
            while (m.find(pos)) {
                // A lone percent sign in literal text is kept here. The game rejects such a piece
                // and shows the whole template unfilled, so "%s at 50% off" with "Sword" gives
                // "Sword at 50% off" here but "%s at 50% off" in the game.
                if (m.start() > pos) parts.add(FormattedText.of(format.substring(pos, m.start())));
                String type = m.group(2);
                String whole = format.substring(m.start(), m.end());
                if ("%".equals(type) && "%%".equals(whole)) {
                    parts.add(FormattedText.of("%"));
                } else if ("s".equals(type)) {
                    String index = m.group(1);
                    int i = index != null ? Integer.parseInt(index) - 1 : next++;
                    parts.add(argument(i));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
                }
                pos = m.end();
            }
            if (pos < format.length()) parts.add(FormattedText.of(format.substring(pos)));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            parts.clear();
            parts.add(FormattedText.of(format));
        }
        return parts;
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IndexOutOfBoundsException("Invalid index " + index + " for '" + key + "'");
        Object arg = args[index];
        return arg instanceof Component c ? c : FormattedText.of(arg == null ? "null" : arg.toString());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
