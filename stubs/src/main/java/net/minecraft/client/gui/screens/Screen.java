// Stand-in for Minecraft's Screen: a titled full-window view holding widgets, forwarding mouse
// and keys to them; Escape closes it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
	private static boolean shiftDown;
	private static boolean controlDown;
	private static boolean altDown;
	protected final Component title;
	protected final List<Renderable> renderables = new ArrayList<>();
	private final List<GuiEventListener> children = new ArrayList<>();
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private GuiEventListener focused;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	public Minecraft getMinecraft() {
		return minecraft;
	}

	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		clearWidgets();
		init();
	}

	protected void init() {
	}

	public void resize(Minecraft minecraft, int width, int height) {
		init(minecraft, width, height);
	}

	public void added() {
	}

	public void removed() {
	}

	public void tick() {
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderBackground(graphics, mouseX, mouseY, partialTick);
		for (Renderable renderable : new ArrayList<>(renderables)) {
			renderable.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	/**
	 * This stub paints a flat translucent fill. Minecraft draws the panorama or a blurred,
	 * darkened world behind the screen.
	 */
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xC0101010);
	}

	public boolean isPauseScreen() {
		return true;
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	public void onClose() {
		minecraft.setScreen(null);
	}

	protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	protected <T extends GuiEventListener> T addWidget(T listener) {
		children.add(listener);
		return listener;
	}

	protected void removeWidget(GuiEventListener listener) {
		children.remove(listener);
		if (listener instanceof Renderable renderable) {
			renderables.remove(renderable);
		}
	}

	protected void clearWidgets() {
		renderables.clear();
		children.clear();
		focused = null;
	}

	public List<? extends GuiEventListener> children() {
		return children;
	}

	public void setFocused(GuiEventListener listener) {
		if (focused != null && focused != listener) {
			focused.setFocused(false);
		}
		focused = listener;
		if (listener != null) {
			listener.setFocused(true);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		for (GuiEventListener child : new ArrayList<>(children)) {
			if (child.mouseClicked(mouseX, mouseY, button)) {
				setFocused(child);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		return focused != null && focused.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		for (GuiEventListener child : new ArrayList<>(children)) {
			if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only Escape is handled before the focused child. Minecraft's screen also moves focus between
	 * widgets with Tab and the arrow keys.
	 */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 256 && shouldCloseOnEsc()) {
			onClose();
			return true;
		}
		return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		return focused != null && focused.keyReleased(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		return focused != null && focused.charTyped(codePoint, modifiers);
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return true;
	}

	/** The stack's tooltip lines as the inventory shows them: name first, then the item's own lines. */
	public static List<Component> getTooltipFromItem(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
		return stack.getTooltipLines(net.minecraft.world.item.Item.TooltipContext.EMPTY, minecraft.player, net.minecraft.world.item.TooltipFlag.NORMAL);
	}

	/**
	 * Reports the state from the last setModifiers call, not the live keyboard that Minecraft
	 * polls.
	 */
	public static boolean hasShiftDown() {
		return shiftDown;
	}

	/** The modifier keys the host holds down (GLFW modifier bits: 1 shift, 2 control, 4 alt). */
	public static void setModifiers(int modifiers) {
		shiftDown = (modifiers & 1) != 0;
		controlDown = (modifiers & 2) != 0;
		altDown = (modifiers & 4) != 0;
	}
}
