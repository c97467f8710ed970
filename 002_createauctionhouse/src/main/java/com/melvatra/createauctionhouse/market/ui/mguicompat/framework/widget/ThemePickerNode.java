/*
 * Shows a gear button that, when activated, opens an option-list popover of the given themes and
 * applies the chosen one through the root host. Theme labels are turned into strings once, at
 * construction. The popoverOpen flag tracks whether this node's popover is showing: it is set
 * after opening and cleared by a second activation, by the option callback or by onPopoverClosed.
 * The inner ButtonNode's own action is empty, so it only draws the gear inside this node's bounds,
 * and clicks are handled by onMouseClicked and activate here.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Activatable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.PopoverOwner;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.OptionListPopover;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** Gear control that opens a popover for picking a framework theme. */
public final class ThemePickerNode extends GuiComponent implements PopoverOwner, Focusable, Activatable {
    private final RootGuiHost host;
    private final ThemeTokens[] themes;
    private final List<String> labels;
    private final ButtonNode button;
    private boolean popoverOpen;

    public ThemePickerNode(String id, RootGuiHost host) {
        this(id, host, ThemeRegistry.all(),
                t -> Component.literal(t.id()));
    }

    public ThemePickerNode(String id, RootGuiHost host, ThemeTokens[] themes, Function<ThemeTokens, Component> labelForTheme) {
        super(id);
        this.host = host;
        this.themes = themes;
        this.labels = new ArrayList<>(themes.length);
        for (var t : themes) {
            // Labels are resolved to plain strings here, and the label function is not called
            // again after construction.
            labels.add(labelForTheme.apply(t).getString());
        }
        this.button = new ButtonNode(id + "_gear", Component.literal("\u2699"), () -> {}, ActionDescriptor.ActionStyle.GHOST);
        this.button.setParent(this);
    }

    @Override
    public String popoverOwnerId() {
        return id();
    }

    @Override
    public Bounds popoverAnchorBounds() {
        return bounds();
    }

    @Override
    public boolean isPopoverOpen() {
        return popoverOpen;
    }

    @Override
    public void onPopoverClosed() {
        popoverOpen = false;
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(button);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int s = ctx.spacing(22);
        return Size.of(s, s);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // applyLayout must run first so that bounds() returns the new box, which is then handed to
        // the button.
        applyLayout(available);
        button.layout(ctx, bounds());
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Any mouse button pressed inside the bounds of an enabled picker activates it.
        if (isEnabled() && bounds().contains((int) mouseX, (int) mouseY)) {
            return activate(ctx);
        }
        return false;
    }

    @Override
    public boolean activate(GuiContext ctx) {
        InteractionHost interaction = ctx.interactionHost();
        // Without an interaction host no popover can be opened, so the activation is reported as
        // unhandled.
        if (interaction == null) {
            return false;
        }
        // Activating again while the popover is open closes it, which makes the gear a toggle.
        if (popoverOpen) {
            interaction.popovers().close(ctx);
            popoverOpen = false;
            return true;
        }
        // Finds the index of the active theme by id so the list opens with it selected; if no id
        // matches, index 0 is used.
        int current = 0;
        for (int i = 0; i < themes.length; i++) {
            if (themes[i].id().equals(host.theme().id())) {
                current = i;
                break;
            }
        }
        var body = OptionListPopover.labels(
                id() + "_options",
                labels,
                current,
                index -> {
                    // An out-of-range index leaves the theme unchanged but still clears the open
                    // flag.
                    if (index >= 0 && index < themes.length) {
                        host.setTheme(themes[index]);
                    }
                    popoverOpen = false;
                });
        // Passing this as the PopoverOwner gives the popover system the owner id, the anchor
        // bounds and the onPopoverClosed hook defined above; the list height is capped at
        // spacing(180).
        interaction.popovers().open(
                PopoverSpec.builder(
                        id(), popoverAnchorBounds()).maxHeight(ctx.spacing(180)).build(),
                body,
                this);
        popoverOpen = true;
        return true;
    }
}
