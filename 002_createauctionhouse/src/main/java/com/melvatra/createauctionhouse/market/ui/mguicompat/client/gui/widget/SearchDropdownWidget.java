/*
 * Shows a text field with a toggle button that opens a list of the given strings, filtered by the
 * typed text. Picking a row fills the field, reports the choice through the callback and closes
 * the list. Each edit refilters and resets the scroll through the edit box responder. setBounds
 * must run before the list can appear, because render, scrolling and click hit-testing all read
 * the list geometry it sets.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Modern combo/dropdown with filter-as-you-type backed by a snapshot list.
 */
public final class SearchDropdownWidget extends AbstractPlaceableWidget {

	/**
	 * Vertical pixels between the bottom of the field and the top of the list.
	 */
	private static final int FIELD_GAP = 3;

	private final ModernEntryField field;
	private final ModernButton toggle;
	private final List<String> universe;
	private final Consumer<String> onSelected;
	/**
	 * The entries of universe that match the current query, in universe order; refreshFilter
	 * rebuilds it in place.
	 */
	private final List<String> filtered = new ArrayList<>();

	private boolean open;
	/**
	 * Scroll offset into the list in pixels; scrolling clamps it to 0..maxScroll() and every edit
	 * resets it to 0.
	 */
	private int scroll;
	private int listTop;
	private int listHeight;
	private int fieldHeight;

	public SearchDropdownWidget(Font font, Component hint, List<String> universe, Consumer<String> onSelected) {
		this(font, hint, universe, null, onSelected);
	}

	public SearchDropdownWidget(
			Font font,
			Component hint,
			List<String> universe,
			@Nullable String initialSelection,
			Consumer<String> onSelected) {
		this.universe = List.copyOf(universe);
		this.onSelected = onSelected;
		this.field = new ModernEntryField(font, hint);
		this.toggle = new ModernButton(0, 0, 22, 18, Component.literal("\u25BC"), this::toggleOpen, false);
		field.editBox().setResponder(s -> {
			refreshFilter();
			scroll = 0;
		});
		if (initialSelection != null && !initialSelection.isBlank()) {
			field.editBox().setValue(initialSelection);
		}
		// Runs even when no initial selection is given, so the list starts out as the full
		// universe.
		refreshFilter();
	}

	private void toggleOpen() {
		open = !open;
	}

	private void refreshFilter() {
		// Matches case-insensitively on a substring of the trimmed text, so " Iron" matches "Iron
		// Ingot"; an empty query keeps every entry.
		String q = field.editBox().getValue().trim().toLowerCase(Locale.ROOT);
		filtered.clear();
		for (String s : universe) {
			if (q.isEmpty() || s.toLowerCase(Locale.ROOT).contains(q)) {
				filtered.add(s);
			}
		}
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		final int gap = FIELD_GAP;
		int minList = 8;
		int maxFh = Mth.clamp(h - gap - minList, 8, 26);
		int fh = Mth.clamp(Math.min(26, Math.max(16, h / 5)), 8, maxFh);
		listHeight = Math.max(minList, h - fh - gap);
		// Recomputed so that field, gap and list sum exactly to h; for h = 100 this gives maxFh
		// 26, fh 20 and listHeight 77, and fh stays 20.
		fh = h - gap - listHeight;
		fieldHeight = fh;
		field.setBounds(x, y, Math.max(40, w - 28), fh);
		toggle.setBounds(x + w - 26, y, 26, fh);
		listTop = y + fh + gap;
	}

	private int rowHeight() {
		// Rows are two pixels taller than the field and at least 16 pixels; a 20-pixel field gives
		// 22-pixel rows.
		return Math.max(16, fieldHeight + 2);
	}

	private int maxScroll() {
		// For example, 10 rows of 22 pixels in a 77-pixel list allow 143 pixels of scrolling; a
		// list that fits gives 0.
		int total = filtered.size() * rowHeight();
		return Math.max(0, total - listHeight);
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		field.render(graphics, ctx, mouseX, mouseY, partialTick);
		toggle.render(graphics, ctx, mouseX, mouseY, partialTick);
		if (!open || listHeight <= 0) {
			return;
		}
		Surfaces.panel(graphics, ctx.theme(), bx, listTop, bw, listHeight);
		// Clips the rows to the list area; the finally block turns the scissor off even if drawing
		// throws.
		graphics.enableScissor(bx, listTop, bx + bw, listTop + listHeight);
		try {
			int y = listTop - scroll;
			int rowH = rowHeight();
			var font = ctx.font();
			for (String row : filtered) {
				if (y + rowH < listTop || y > listTop + listHeight) {
					y += rowH;
					continue;
				}
				boolean hot = mouseX >= bx && mouseX < bx + bw && mouseY >= y && mouseY < y + rowH;
				if (hot) {
					graphics.fill(bx + 1, y, bx + bw - 1, y + rowH, ctx.theme().panelElevated());
				}
				int textY = y + (rowH - font.lineHeight + 1) / 2;
				graphics.drawString(font, row, bx + 6, textY, ctx.theme().textPrimary(), false);
				y += rowH;
			}
		} finally {
			graphics.disableScissor();
		}
	}

	private final GuiInteraction listInteraction = new GuiInteraction() {

		@Override
		public boolean mouseClicked(double mouseX, double mouseY, int button) {
			if (!open || button != 0) {
				return false;
			}
			if (mouseX < bx || mouseX >= bx + bw || mouseY < listTop || mouseY >= listTop + listHeight) {
				return false;
			}
			int rowH = rowHeight();
			// For example, with listTop 50, scroll 30 and 22-pixel rows, a click at y 60 gives
			// index 1.
			int idx = (int) ((mouseY - listTop + scroll) / rowH);
			if (idx < 0 || idx >= filtered.size()) {
				return false;
			}
			String pick = filtered.get(idx);
			field.editBox().setValue(pick);
			field.editBox().setFocused(false);
			onSelected.accept(pick);
			open = false;
			return true;
		}

		@Override
		public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
			if (!open) {
				return false;
			}
			if (mouseX < bx || mouseX >= bx + bw || mouseY < listTop || mouseY >= listTop + listHeight) {
				return false;
			}
			scroll = Mth.clamp(scroll - (int) (deltaY * rowHeight()), 0, maxScroll());
			return true;
		}

		@Override
		public void onPeerClicked(GuiInteraction active) {
			if (active instanceof ModernButton) {
				return;
			}
			open = false;
		}

		@Override
		public void onGlobalBlur() {
			open = false;
			field.editBox().setFocused(false);
		}
	};

	@Override
	public void collectInteractions(List<GuiInteraction> out) {
		field.collectInteractions(out);
		toggle.collectInteractions(out);
		out.add(listInteraction);
	}

	@Override
	public void tick(LayoutContext ctx) {
		toggle.tick(ctx);
	}
}
