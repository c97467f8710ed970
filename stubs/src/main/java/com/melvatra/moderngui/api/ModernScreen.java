// Stand-in for ModernGUI's ModernScreen: a Screen whose content is a UiNode tree. It composes the
// tree through compose(UiContext), lays it out in logical units (gui units times the logical
// scale) over the full screen or a centred panel, paints it, and forwards mouse, wheel, key and
// typed input to it (an open modal first). markDirty(...) recomposes or relays it before the next
// frame or input.
package com.melvatra.moderngui.api;

import java.util.EnumSet;

import com.melvatra.moderngui.core.DirtyMask;
import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.overlay.OverlayHost;
import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.melvatra.moderngui.theme.DensityLevel;
import com.melvatra.moderngui.theme.DensityProfile;
import com.melvatra.moderngui.theme.ThemeTokens;
import com.melvatra.moderngui.theme.UiTypography;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class ModernScreen extends net.minecraft.client.gui.screens.Screen {
	private final OverlayHost overlay = new OverlayHost();
	private final EnumSet<DirtyMask> dirty = EnumSet.of(DirtyMask.STRUCTURE);
	private ThemeTokens theme;
	private DensityProfile density = DensityProfile.forLevel(DensityLevel.COMFORTABLE);
	private UiTypography typography = UiTypography.DEFAULT;
	private UiNode root;
	private UiBounds panel = UiBounds.EMPTY;
	private int mouseX = Integer.MIN_VALUE;
	private int mouseY = Integer.MIN_VALUE;
	private float partialTick;

	protected ModernScreen(Component title) {
		super(title);
	}

	protected abstract UiNode compose(UiContext ctx);

	/** Whether the tree works in logical units (true) or in the screen's gui units. */
	protected boolean useLogicalGuiScale() {
		return true;
	}

	/** Logical units per gui unit to use instead of the window's; null keeps the window's. */
	protected Double forcedGuiScaleOverride() {
		return null;
	}

	/** Whether the tree sits in a centred panel over the dimmed game instead of the full screen. */
	protected boolean usePanelOverlay() {
		return false;
	}

	protected float panelWidthRatio() {
		return 1.0f;
	}

	protected float panelHeightRatio() {
		return 1.0f;
	}

	public void setTheme(ThemeTokens theme) {
		this.theme = theme;
		markDirty(DirtyMask.LAYOUT);
	}

	public void setDensity(DensityProfile density) {
		this.density = density;
		markDirty(DirtyMask.LAYOUT);
	}

	public void setTypography(UiTypography typography) {
		this.typography = typography;
		markDirty(DirtyMask.LAYOUT);
	}

	public void markDirty(DirtyMask mask) {
		dirty.add(mask);
	}

	public OverlayHost overlay() {
		return overlay;
	}

	public OverlayHost overlays() {
		return overlay;
	}

	/** The logical scale the tree is laid out in. */
	public LogicalGuiScale guiScale() {
		if (!useLogicalGuiScale() || minecraft == null) {
			return LogicalGuiScale.of(1.0);
		}
		Double forced = forcedGuiScaleOverride();
		return forced != null ? LogicalGuiScale.of(forced) : LogicalGuiScale.fromScreen(minecraft, width, height);
	}

	/** The rectangle (logical units) the tree is laid out in. */
	public UiBounds panelBounds() {
		ensureBuilt();
		return panel;
	}

	/** The composed tree, brought up to date first. */
	public UiNode root() {
		ensureBuilt();
		return root;
	}

	private UiContext context() {
		return new UiContext(font, theme, density, typography, guiScale(), mouseX, mouseY, partialTick);
	}

	private void ensureBuilt() {
		if (minecraft == null || (root != null && dirty.isEmpty())) {
			return;
		}
		boolean recompose = root == null || dirty.contains(DirtyMask.STRUCTURE);
		dirty.clear();
		UiContext ctx = context();
		if (recompose) {
			root = compose(ctx);
		}
		LogicalGuiScale scale = ctx.guiScale();
		int logicalWidth = scale.toLogicalX(width);
		int logicalHeight = scale.toLogicalY(height);
		if (usePanelOverlay()) {
			int w = Math.round(logicalWidth * panelWidthRatio());
			int h = Math.round(logicalHeight * panelHeightRatio());
			panel = new UiBounds((logicalWidth - w) / 2, (logicalHeight - h) / 2, w, h);
		} else {
			panel = new UiBounds(0, 0, logicalWidth, logicalHeight);
		}
		root.layout(ctx, panel.x(), panel.y(), panel.width(), panel.height());
		if (overlay.hasModal()) {
			overlay.modal().layout(ctx, panel.x(), panel.y(), panel.width(), panel.height());
		}
	}

	private void track(double guiX, double guiY) {
		LogicalGuiScale scale = guiScale();
		mouseX = scale.toLogicalX((int) Math.floor(guiX));
		mouseY = scale.toLogicalY((int) Math.floor(guiY));
	}

	@Override
	protected void init() {
		super.init();
		markDirty(DirtyMask.STRUCTURE);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.partialTick = partialTick;
		track(mouseX, mouseY);
		super.render(graphics, mouseX, mouseY, partialTick);
		ensureBuilt();
		UiContext ctx = context();
		graphics.pose().pushPose();
		float inverse = ctx.guiScale().inverseScale();
		graphics.pose().scale(inverse, inverse, 1.0f);
		if (usePanelOverlay()) {
			graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), ctx.tokens().background());
			graphics.renderOutline(panel.x() - 1, panel.y() - 1, panel.width() + 2, panel.height() + 2, ctx.tokens().border());
		}
		boolean modal = overlay.hasModal();
		int treeX = modal ? Integer.MIN_VALUE : this.mouseX;
		int treeY = modal ? Integer.MIN_VALUE : this.mouseY;
		root.render(ctx, graphics, treeX, treeY, partialTick);
		if (modal) {
			graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), ctx.tokens().scrim());
			overlay.modal().render(ctx, graphics, this.mouseX, this.mouseY, partialTick);
		}
		overlay.tooltipLayer().render(ctx, graphics);
		graphics.pose().popPose();
	}

	/** The node input goes to: an open modal, else the tree. */
	private UiNode target() {
		ensureBuilt();
		return overlay.hasModal() ? overlay.modal() : root;
	}

	private double lx(double guiX) {
		return guiScale().toLogicalX(guiX);
	}

	private double ly(double guiY) {
		return guiScale().toLogicalY(guiY);
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		track(mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		track(mouseX, mouseY);
		UiNode node = target();
		if (node == null) {
			return false;
		}
		if (node.onClick(context(), lx(mouseX), ly(mouseY), button) || overlay.hasModal()) {
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		track(mouseX, mouseY);
		UiNode node = target();
		boolean handled = node != null && node.onMouseReleased(context(), lx(mouseX), ly(mouseY), button);
		return handled || super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		track(mouseX, mouseY);
		UiNode node = target();
		double scale = guiScale().realGuiScale();
		boolean handled = node != null && node.onMouseDragged(context(), lx(mouseX), ly(mouseY), button, dragX * scale, dragY * scale);
		return handled || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		track(mouseX, mouseY);
		UiNode node = target();
		boolean handled = node != null && node.onMouseScrolled(context(), lx(mouseX), ly(mouseY), scrollX, scrollY);
		return handled || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		UiNode node = target();
		if (node != null && node.onKeyPressed(context(), keyCode, scanCode, modifiers)) {
			return true;
		}
		if (keyCode == 256 && overlay.hasModal()) {
			overlay.closeModal();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		UiNode node = target();
		return (node != null && node.onCharTyped(context(), codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
	}

	@Override
	public void tick() {
		super.tick();
		UiNode node = root();
		if (node != null) {
			node.tick(context());
		}
	}

	@Override
	public void removed() {
		overlay.tooltipLayer().clear();
		super.removed();
	}
}
