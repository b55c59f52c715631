/*
 * Draws a centred panel listing the client's copy of the internal attributes, each with its level,
 * the amount above its base level and a progress bar toward the next level. Every value is pulled
 * from InternalAttributesClient on each render call, so the screen keeps no state of its own
 * beyond the panel origin. When the client state is sleeping or disabled, the panel shows a
 * two-line message instead of the rows.
 */
package com.yourname.damageoverhaul.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AttributesScreen extends Screen {

    // ===== 布局常量 =====
    private static final int PANEL_W = 240;
    /**
     * Header plus a full row block fits inside the panel: 38 + 9 * 22 = 236, leaving 12 pixels
     * below the last row of a 248-pixel panel.
     */
    private static final int PANEL_H = 248;
    private static final int HEADER_H = 38;
    private static final int ROW_H = 22;
    // 最多显示的属性行数
    private static final int ROWS = 9;

    // ===== 颜色 =====
    private static final int COLOR_PANEL_BG        = 0xF0101014; // 半透明近黑
    private static final int COLOR_PANEL_BORDER    = 0xFF4A4A55; // 描边
    private static final int COLOR_TITLE           = 0xFFFFFFFF;
    private static final int COLOR_SUBTITLE        = 0xFFB0B0C0;
    private static final int COLOR_NAME            = 0xFFE8E8F0;
    private static final int COLOR_POINTS          = 0xFF9AA0FF; // 浅蓝小字
    private static final int COLOR_BAR_BG          = 0xFF22222A;
    private static final int COLOR_BAR_FILL        = 0xFF80FF20; // 亮绿
    private static final int COLOR_BAR_TEXT        = 0xFF101010;
    private static final int COLOR_MAX             = 0xFFFFD54A;

    private int left;
    private int top;

    public AttributesScreen() {
        super(Component.m_237115_("screen.damageoverhaul.attributes_title"));
    }

    @Override
    protected void m_7856_() {
        // Only place left and top are assigned; halving the space left after subtracting the panel
        // size centres the panel, and every draw call below offsets from these two values.
        left = (this.f_96543_ - PANEL_W) / 2;
        top = (this.f_96544_ - PANEL_H) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 默认半透明背景
        this.m_280273_(g);

        // 面板底板 + 描边
        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, COLOR_PANEL_BG);
        // Four one-pixel strips along the top, bottom, left and right edges form the border over
        // the fill.
        g.m_280509_(left, top, left + PANEL_W, top + 1, COLOR_PANEL_BORDER);
        g.m_280509_(left, top + PANEL_H - 1, left + PANEL_W, top + PANEL_H, COLOR_PANEL_BORDER);
        g.m_280509_(left, top, left + 1, top + PANEL_H, COLOR_PANEL_BORDER);
        g.m_280509_(left + PANEL_W - 1, top, left + PANEL_W, top + PANEL_H, COLOR_PANEL_BORDER);

        // 标题
        g.m_280653_(this.f_96547_, this.f_96539_, left + PANEL_W / 2, top + 12, COLOR_TITLE);

        // 按状态切换
        int state = InternalAttributesClient.getState();
        // Both special states return early, so neither the subtitle nor any attribute row is
        // drawn.
        if (state == InternalAttributesClient.STATE_SLEEPING) {
            drawStateMessage(g,
                    Component.m_237115_("screen.damageoverhaul.sleeping_1"),
                    Component.m_237115_("screen.damageoverhaul.sleeping_2"));
            return;
        } else if (state == InternalAttributesClient.STATE_DISABLED) {
            drawStateMessage(g,
                    Component.m_237115_("screen.damageoverhaul.disabled_1"),
                    Component.m_237115_("screen.damageoverhaul.disabled_2"));
            return;
        }

        // 副标题
        g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.damageoverhaul.attributes_subtitle"),
                left + PANEL_W / 2, top + 26, COLOR_SUBTITLE);

        // 属性行：名单来自 InternalAttributesClient
        List<String> names = InternalAttributesClient.getNames();
        int rowsTop = top + HEADER_H;
        // Names beyond the ninth are not shown; the list order from InternalAttributesClient
        // decides which nine appear.
        for (int i = 0; i < names.size() && i < ROWS; i++) {
            renderRow(g, names.get(i), rowsTop + i * ROW_H);
        }
    }

    private void renderRow(GuiGraphics g, String name, int rowTop) {
        int contentLeft = left + 12;
        int contentRight = left + PANEL_W - 12;
        int level = InternalAttributesClient.getLevel(name);
        int base  = InternalAttributesClient.getBaseLevel(name);
        // Clamped at zero: level 5 with base 3 shows (+2), while level 2 with base 3 shows (+0)
        // rather than a negative number.
        int effective = Math.max(0, level - base);

        // 属性名（左上角，左对齐）
        g.m_280614_(this.f_96547_,
                Component.m_237115_("attribute.damageoverhaul." + name),
                contentLeft, rowTop + 2, COLOR_NAME, false);

        // 右上角：等级 + "(+N)" 后缀
        //   - 等级用 COLOR_NAME（常规字色）
        //   - "(+N)" 用 COLOR_POINTS，显示高出基础等级的部分
        Component lvComp = Component.m_237110_("screen.damageoverhaul.attributes_level", level);
        int lvW = this.f_96547_.m_92852_(lvComp);
        // The suffix is measured first and drawn flush with contentRight, and the level text is
        // then placed immediately to its left, so both right-align as a unit whatever the digit
        // count.
        String suffix = " (+" + effective + ")";
        int sufW = this.f_96547_.m_92895_(suffix);
        g.m_280056_(this.f_96547_, suffix,
                contentRight - sufW, rowTop + 2, COLOR_POINTS, false);
        g.m_280614_(this.f_96547_, lvComp,
                contentRight - sufW - lvW, rowTop + 2, COLOR_NAME, false);

        // 进度条
        int barTop = rowTop + 12;
        int barH = 9;
        g.m_280509_(contentLeft, barTop, contentRight, barTop + barH, COLOR_BAR_BG);
        int max = InternalAttributesClient.getMaxLevel(name);
        // At or above the maximum the gold fill covers the whole bar and the max label replaces
        // the progress text, so xpRequired is not consulted.
        if (level >= max) {
            g.m_280509_(contentLeft, barTop, contentRight, barTop + barH, COLOR_MAX);
            g.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.damageoverhaul.attributes_max"),
                    (contentLeft + contentRight) / 2, barTop + 1, COLOR_BAR_TEXT);
        } else {
            double cur = InternalAttributesClient.getXp(name);
            double required = InternalAttributesClient.xpRequired(name, level);
            // A non-positive requirement yields an empty bar instead of dividing by zero;
            // otherwise the ratio is clamped to 0..1, so surplus progress never draws past the
            // bar.
            float ratio = required > 0 ? (float) Math.max(0.0, Math.min(1.0, cur / required)) : 0f;
            // The bar is 240 - 2 * 12 = 216 pixels wide, so 30 of 120 progress gives ratio 0.25
            // and round(54.0) = 54 filled pixels.
            int fillW = Math.round((contentRight - contentLeft) * ratio);
            if (fillW > 0) {
                g.m_280509_(contentLeft, barTop, contentLeft + fillW, barTop + barH, COLOR_BAR_FILL);
            }
            // 进度文字：当前/下级所需（整数形式显示）
            Component progress = Component.m_237110_("screen.damageoverhaul.attributes_xp",
                    (long) Math.floor(cur), (long) Math.ceil(required));
            // Progress is rounded down and the requirement up, so 119.6 of 120.0 reads 119/120
            // rather than 120/120.
            g.m_280653_(this.f_96547_, progress,
                    (contentLeft + contentRight) / 2, barTop + 1, COLOR_TITLE);
        }
    }

    private void drawStateMessage(GuiGraphics g, Component line1, Component line2) {
        int cx = left + PANEL_W / 2;
        int cy = top + PANEL_H / 2;
        // Line one sits 14 pixels above the panel's vertical centre and line two 6 below it, a
        // 20-pixel gap between the two text tops.
        g.m_280653_(this.f_96547_, line1, cx, cy - 14, COLOR_SUBTITLE);
        g.m_280653_(this.f_96547_, line2, cx, cy + 6, COLOR_SUBTITLE);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
