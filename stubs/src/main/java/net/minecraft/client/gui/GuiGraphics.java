// Stand-in for Minecraft's GuiGraphics: paints filled rectangles and text into a BufferedImage
// (gui units times the gui scale, through the pose stack; scissor as a clip); items, textures and
// sprites are blank placeholder boxes.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
	private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
	private final BufferedImage image;
	private final Graphics2D g;
	private final int guiScale;
	private final PoseStack pose = new PoseStack();
	private final Deque<Rectangle> scissors = new ArrayDeque<>();

	public GuiGraphics(BufferedImage image, int guiScale) {
		this.image = image;
		this.guiScale = guiScale;
		this.g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

	public BufferedImage image() {
		return image;
	}

	public PoseStack pose() {
		return pose;
	}

	public int guiWidth() {
		return (int) Math.ceil(image.getWidth() / (double) guiScale);
	}

	public int guiHeight() {
		return (int) Math.ceil(image.getHeight() / (double) guiScale);
	}

	/**
	 * An empty body in this stub, since it paints straight into the image; the game's GuiGraphics
	 * draws its batched buffers here.
	 */
	public void flush() {
	}

	/**
	 * Ignored in this stub, so later draws keep their own colours; the game's version tints
	 * everything drawn after it until the colour is reset.
	 */
	public void setColor(float r, float g, float b, float a) {
	}

	private int px(double guiX) {
		return (int) Math.round(pose.mapX(guiX) * guiScale);
	}

	private int py(double guiY) {
		return (int) Math.round(pose.mapY(guiY) * guiScale);
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
		int ax = px(Math.min(x1, x2)), bx = px(Math.max(x1, x2));
		int ay = py(Math.min(y1, y2)), by = py(Math.max(y1, y2));
		if (bx <= ax || by <= ay || (color >>> 24) == 0) {
			return;
		}
		g.setComposite(AlphaComposite.SrcOver);
		g.setColor(new Color(color, true));
		g.fillRect(ax, ay, bx - ax, by - ay);
	}

	/**
	 * The z value is ignored in this stub and fills simply paint over each other in call order;
	 * the game's version uses z as depth.
	 */
	public void fill(int x1, int y1, int x2, int y2, int z, int color) {
		fill(x1, y1, x2, y2, color);
	}

	public void hLine(int x1, int x2, int y, int color) {
		fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
	}

	public void vLine(int x, int y1, int y2, int color) {
		fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
	}

	public void renderOutline(int x, int y, int width, int height, int color) {
		fill(x, y, x + width, y + 1, color);
		fill(x, y + height - 1, x + width, y + height, color);
		fill(x, y + 1, x + 1, y + height - 1, color);
		fill(x + width - 1, y + 1, x + width, y + height - 1, color);
	}

	public void enableScissor(int x1, int y1, int x2, int y2) {
		Rectangle clip = new Rectangle(px(x1), py(y1), Math.max(0, px(x2) - px(x1)), Math.max(0, py(y2) - py(y1)));
		if (!scissors.isEmpty()) {
			clip = clip.intersection(scissors.peek());
		}
		scissors.push(clip);
		g.setClip(clip);
	}

	public void disableScissor() {
		scissors.pop();
		g.setClip(scissors.isEmpty() ? null : scissors.peek());
	}

	/** Text colour as the game treats it: an alpha of zero means opaque. */
	private static int textColor(int color) {
		return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
	}

	public int drawString(Font font, String text, int x, int y, int color) {
		return drawString(font, text, x, y, color, true);
	}

	public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
		return text == null ? x : drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
	}

	public int drawString(Font font, Component text, int x, int y, int color) {
		return drawString(font, text.getVisualOrderText(), x, y, color, true);
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
		return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
	}

	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
		return drawString(font, text, x, y, color, true);
	}

	/** Draws each character in its style's colour (or the given one); returns the end x. */
	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		// The shadow flag is ignored, so no drop shadow is drawn, and only a style's colour is
		// used, not bold, italic, underline or the other formats; the game's Font draws both.
		int[] cursor = { x };
		text.accept((index, style, codePoint) -> {
			TextColor styleColor = style.getColor();
			int argb = textColor(styleColor != null ? (color & 0xFF000000) | styleColor.getValue() : color);
			drawGlyph(new String(Character.toChars(codePoint)), cursor[0], y, argb);
			cursor[0] += Font.CHAR_WIDTH;
			return true;
		});
		return cursor[0];
	}

	private void drawGlyph(String glyph, int x, int y, int argb) {
		if ((argb >>> 24) < 4 || glyph.isBlank()) {
			return;
		}
		try {
			Graphics2D text = (Graphics2D) g.create();
			text.translate(px(x), py(y + 7));
			text.scale(guiScale * pose.scaleX(), guiScale * pose.scaleY());
			text.setFont(AWT_FONT);
			text.setColor(new Color(argb, true));
			text.drawString(glyph, 0, 0);
			text.dispose();
		} catch (Throwable noFonts) {
			// a machine without fonts shows no text; the layout stays the same
		}
	}

	public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
		drawString(font, text, centerX - font.width(text) / 2, y, color);
	}

	public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
		drawString(font, text, centerX - font.width(text) / 2, y, color);
	}

	public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
		drawString(font, text, centerX - font.width(text) / 2, y, color);
	}

	/** A placeholder box where the item's icon would be. */
	public void renderItem(ItemStack stack, int x, int y) {
		if (!stack.isEmpty()) {
			fill(x + 1, y + 1, x + 15, y + 15, 0xFF8B8B8B);
			renderOutline(x + 1, y + 1, 14, 14, 0xFF373737);
		}
	}

	public void renderItem(ItemStack stack, int x, int y, int seed) {
		renderItem(stack, x, y);
	}

	public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
		renderItemDecorations(font, stack, x, y, null);
	}

	public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
		if (stack.isEmpty()) {
			return;
		}
		String text = countText != null ? countText : stack.getCount() != 1 ? String.valueOf(stack.getCount()) : null;
		if (text != null) {
			drawString(font, text, x + 19 - 2 - font.width(text), y + 6 + 3, 0xFFFFFF, true);
		}
	}

	/** A blank placeholder where the texture would be. */
	public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
		renderOutline(x, y, width, height, 0x40FFFFFF);
	}

	public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
		blit(texture, x, y, 0, 0, width, height);
	}

	/** An image registered as a DynamicTexture is drawn (the region scaled to the box); others are placeholders. */
	public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
		if (Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic
				&& dynamic.getPixels() != null && uWidth > 0 && vHeight > 0) {
			int ax = px(x), ay = py(y), bx = px(x + width), by = py(y + height);
			g.setComposite(AlphaComposite.SrcOver);
			g.drawImage(dynamic.getPixels().image(), ax, ay, bx, by, (int) u, (int) v, (int) u + uWidth, (int) v + vHeight, null);
			return;
		}
		blit(texture, x, y, 0, 0, width, height);
	}

	public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
		blit(sprite, x, y, 0, 0, width, height);
	}

	public void renderTooltip(Font font, Component text, int x, int y) {
		renderComponentTooltip(font, List.of(text), x, y);
	}

	public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
		int width = lines.stream().mapToInt(font::width).max().orElse(0);
		int top = y - 12;
		fill(x + 12 - 3, top - 3, x + 12 + width + 3, top + lines.size() * 10 + 1, 0xF0100010);
		for (FormattedCharSequence line : lines) {
			drawString(font, line, x + 12, top, 0xFFFFFF, true);
			top += 10;
		}
	}

	public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
		renderTooltip(font, lines.stream().map(Component::getVisualOrderText).toList(), x, y);
	}
}
