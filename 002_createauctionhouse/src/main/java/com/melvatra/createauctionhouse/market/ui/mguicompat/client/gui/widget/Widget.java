/*
 * Sets out what every widget supplies: render is required, while layout, hover visits, interaction
 * collection and tick default to doing nothing, and preferred height defaults to giving no hint.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Builtin widget contract.
 */
public interface Widget {

	void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick);

	default void layout(int x, int y, int w, int h, LayoutContext ctx) {}

	default void visitHover(LayoutContext ctx, HoverSink sink) {}

	default void collectInteractions(List<GuiInteraction> out) {}

	default void tick(LayoutContext ctx) {}

	/** Optional intrinsic height hint (pixels); {@code -1} = no hint. */
	default int measurePrefHeight(LayoutContext ctx, int innerWidth) {
		return -1;
	}

	/** Layer for deferred hover enqueues (background vs foreground chrome). */
	enum HoverLayer {
		BACK,
		FORE
	}

	@FunctionalInterface
	interface HoverSink {
		/**
		 * Receives a rectangle, the hover layer it belongs to and an action to run for that
		 * rectangle.
		 */
		void accept(int x, int y, int w, int h, HoverLayer layer, Runnable action);
	}
}
