// Stand-in for ModernGUI's UiNode: one node of a screen's tree; it lays itself out in the
// rectangle it is given, paints, and answers input (nothing by default).
package com.melvatra.moderngui.core;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public interface UiNode {
	UiBounds bounds();

	List<UiNode> children();

	default void measure(UiContext ctx, int maxWidth, int maxHeight) {
	}

	void layout(UiContext ctx, int x, int y, int width, int height);

	void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

	default boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
		return false;
	}

	default boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
		return false;
	}

	default boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
		return false;
	}

	default boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
		return false;
	}

	default boolean onKeyPressed(UiContext ctx, int keyCode, int scanCode, int modifiers) {
		return false;
	}

	default boolean onCharTyped(UiContext ctx, char codePoint, int modifiers) {
		return false;
	}

	default void tick(UiContext ctx) {
	}

	default void onDataChanged(UiContext ctx) {
	}
}
