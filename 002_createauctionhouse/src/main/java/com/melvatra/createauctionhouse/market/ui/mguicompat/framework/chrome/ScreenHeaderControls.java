/*
 * Turns a ScreenChromeOptions into a right-aligned row of header buttons and dropdowns bound to a
 * RootGuiHost. Each dropdown reads its starting value from the host when the row is built, and
 * every selection calls the host setter right away. The theme and size dropdowns use the same
 * index mapping as the settings popup, while the density dropdown here offers only the two Density
 * values rather than the popup's numeric levels.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemePresets;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SpacerNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Screen header controls: the theme selector, density selector, size
 * selector, settings button and close button.
 * <p>
 * Each control reads its current value from the {@link RootGuiHost} and
 * applies changes through the host's mutator.
 */
public final class ScreenHeaderControls {
    private ScreenHeaderControls() {}

    /**
     * Builds a horizontal strip of header controls for a full-screen
     * surface. Returns {@code null} when no controls are enabled.
     */
    public static GuiComponent build(RootGuiHost host, ScreenChromeOptions options) {
        // A null options object falls back to the defaults, which still show the settings button,
        // so the row is built and null is not returned.
        if (options == null) {
            options = ScreenChromeOptions.defaults();
        }
        if (!options.showThemeSelector()
                && !options.showSizeSelector()
            && !options.showSettingsButton()
                && !options.showDensitySelector()
                && !options.showClose()) {
            // Callers must handle null and add no header row in that case.
            return null;
        }
        // Controls go into the list in a fixed order: settings, theme, density, size, then close,
        // whatever order the options were set in.
        List<GuiComponent> right = new ArrayList<>();
        if (options.showSettingsButton()) {
            right.add(settingsButton(host));
        }
        if (options.showThemeSelector()) {
            right.add(themeDropdown(host));
        }
        if (options.showDensitySelector()) {
            right.add(densityDropdown(host));
        }
        if (options.showSizeSelector()) {
            right.add(sizeDropdown(host));
        }
        if (options.showClose()) {
            // With no callback supplied, Close clears the current screen through the client
            // instance.
            Runnable close = options.onClose() != null
                    ? options.onClose()
                    : () -> Minecraft.getInstance().setScreen(null);
            right.add(new ButtonNode("chrome_close", Component.literal("Close"), close,
                    ActionDescriptor.ActionStyle.SECONDARY)
                    .withConstraints(LayoutConstraints.builder().prefSize(72, 22).shrinkAllowed(false).build()));
        }
        // A gap of 4 separates the controls; the outer row uses 0 because only the growing spacer
        // sits before them.
        GuiComponent controls = new RowLayout("chrome_controls", 4, right);
        // Push controls to the trailing edge of the header row.
        return new RowLayout("chrome_header_row", 0, List.of(
                new SpacerNode("chrome_spacer").withConstraints(LayoutConstraints.builder().grow(1.0f).build()),
                controls));
    }

    private static GuiComponent settingsButton(RootGuiHost host) {
        // The button runs the host's openGuiSettings; the label text is "GUI" and its minimum
        // width is 52.
        return new ButtonNode("chrome_settings", Component.literal("GUI"), host::openGuiSettings,
            ActionDescriptor.ActionStyle.SECONDARY)
            .withConstraints(LayoutConstraints.builder().prefSize(56, 22).minSize(52, 22).shrinkAllowed(false).build());
    }

    private static GuiComponent themeDropdown(RootGuiHost host) {
        String[] labels = ThemePresets.labels();
        int current = ThemePresets.indexOf(host.theme().id());
        // The picked index is looked up in ids(), so labels() and ids() must list the presets in
        // the same order.
        return new SelectDropdownNode("chrome_theme", labels, current, index -> {
            String id = ThemePresets.ids()[index];
            host.setTheme(ThemeRegistry.byId(id));
        });
    }

    private static GuiComponent densityDropdown(RootGuiHost host) {
        String[] labels = { "Comfortable", "Compact" };
        // Any density other than COMPACT shows as index 0, "Comfortable"; picking index 0 sets
        // COMFORTABLE and index 1 sets COMPACT.
        int current = host.density() == Density.COMPACT ? 1 : 0;
        return new SelectDropdownNode("chrome_density", labels, current, index ->
                host.setDensity(index == 1 ? Density.COMPACT : Density.COMFORTABLE));
    }

    private static GuiComponent sizeDropdown(RootGuiHost host) {
        String[] labels = UiScalePreset.labels();
        // The ordinal is the dropdown index both ways, so labels() must follow the order of
        // values().
        int current = host.uiScalePreset().ordinal();
        return new SelectDropdownNode("chrome_size", labels, current, index ->
                host.setUiScalePreset(UiScalePreset.values()[index]));
    }
}
