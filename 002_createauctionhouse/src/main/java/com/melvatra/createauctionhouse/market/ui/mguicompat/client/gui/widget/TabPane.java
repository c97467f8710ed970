/*
 * Lays out a row of equal-width tab buttons above a body pane that shows the content widget of the
 * selected tab. Every selection change, whether from a button click or the left and right arrow
 * keys, goes through select. select highlights the chosen button, swaps the body child, notifies
 * the callback and asks for a new layout. Layout, render, tick and hover all delegate to one VBox
 * that holds the header and the body.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.DelegatingLayoutPane;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.GapSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.HBox;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.InsetsSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutHCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.VBox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Tab selector row plus delegating content pane (single visible child at a time).
 */
public final class TabPane implements Widget {

	/**
	 * A tab's label, the widget shown while the tab is selected, and an optional icon; the
	 * two-argument form uses an empty stack.
	 */
	public record Tab(Component label, Widget content, ItemStack tabIcon) {
		public Tab(Component label, Widget content) {
			this(label, content, ItemStack.EMPTY);
		}
	}

	private final List<Tab> tabs;
	private final List<ModernButton> tabButtons = new ArrayList<>();
	private final DelegatingLayoutPane bodyPane;
	private final VBox root;

	/**
	 * Index of the selected tab, kept within 0..tabs.size()-1 when tabs exist and 0 otherwise.
	 */
	private int selected;
	private final IntConsumer onSelectedChange;
	private final Runnable requestLayout;

	private final GuiInteraction keyNavigation = new GuiInteraction() {

		@Override
		public boolean keyPressed(int key, int scanCode, int modifiers) {
			// With one tab or none, the arrow keys are left to other handlers; because select
			// clamps, the arrows stop at the ends instead of wrapping.
			if (tabs.size() <= 1) {
				return false;
			}
			if (key == GLFW.GLFW_KEY_LEFT) {
				select(selected - 1);
				return true;
			}
			if (key == GLFW.GLFW_KEY_RIGHT) {
				select(selected + 1);
				return true;
			}
			return false;
		}

		@Override
		public void blur() {}

		@Override
		public void onPeerClicked(GuiInteraction active) {}

		@Override
		public void onGlobalBlur() {}
	};

	public TabPane(
			InsetsSpec tabBarPadding,
			GapSpec tabBarGap,
			GapSpec verticalGap,
			List<Tab> tabs,
			int initialSelected,
			IntConsumer onSelectedChange,
			Runnable requestLayout) {
		this.tabs = List.copyOf(tabs);
		// Null callbacks become no-ops, so select can call them unconditionally.
		this.onSelectedChange = onSelectedChange == null ? i -> {} : onSelectedChange;
		this.requestLayout = requestLayout == null ? () -> {} : requestLayout;
		this.selected = tabs.isEmpty() ? 0 : Mth.clamp(initialSelected, 0, tabs.size() - 1);
		List<LayoutHCell> cells = new ArrayList<>();
		for (int i = 0; i < tabs.size(); i++) {
			final int idx = i;
			Tab t = tabs.get(i);
			ModernButton b = new ModernButton(t.label(), t.tabIcon(), () -> select(idx), idx == selected);
			tabButtons.add(b);
			// Every button gets flex weight 1, so the header splits its width equally among the
			// tabs.
			cells.add(LayoutHCell.flex(b, LayoutDim.spacing(SpacingToken.SM), 1));
		}
		HBox header = new HBox(tabBarPadding, tabBarGap, cells);
		// An empty tab list shows an EmptyWidget, so the body always has a child.
		bodyPane = new DelegatingLayoutPane(tabs.isEmpty() ? EmptyWidget.INSTANCE : tabs.get(selected).content());
		root = new VBox(
				InsetsSpec.uniform(LayoutDim.fixedPixels(0)),
				verticalGap,
				List.of(
						LayoutCell.of(header, LayoutDim.scaledDesign(28)),
						LayoutCell.flex(bodyPane, LayoutDim.spacing(SpacingToken.SM), 1)));
	}

	public int selectedIndex() {
		return selected;
	}

	public void select(int index) {
		if (tabs.isEmpty()) {
			return;
		}
		int next = Mth.clamp(index, 0, tabs.size() - 1);
		// Selecting the current tab again fires no callback and requests no layout.
		if (next == selected) {
			return;
		}
		selected = next;
		for (int i = 0; i < tabButtons.size(); i++) {
			tabButtons.get(i).setPrimary(i == selected);
		}
		bodyPane.setChild(tabs.get(selected).content());
		onSelectedChange.accept(selected);
		// Runs last, after the body holds the new child, so the next layout places that child.
		requestLayout.run();
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		root.layout(x, y, w, h, ctx);
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		root.render(graphics, ctx, mouseX, mouseY, partialTick);
	}

	@Override
	public void collectInteractions(List<GuiInteraction> out) {
		// Key navigation is added ahead of the interactions of the tree beneath it.
		out.add(keyNavigation);
		root.collectInteractions(out);
	}

	@Override
	public void tick(LayoutContext ctx) {
		root.tick(ctx);
	}

	@Override
	public void visitHover(LayoutContext ctx, HoverSink sink) {
		root.visitHover(ctx, sink);
	}
}
