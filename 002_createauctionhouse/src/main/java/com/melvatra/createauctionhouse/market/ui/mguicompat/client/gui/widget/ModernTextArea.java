/*
 * Edits a plain multi-line string held in a StringBuilder, using one insertion index shared by
 * typing, key handling, clicks and drawing. Rows are recomputed from the buffer on every render
 * and click by splitting at newline characters. Each row is drawn unwrapped inside a clipped inner
 * rectangle. A left click inside the bounds gives focus and places the caret by measuring prefix
 * widths. Typed characters and Enter insert at the caret, and Backspace and Delete remove around
 * it; focus is dropped only through blur, and key and character input are ignored while unfocused.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Multi-line text editor (newline grows vertically). Lines are split on newline characters only.
 */
public final class ModernTextArea extends AbstractPlaceableWidget implements GuiInteraction {
    private final Font font;

    private final StringBuilder buffer = new StringBuilder();

    /**
     * Insertion index into buffer, from 0 to its length; setText and caretDraw clamp it into that
     * range.
     */
    private int cursor;

    /**
     * Gap in pixels between the panel edge and the clipped text region, on every side.
     */
    private final int innerPadding;

    /**
     * Extra offset of the first glyph from the clipped region's top-left corner; click mapping
     * adds the same offsets, so the caret lands where the text is drawn.
     */
    private static final int TEXT_DX = 2, TEXT_DY = 2;

    private boolean focused;

    public ModernTextArea(Font font, int innerPadding) {
        this.font = font;
        this.innerPadding = innerPadding;
    }

    public String text() {
        return buffer.toString();
    }

