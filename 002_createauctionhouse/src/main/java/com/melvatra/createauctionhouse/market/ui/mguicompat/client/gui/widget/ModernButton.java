/*
 * A clickable button that draws a themed plate with a centred row made of an optional leading item
 * icon, the label and an optional trailing item icon, then an optional red validation frame and a
 * hover tooltip. Every constructor funnels into the nine-argument one, which sets the bounds and
 * stores the icons. Input arrives through mouseClicked, which accepts only the left button and
 * delegates to click; click runs onPress only when the button is enabled and the point is inside
 * the bounds. render reads the label, hierarchy, enabled flag, tooltip and outline strength on
 * every frame, so changes made through the setters show on the next draw.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Minecraft-like button with hierarchy (primary/secondary) and optional leading and trailing item icons. */
public final class ModernButton extends AbstractPlaceableWidget implements GuiInteraction {
    private Component label;
    private final ItemStack icon;
    private final ItemStack trailingIcon;
    private final Runnable onPress;
    private boolean primary;
    private boolean enabled = true;
    private List<Component> hoverTooltip = List.of();
    private float validationOutlineStrength;

    public ModernButton(int x, int y, int width, int height, Component label, Runnable onPress, boolean primary) {
        this(x, y, width, height, label, ItemStack.EMPTY, onPress, primary);
    }

    public ModernButton(int x, int y, int width, int height, Component label, ItemStack icon, Runnable onPress, boolean primary) {
        this(x, y, width, height, label, icon, ItemStack.EMPTY, onPress, primary);
    }

    /**
     * Every other constructor ends here, so the null-icon handling below covers all of them.
     */
    public ModernButton(int x, int y, int width, int height, Component label, ItemStack leadingIcon, ItemStack trailingIcon, Runnable onPress, boolean primary) {
        setBounds(x, y, width, height);
        this.label = label;
        // A null icon becomes ItemStack.EMPTY, so render can test isEmpty() without checking for
        // null.
        this.icon = leadingIcon == null ? ItemStack.EMPTY : leadingIcon;
        this.trailingIcon = trailingIcon == null ? ItemStack.EMPTY : trailingIcon;
        this.onPress = onPress;
        this.primary = primary;
    }

    /**
     * The bounds stay 0,0,0,0 until setBounds is called again, for example by a layout pass.
     */
    public ModernButton(Component label, Runnable onPress, boolean primary) {
        this(0, 0, 0, 0, label, onPress, primary);
    }

    public ModernButton(Component label, ItemStack icon, Runnable onPress, boolean primary) {
        this(0, 0, 0, 0, label, icon, onPress, primary);
    }

    public ModernButton(Component label, ItemStack leadingIcon, ItemStack trailingIcon, Runnable onPress, boolean primary) {
        this(0, 0, 0, 0, label, leadingIcon, trailingIcon, onPress, primary);
    }

