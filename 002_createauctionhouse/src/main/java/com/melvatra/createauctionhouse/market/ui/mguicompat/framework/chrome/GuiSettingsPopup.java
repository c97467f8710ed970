/*
 * Builds a settings popup whose panel stacks a title, a subtitle, a scrolling column of labelled
 * dropdowns and a footer with a close button, all created once in the constructor. Each dropdown
 * starts at the value read from the RootGuiHost when the popup is made. On selection it writes the
 * choice straight back through the matching host setter, so changes take effect at once and are
 * not held until close. The popup sizes itself to about half the viewport within fixed limits and
 * gives its whole layout area to its single panel child.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemePresets;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SpacerNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuiSettingsPopup extends GuiComponent {

	/**
	 * Each density array has five entries, and position i stands for host level i + 1.
	 */
	private static final String[] OVERALL_DENSITY_LABELS = { "Spacious", "Comfortable", "Balanced", "Compact", "Dense" };
	private static final String[] HORIZONTAL_DENSITY_LABELS = { "Wide", "Relaxed", "Balanced", "Tight", "Packed" };
	private static final String[] VERTICAL_DENSITY_LABELS = { "Tall", "Relaxed", "Balanced", "Compact", "Dense" };

	/**
	 * The only child; every measure, layout and child query goes through it.
	 */
	private final GuiComponent panel;

	private GuiSettingsPopup(RootGuiHost host, Runnable onClose) {
		super("gui_settings_popup");

		// The scroll area gets grow 1, so it takes the height left between the labels and the
		// footer and holds all six setting rows when they do not fit.
		GuiComponent body = new ScrollLayout("gui_settings_scroll", new ColumnLayout("gui_settings_fields", 6, buildFields(host)))
				.withConstraints(LayoutConstraints.builder().grow(1.0f).build());

		GuiComponent footer = new RowLayout("gui_settings_footer", 6, List.of(
				new LabelNode("gui_settings_saved", Component.literal("Saved instantly"), true, false),
				new SpacerNode("gui_settings_footer_spacer"),
				new ButtonNode("gui_settings_close", Component.literal("Close"), onClose,
						ActionDescriptor.ActionStyle.SECONDARY)));

		GuiComponent content = new ColumnLayout("gui_settings_content", 8, List.of(
				new LabelNode("gui_settings_title", Component.literal("GUI Settings"), false, false),
				new LabelNode("gui_settings_subtitle", Component.literal("Applies to all Modern GUI screens."), true, false),
				body,
				footer));

		panel = new PanelNode("gui_settings_panel", content, true);
		// Links the panel back to this popup, since the panel is held here rather than added
		// through a container.
		panel.setParent(this);
	}

	public static GuiComponent create(RootGuiHost host, Runnable onClose) {
		// A null callback becomes a no-op, so the Close button always has something to run.
		return new GuiSettingsPopup(host, onClose == null ? () -> {
		} : onClose);
	}

	@Override
	protected List<GuiComponent> children() {
		return List.of(panel);
	}

	@Override
	protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
		// Both caps keep a margin on each side and never drop below 1, even in a viewport smaller
		// than twice the margin.
		int margin = ctx.padding(16);
		int widthCap = Math.max(1, ctx.viewportWidth() - (margin * 2));
		int heightCap = Math.max(1, ctx.viewportHeight() - (margin * 2));

		// For example, with a 1000-wide viewport and px and padding leaving values unscaled,
		// margin is 16, cap is 968, and half-width 500 lies within 280..620, so the width is 500.
		int targetW = clampSize((int) (ctx.viewportWidth() * 0.5f), ctx.px(280), Math.min(ctx.px(620), widthCap));
		int targetH = clampSize((int) (ctx.viewportHeight() * 0.5f), ctx.px(220), Math.min(ctx.px(460), heightCap));
		return Size.of(targetW, targetH);
	}

	@Override
	public void layout(GuiContext ctx, Bounds available) {
		// The panel receives the available bounds unchanged; no centering or margin is applied
		// here.
		panel.layout(ctx, available);
		applyLayout(available);
	}

	private static List<GuiComponent> buildFields(RootGuiHost host) {
		List<GuiComponent> fields = new ArrayList<>();
		fields.add(settingRow("Theme", themeDropdown(host)));
		fields.add(settingRow("UI Scale", scaleDropdown(host)));
		fields.add(settingRow("Density", densityDropdown(host)));
		fields.add(settingRow("Horizontal", horizontalDensityDropdown(host)));
		fields.add(settingRow("Vertical", verticalDensityDropdown(host)));
		fields.add(settingRow("Chart Type", chartPreferenceDropdown(host)));
		return fields;
	}

	private static GuiComponent settingRow(String label, GuiComponent control) {
		// Derives the row's id suffix from its label, for example "UI Scale" becomes "ui_scale"
		// and "Chart Type" becomes "chart_type".
		String key = label.toLowerCase().replace(' ', '_');
		return new RowLayout("gui_settings_row_" + key, 6, List.of(
				new LabelNode("gui_settings_label_" + key, Component.literal(label), true, false)
						.withConstraints(LayoutConstraints.builder().prefSize(112, -1).minSize(96, -1).shrinkAllowed(false).build()),
				control.withConstraints(LayoutConstraints.builder().grow(1.0f).minSize(136, -1).build())));
	}

	private static GuiComponent themeDropdown(RootGuiHost host) {
		String[] labels = ThemePresets.labels();
		// The selection maps an index back through ids(), so labels() and ids() must list the
		// presets in the same order.
		int current = ThemePresets.indexOf(host.theme().id());
		return new SelectDropdownNode("gui_settings_theme", labels, current, index -> {
			host.setTheme(ThemeRegistry.byId(ThemePresets.ids()[index]));
		});
	}

	private static GuiComponent scaleDropdown(RootGuiHost host) {
		String[] labels = UiScalePreset.labels();
		// The enum ordinal is the dropdown index both ways, so labels() must follow the order of
		// values().
		int current = host.uiScalePreset().ordinal();
		return new SelectDropdownNode("gui_settings_scale", labels, current, index -> {
			host.setUiScalePreset(UiScalePreset.values()[index]);
		});
	}

	private static GuiComponent densityDropdown(RootGuiHost host) {
		// Host levels are 1-based and indices 0-based, so level 3 shows "Balanced" at index 2, and
		// picking index 4 ("Dense") sets level 5.
		return new SelectDropdownNode("gui_settings_density", OVERALL_DENSITY_LABELS, host.densityLevel() - 1, index -> {
			host.setDensityLevel(index + 1);
		});
	}

	private static GuiComponent horizontalDensityDropdown(RootGuiHost host) {
		return new SelectDropdownNode("gui_settings_density_horizontal", HORIZONTAL_DENSITY_LABELS, host.horizontalDensityLevel() - 1, index -> {
			host.setHorizontalDensityLevel(index + 1);
		});
	}

	private static GuiComponent verticalDensityDropdown(RootGuiHost host) {
		return new SelectDropdownNode("gui_settings_density_vertical", VERTICAL_DENSITY_LABELS, host.verticalDensityLevel() - 1, index -> {
			host.setVerticalDensityLevel(index + 1);
		});
	}

	private static GuiComponent chartPreferenceDropdown(RootGuiHost host) {
		// The current entry comes from indexOf and a pick maps back through values()[index], so
		// labels() must follow the order of values().
		return new SelectDropdownNode("gui_settings_chart_preference", ChartPreferenceKind.labels(), ChartPreferenceKind.indexOf(host.chartPreferenceKind()), index -> {
			host.setChartPreferenceKind(ChartPreferenceKind.values()[index]);
		});
	}

	private static int clampSize(int value, int min, int max) {
		// If min exceeds max, min wins: a height cap of 150 against a floor of px(220) yields
		// px(220), larger than the cap.
		return Math.max(min, Math.min(max, value));
	}
}
