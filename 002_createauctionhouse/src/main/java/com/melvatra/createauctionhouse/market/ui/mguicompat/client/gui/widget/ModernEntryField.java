/*
 * A single-line text input that draws a muted plate and renders a borderless vanilla EditBox inset
 * within it, adding an inline hint, an optional red validation frame and a hover tooltip. The
 * setBounds override keeps the EditBox rectangle in step with the widget bounds, so layout must go
 * through it. Input reaches the EditBox through mouseClicked, which focuses it, and through
 * charTyped and keyPressed; blur drops the focus. editBox() exposes the inner box, which
 * ModernSearchField uses to attach a responder and to read focus.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Single-line text entry on a muted plate with padding, wrapping an unbordered {@link EditBox}. */
public final class ModernEntryField extends AbstractPlaceableWidget implements GuiInteraction {
    private static final int PAD_X = 5;
    private final Font font;
    private final EditBox editBox;
    private String hintText;
    private List<Component> hoverTooltip = List.of();
    /** 0–1; strength of the red validation frame. */
    private float validationOutlineStrength;

    public ModernEntryField(Font font, Component hint) {
        this.font = font;
        // The 120x18 rectangle at the origin is only a starting size; setBounds replaces it.
        this.editBox = new EditBox(font, 0, 0, 120, 18, hint);
        // The hint is kept as a plain string; a null hint becomes "".
        this.hintText = hint == null ? "" : hint.getString();
        editBox.setBordered(false);
        // The text length is capped at 8192 characters.
        editBox.setMaxLength(8192);
        editBox.setCanLoseFocus(true);
        editBox.setTextShadow(false);
    }

    public void setHint(Component hint) {
        this.hintText = hint == null ? "" : hint.getString();
    }

    /** Tooltip shown when the pointer is over the field. */
    public void setHoverTooltip(List<Component> lines) {
        this.hoverTooltip = lines == null || lines.isEmpty() ? List.of() : List.copyOf(lines);
    }

    /** Red outline strength, clamped to {@code [0,1]}. */
    public void setValidationOutlineStrength(float strength) {
        this.validationOutlineStrength = Mth.clamp(strength, 0f, 1f);
    }

    public EditBox editBox() {
        return editBox;
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // The inner box is inset 5 pixels on each side and vertically centred on the line height.
        // With w 100, h 20 and lineHeight 9, that gives innerW 90, innerH 18 and padY 5, and the
        // inner width and height never drop below 8.
        int innerW = Math.max(8, w - PAD_X * 2);
        int innerH = Math.max(8, h - 2);
        int padY = Math.max(1, (h - font.lineHeight) / 2);
        editBox.setRectangle(innerW, innerH, x + PAD_X, y + padY);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        Surfaces.mutedElevatedPlate(graphics, ctx.theme(), bx, by, bw, bh);
        // The text colour is reapplied from the theme on every frame, so a theme change takes
        // effect without rebuilding the field.
        editBox.setTextColor(ctx.theme().textPrimary());
        // Inline hint: shown while empty and not focused so the user sees the field's
        // purpose before typing.
        boolean showHint = editBox.getValue().isBlank() && !editBox.isFocused() && !hintText.isBlank();
        // The hint is drawn through the EditBox suggestion slot. It is cleared to "" when not
        // shown, so it disappears as soon as the field is focused or text is entered.
        editBox.setSuggestion(showHint ? hintText : "");
        editBox.render(graphics, mouseX, mouseY, partialTick);
        // The same frame as the button's: alpha is strength*255 with a floor of 10, and thickness
        // is bh/14 clamped to 1..3.
        if (validationOutlineStrength > 0.001f) {
            int a = Mth.clamp((int) (validationOutlineStrength * 255f), 10, 255);
            int argb = (a << 24) | 0xFF4444;
            int t = Math.max(1, Mth.clamp(bh / 14, 1, 3));
            graphics.fill(bx, by, bx + bw, by + t, argb);
            graphics.fill(bx, by + bh - t, bx + bw, by + bh, argb);
            graphics.fill(bx, by, bx + t, by + bh, argb);
            graphics.fill(bx + bw - t, by, bx + bw, by + bh, argb);
        }
        // The tooltip hit test is the same half-open rectangle used for clicks.
        if (!hoverTooltip.isEmpty()
                && mouseX >= bx && mouseY >= by && mouseX < bx + bw && mouseY < by + bh) {
            graphics.renderComponentTooltip(font, hoverTooltip, mouseX, mouseY);
        }
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        out.add(this);
    }

    @Override
    public void blur() {
        editBox.setFocused(false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any left click inside the bounds returns true, whatever the EditBox does with it; a
        // click outside does not unfocus here, since that happens through blur.
        if (button != 0) return false;
        if (mouseX >= bx && mouseY >= by && mouseX < bx + bw && mouseY < by + bh) {
            editBox.setFocused(true);
            editBox.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters and key presses go straight to the EditBox, and its result is returned.
        return editBox.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return editBox.keyPressed(key, scanCode, modifiers);
    }
}
