// Stand-in for Minecraft's TabNavigationBar: the row of tab buttons across the top of a tabbed
// screen, over a dark header with a light rule under it; a click on a tab selects it.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LinearLayout;

/**
 * This stub takes no keys. Minecraft's bar also switches tabs with Control+Tab and with Control
 * plus a number key.
 */
public class TabNavigationBar implements Renderable, GuiEventListener {
	private static final int TAB_WIDTH = 130;
	private static final int HEIGHT = 24;
	private final LinearLayout layout = LinearLayout.horizontal();
	private final TabManager tabManager;
	private final ImmutableList<Tab> tabs;
	private final ImmutableList<TabButton> tabButtons;
	private int width;
	private boolean focused;

	private TabNavigationBar(int width, TabManager tabManager, Iterable<Tab> tabs) {
		this.width = width;
		this.tabManager = tabManager;
		this.tabs = ImmutableList.copyOf(tabs);
		ImmutableList.Builder<TabButton> buttons = ImmutableList.builder();
		for (Tab tab : this.tabs) {
			buttons.add(layout.addChild(new TabButton(tabManager, tab, 0, HEIGHT)));
		}
		this.tabButtons = buttons.build();
	}

	public static Builder builder(TabManager tabManager, int width) {
		return new Builder(tabManager, width);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/** Tabs share the bar's width (at most 130 each) and sit centred in it. */
	public void arrangeElements() {
		int tabWidth = tabButtons.isEmpty() ? 0 : Math.min(TAB_WIDTH, width / tabButtons.size());
		for (TabButton button : tabButtons) {
			button.setWidth(tabWidth);
		}
		layout.setPosition((width - tabWidth * tabButtons.size()) / 2, 0);
		layout.arrangeElements();
	}

	public void selectTab(int index, boolean playClickSound) {
		tabManager.setCurrentTab(tabs.get(index), playClickSound);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, layout.getHeight(), 0xFF000000);
		graphics.fill(0, layout.getY() + layout.getHeight() - 1, width, layout.getY() + layout.getHeight(), 0xFFC0C0C0);
		for (TabButton button : tabButtons) {
			button.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		for (TabButton tabButton : tabButtons) {
			if (tabButton.mouseClicked(mouseX, mouseY, button)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return mouseY >= layout.getY() && mouseY < layout.getY() + layout.getHeight() && mouseX >= 0 && mouseX < width;
	}

	@Override
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	@Override
	public boolean isFocused() {
		return focused;
	}

	public static class Builder {
		private final TabManager tabManager;
		private final int width;
		private final List<Tab> tabs = new ArrayList<>();

		private Builder(TabManager tabManager, int width) {
			this.tabManager = tabManager;
			this.width = width;
		}

		public Builder addTabs(Tab... tabs) {
			this.tabs.addAll(List.of(tabs));
			return this;
		}

		public TabNavigationBar build() {
			return new TabNavigationBar(width, tabManager, tabs);
		}
	}
}