    public void setText(String value) {
        buffer.setLength(0);
        buffer.append(value == null ? "" : value);
        // Keeps the old caret index but pulls it inside the new text, e.g. a caret at 10 becomes 3
        // after setting "abc".
        cursor = Mth.clamp(cursor, 0, buffer.length());
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        Surfaces.panel(graphics, ctx.theme(), bx, by, bw, bh);
        int ox = bx + innerPadding;
        int oy = by + innerPadding;
        // The inner region never shrinks below 4 pixels, even when the padding exceeds the bounds.
        int iw = Math.max(4, bw - innerPadding * 2);
        int ih = Math.max(4, bh - innerPadding * 2);

        int tx = ox + TEXT_DX;
        int ty = oy + TEXT_DY;
        graphics.enableScissor(ox, oy, ox + iw, oy + ih);
        try {
            List<LineSeg> segs = lineSegments();
            int y = ty;
            for (LineSeg seg : segs) {
                String slice = buffer.substring(seg.start, seg.end);
                graphics.drawString(ctx.font(), slice, tx, y, ctx.theme().textPrimary(), false);
                y += ctx.font().lineHeight;
                // Stops once the next row would start past the clipped bottom, where it could not
                // be seen.
                if (y > oy + ih)
                    break;
            }
            // Blinks the caret by alternating whole half-second periods, so it shows for 500 ms
            // and then hides for 500 ms.
            if (focused && (System.currentTimeMillis() / 500L) % 2 == 0L) {
                int[] xy = caretDraw(ctx, segs, tx, ty, oy + ih);
                graphics.fill(xy[0], xy[1], xy[0] + 1, xy[1] + ctx.font().lineHeight, ctx.theme().accent());
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Splits the buffer at every newline into half-open index ranges that exclude the newline,
     * e.g. "ab\ncd" gives [0,2) and [3,5), and "ab\n" gives [0,2) plus an empty row [3,3); an
     * empty buffer still yields one empty row because the loop runs once when start equals the
     * length.
     */
    private List<LineSeg> lineSegments() {
        List<LineSeg> segs = new ArrayList<>();
        int start = 0;
        int nl;
        while (start <= buffer.length()) {
            nl = buffer.indexOf("\n", start);
            int end = nl < 0 ? buffer.length() : nl;
            segs.add(new LineSeg(start, end));
            if (nl < 0)
                break;
            start = nl + 1;
        }
        if (segs.isEmpty())
            segs.add(new LineSeg(0, 0));
        return segs;
    }

    /**
     * Walks the rows with a running y, and the first row whose range contains the caret returns x
     * shifted by the width of the text before the caret; if y passes bottomY first, the loop stops
     * and the first row's start is returned.
     */
    private int[] caretDraw(LayoutContext ctx, List<LineSeg> segs, int textX, int textY, int bottomY) {
        int caret = Mth.clamp(cursor, 0, buffer.length());
        int y = textY;
        for (LineSeg seg : segs) {
            int lineEnd = seg.end;
            if (caret < seg.start || caret > lineEnd) {
                y += ctx.font().lineHeight;
                if (y > bottomY)
                    break;
                // A caret just after this row's newline is placed at the start of the following
                // row.
                if (caret == lineEnd + 1 && caret <= buffer.length() && lineEnd < buffer.length()
                        && buffer.charAt(lineEnd) == '\n')
                    return new int[] {
                            textX, y
                    };
                continue;
            }
            String before = buffer.substring(seg.start, caret);
            return new int[] {
                    textX + ctx.font().width(before), y
            };
        }
        return new int[] {
                textX, textY
        };
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        out.add(this);
    }

    @Override
    public void blur() {
        focused = false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT)
            return false;
        if (mouseX < bx || mouseY < by || mouseX >= bx + bw || mouseY >= by + bh)
            return false;
        // Focus is gained here; a click outside the bounds returns false and leaves the current
        // focus unchanged.
        focused = true;
        moveCaretToClick((int) mouseX, (int) mouseY);
        return true;
    }

    /**
     * Picks the row by dividing the click's offset from the text top by the constructor font's
     * line height; a click below the last row puts the caret at the end of the buffer.
     */
    private void moveCaretToClick(int mouseX, int mouseY) {
        int textX = bx + innerPadding + TEXT_DX;
        int textY = by + innerPadding + TEXT_DY;
        int lh = font.lineHeight;
        int row = Math.max(0, (mouseY - textY) / lh);
        List<LineSeg> segs = lineSegments();
        if (row >= segs.size()) {
            cursor = buffer.length();
            return;
        }
        LineSeg seg = segs.get(row);
        int x = mouseX - textX;
        int lo = seg.start;
        int hi = seg.end;
        // Binary search for the longest prefix of the row that fits left of the click, with mid
        // rounded up so the loop always ends; e.g. with prefixes of 6 and 12 px and a click 10 px
        // in, the caret goes after the first character.
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            int w = font.width(buffer.substring(seg.start, mid));
            if (w <= x)
                lo = mid;
            else
                hi = mid - 1;
        }
        cursor = lo;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!focused)
            return false;
        // Carriage returns are dropped so that only newline characters separate rows.
        if (codePoint == '\r')
            return false;
        if (codePoint == '\n') {
            buffer.insert(cursor, '\n');
            cursor++;
            return true;
        }
        // Other control characters are refused, while tab is inserted as typed.
        if (Character.isISOControl(codePoint) && codePoint != '\t')
            return false;
        buffer.insert(cursor, codePoint);
        cursor++;
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!focused)
            return false;
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursor > 0) {
                buffer.deleteCharAt(cursor - 1);
                cursor--;
            }
            // Backspace is consumed even at the start of the text, so it is not passed on while
            // focused.
            return true;
        }
        if (key == GLFW.GLFW_KEY_DELETE) {
            if (cursor < buffer.length())
                buffer.deleteCharAt(cursor);
            return true;
        }
        // Both Enter keys insert a newline at the caret, the same as a typed newline character.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            buffer.insert(cursor, '\n');
            cursor++;
            return true;
        }
        return false;
    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * Half-open range [start, end) of one row in buffer, not including its newline.
     */
    private record LineSeg(int start, int end) {
    }
}
