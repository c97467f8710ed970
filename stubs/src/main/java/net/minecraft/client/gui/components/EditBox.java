// Stand-in for Minecraft's EditBox: a one-line text field (value, cursor, focus, typing with a
// length limit and filter, a responder told of each change), painted as a box with its text.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private int cursorPos;
	private boolean bordered = true;
	private boolean canLoseFocus = true;
	private boolean editable = true;
	private boolean textShadow = true;
	private int textColor = 0xE0E0E0;
	private int textColorUneditable = 0x707070;
	private String suggestion;
	private Component hint;
	private Consumer<String> responder;
	private Predicate<String> filter = Objects::nonNull;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public EditBox(Font font, int width, int height, Component message) {
		this(font, 0, 0, width, height, message);
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}

	public void setFilter(Predicate<String> filter) {
		this.filter = filter;
	}

	/** Sets the text (cut to the length limit) unless the filter refuses it; the cursor goes to the end. */
	public void setValue(String text) {
		if (!filter.test(text)) {
			return;
		}
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		cursorPos = value.length();
		onValueChange();
	}

	public String getValue() {
		return value;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) {
			value = value.substring(0, maxLength);
			cursorPos = Math.min(cursorPos, maxLength);
			onValueChange();
		}
	}

	/** Puts the text in at the cursor, as much as the length limit allows, unless the filter refuses the result. */
	public void insertText(String text) {
		if (!editable) {
			return;
		}
		StringBuilder clean = new StringBuilder();
		text.codePoints().filter(c -> c >= 32 && c != 127).forEach(clean::appendCodePoint);
		int room = maxLength - value.length();
		String inserted = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
		String next = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
		if (inserted.isEmpty() || !filter.test(next)) {
			return;
		}
		value = next;
		cursorPos += inserted.length();
		onValueChange();
	}

	/** Deletes characters before (negative count) or after the cursor. */
	public void deleteChars(int count) {
		if (!editable || value.isEmpty()) {
			return;
		}
		int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
		int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
		String next = value.substring(0, from) + value.substring(to);
		if (from == to || !filter.test(next)) {
			return;
		}
		value = next;
		cursorPos = from;
		onValueChange();
	}

	private void onValueChange() {
		if (responder != null) {
			responder.accept(value);
		}
	}

	public void setCursorPosition(int pos) {
		cursorPos = Math.clamp(pos, 0, value.length());
	}

	/**
	 * The select flag is ignored because this stub has no text selection. Minecraft extends a
	 * highlighted range when it is set.
	 */
	public void moveCursor(int delta, boolean select) {
		setCursorPosition(cursorPos + delta);
	}

	public void moveCursorToStart(boolean select) {
		setCursorPosition(0);
	}

	public void moveCursorToEnd(boolean select) {
		setCursorPosition(value.length());
	}

	public boolean canConsumeInput() {
		return visible && isFocused() && editable;
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (!canConsumeInput() || codePoint < 32 || codePoint == 127) {
			return false;
		}
		insertText(Character.toString(codePoint));
		return true;
	}

	/** Backspace, Delete, Left, Right, Home and End edit and move; other keys are not taken. */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (!canConsumeInput()) {
			return false;
		}
		// Copy, paste, cut and select-all are not handled here. Minecraft's box takes them with
		// Control held.
		switch (keyCode) {
			case 259 -> deleteChars(-1);
			case 261 -> deleteChars(1);
			case 262 -> moveCursor(1, false);
			case 263 -> moveCursor(-1, false);
			case 268 -> moveCursorToStart(false);
			case 269 -> moveCursorToEnd(false);
			default -> {
				return false;
			}
		}
		return true;
	}

	/** A click inside takes the focus and puts the cursor at the clicked character; a click outside drops the focus. */
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		boolean inside = visible && isMouseOver(mouseX, mouseY);
		if (canLoseFocus || inside) {
			setFocused(inside);
		}
		if (!inside || button != 0) {
			return false;
		}
		int textX = getX() + (bordered ? 4 : 0);
		// Assumes one fixed character width and no scroll offset. Minecraft measures the real
		// glyph widths from the scrolled start of the text.
		setCursorPosition((int) Math.round((mouseX - textX) / Font.CHAR_WIDTH));
		return true;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (bordered) {
			graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
			graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
		}
		int textX = getX() + (bordered ? 4 : 0);
		int textY = bordered ? getY() + (height - 8) / 2 : getY();
		int color = editable ? textColor : textColorUneditable;
		// This stub always shows the text from its first character. Minecraft scrolls the visible
		// part so the cursor stays in view.
		String shown = font.plainSubstrByWidth(value, width - (bordered ? 8 : 0));
		int end = graphics.drawString(font, shown, textX, textY, color, textShadow);
		if (value.isEmpty() && hint != null && !isFocused()) {
			graphics.drawString(font, hint, textX, textY, 0xFF808080, textShadow);
		}
		if (suggestion != null && cursorPos == value.length()) {
			graphics.drawString(font, suggestion, end, textY, 0xFF808080, textShadow);
		}
		if (isFocused() && cursorPos <= shown.length()) {
			int cursorX = textX + cursorPos * Font.CHAR_WIDTH;
			graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}

	public void setBordered(boolean bordered) {
		this.bordered = bordered;
	}

	public void setCanLoseFocus(boolean canLoseFocus) {
		this.canLoseFocus = canLoseFocus;
	}

	public void setTextShadow(boolean textShadow) {
		this.textShadow = textShadow;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public void setHint(Component hint) {
		this.hint = hint;
	}
}