    public void setLabel(Component label) {
        this.label = label;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean primary() {
        return primary;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Tooltip drawn while the pointer hovers the button. */
    public void setHoverTooltip(List<Component> lines) {
        // Null or empty input becomes the shared empty list; otherwise List.copyOf takes an
        // unmodifiable snapshot, so later edits to the caller's list have no effect, and a null
        // element makes it throw.
        this.hoverTooltip = lines == null || lines.isEmpty() ? List.of() : List.copyOf(lines);
    }

    public void setValidationOutlineStrength(float strength) {
        // Clamping to [0,1] keeps the alpha computed in render within 0..255.
        this.validationOutlineStrength = Mth.clamp(strength, 0.0f, 1.0f);
    }

    public boolean isMouseOver(LayoutContext ctx) {
        return contains(ctx);
    }

    public boolean click(int mouseX, int mouseY) {
        if (!enabled) return false;
        // The test is half-open: with bx=10 and bw=20, x values 10 through 29 hit and 30 misses.
        if (mouseX >= bx && mouseY >= by && mouseX < bx + bw && mouseY < by + bh) {
            onPress.run();
            return true;
        }
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        Theme theme = ctx.theme();
        // mouseOver alone gates the tooltip further down, so a disabled button still shows its
        // tooltip even though it gets no hover fill.
        boolean mouseOver = contains(ctx);
        boolean hovered = enabled && mouseOver;
        int fill;
        if (primary) {
            fill = hovered ? theme.accentHover() : theme.accent();
        } else {
            fill = hovered ? theme.panelElevated() : theme.panel();
        }
        Surfaces.plate(graphics, theme, bx, by, bw, bh, fill, theme.outline());
        Font font = ctx.font();
        int textColor = enabled ? theme.textPrimary() : theme.textDisabled();
        // The icon side is the scaled 16 clamped to 12..18.
        int iconSize = Mth.clamp(ctx.scaled(16), 12, 18);
        int gap = ctx.spacing(SpacingToken.XS);
        int textW = font.width(label);
        boolean hasLead = !icon.isEmpty();
        boolean hasTrail = !trailingIcon.isEmpty();
        // Width of the whole icon-gap-text-gap-icon row, used to centre it. With iconSize 16, gap
        // 2, text 40 and both icons, it is 76, and in a 100-wide button startX = bx + 12; content
        // wider than the button starts left of bx.
        int contentW = (hasLead ? iconSize + gap : 0) + textW + (hasTrail ? gap + iconSize : 0);
        int startX = bx + (bw - contentW) / 2;
        // Vertical text centring. With bh 20 and lineHeight 9, the text sits at by + 6.
        int cy = by + (bh - font.lineHeight + 1) / 2;
        if (hasLead) {
            int iy = by + (bh - iconSize) / 2;
            graphics.renderItem(icon, startX, iy);
            startX += iconSize + gap;
        }
        graphics.drawString(font, label, startX, cy, textColor, false);
        startX += textW;
        if (hasTrail) {
            startX += gap;
            int iy = by + (bh - iconSize) / 2;
            graphics.renderItem(trailingIcon, startX, iy);
        }
        if (validationOutlineStrength > 0.001f) {
            // Alpha has a floor of 10, so any strength above 0.001 stays visible; strength 0.5
            // gives alpha 127.
            int a = Mth.clamp((int) (validationOutlineStrength * 255f), 10, 255);
            int argb = (a << 24) | 0xFF4444;
            // Frame thickness is bh/14 clamped to 1..3: a 22-high button gets 1 pixel and a
            // 42-high one gets 3.
            int t = Math.max(1, Mth.clamp(bh / 14, 1, 3));
            // The top, bottom, left and right strips are drawn after the plate and content, so the
            // frame sits on top of them.
            graphics.fill(bx, by, bx + bw, by + t, argb);
            graphics.fill(bx, by + bh - t, bx + bw, by + bh, argb);
            graphics.fill(bx, by, bx + t, by + bh, argb);
            graphics.fill(bx + bw - t, by, bx + bw, by + bh, argb);
        }
        if (!hoverTooltip.isEmpty() && mouseOver) {
            graphics.renderComponentTooltip(ctx.font(), hoverTooltip, mouseX, mouseY);
        }
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        if (!enabled || !contains(ctx)) return;
        // The widget registers a hover region on the FORE layer with a no-op action, and only
        // while it is enabled and under the pointer.
        sink.accept(bx, by, bw, bh, HoverLayer.FORE, () -> {});
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        out.add(this);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) presses; the coordinates are truncated to int before the bounds
        // test.
        return button == 0 && click((int) mouseX, (int) mouseY);
    }

    @Override
    public void blur() {
        // No focus state.
    }

    @Override
    public void onPeerClicked(GuiInteraction active) {
        // No collapse behavior.
    }

    @Override
    public void onGlobalBlur() {
        // No external focus cleanup required.
    }

    /**
     * The suggested button height is the scaled 22 clamped to 14..24.
     */
    public static int defaultHeight(LayoutContext ctx) {
        return Mth.clamp(ctx.scaled(22), 14, 24);
    }
}
