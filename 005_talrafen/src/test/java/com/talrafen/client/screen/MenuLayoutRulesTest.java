package com.talrafen.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.core.node.LabelNode;
import com.melvatra.moderngui.layout.ColumnLayoutNode;
import com.melvatra.moderngui.layout.PreferredHeightNode;
import com.melvatra.moderngui.layout.RowLayoutNode;
import com.melvatra.moderngui.layout.ScrollLayoutNode;
import com.melvatra.moderngui.principle.InformationRegion;
import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.melvatra.moderngui.theme.DensityLevel;
import com.melvatra.moderngui.theme.DensityProfile;
import com.melvatra.moderngui.theme.ThemePreset;
import com.melvatra.moderngui.theme.UiTypography;
import com.melvatra.moderngui.widget.ButtonNode;
import com.melvatra.moderngui.widget.ButtonStyle;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The layout rules MineMenuScreen rests on, with the menu's own theme, density and typography. */
class MenuLayoutRulesTest {
	private final UiContext ctx = new UiContext(new Font(), ThemePreset.EMBER.tokens(),
			DensityProfile.forLevel(DensityLevel.COMPACT), new UiTypography(2.2f, 4, 0.9f), LogicalGuiScale.of(2.0), 0, 0, 0f);
	private final int spacing = ctx.density().spacing();

	/** A node of a fixed preferred height, as the menu's rows are. */
	private static final class Row implements UiNode, PreferredHeightNode {
		private final int height;
		private UiBounds bounds = UiBounds.EMPTY;

		Row(int height) {
			this.height = height;
		}

		@Override
		public int preferredHeight(UiContext ctx, int width) {
			return height;
		}

		@Override
		public UiBounds bounds() {
			return bounds;
		}

		@Override
		public List<UiNode> children() {
			return List.of();
		}

		@Override
		public void layout(UiContext ctx, int x, int y, int width, int height) {
			bounds = new UiBounds(x, y, width, height);
		}

		@Override
		public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		}
	}

	@Test
	void columnStacksChildrenWithSpacingAndButtonsAtTheirWidth() {
		ColumnLayoutNode column = new ColumnLayoutNode(InformationRegion.PRIMARY);
		Row first = new Row(36);
		ButtonNode button = new ButtonNode(Component.literal("Rank Up"), c -> { });
		Row last = new Row(28);
		column.add(first).add(button).add(last);
		column.layout(ctx, 10, 20, 500, 400);

		assertEquals(new UiBounds(10, 20, 500, 36), first.bounds());
		assertEquals(20 + 36 + spacing, button.bounds().y());
		assertEquals(ButtonNode.preferredWidth(ctx, button.label()), button.bounds().width());
		assertTrue(button.bounds().width() < 500);
		assertEquals(button.bounds().bottom() + spacing, last.bounds().y());
		assertEquals(column.preferredHeight(ctx, 500), last.bounds().bottom() - 20);
		// a wrapped label grows with its text: the tutorial line takes two lines in the card (632 wide)
		LabelNode line = new LabelNode(Component.literal("Open Shop to buy upgrades, then mine blocks. Loot goes into your virtual bag."), true);
		assertEquals(2 * LabelNode.lineHeight(ctx.font(), 2.2f * 0.9f) + 4, line.preferredHeight(ctx, 632));
	}

	@Test
	void rowGivesButtonsTheirWidthAndSharesTheRest() {
		RowLayoutNode row = new RowLayoutNode(InformationRegion.PRIMARY);
		ButtonNode prev = new ButtonNode(Component.literal("Prev Tier"), c -> { }, ButtonStyle.SECONDARY);
		Row filler = new Row(50);
		ButtonNode next = new ButtonNode(Component.literal("Next Tier"), c -> { }, ButtonStyle.SECONDARY);
		row.add(prev).add(filler).add(next);
		row.layout(ctx, 0, 100, 600, 300);

		int buttonWidth = ButtonNode.preferredWidth(ctx, prev.label());
		assertEquals(new UiBounds(0, 100, buttonWidth, prev.preferredHeight(ctx, buttonWidth)), prev.bounds());
		assertEquals(buttonWidth + spacing, filler.bounds().x());
		assertEquals(600 - 2 * buttonWidth - 2 * spacing, filler.bounds().width());
		assertEquals(600 - buttonWidth, next.bounds().x());
		assertEquals(50, row.bounds().height());
	}

	@Test
	void scrollKeepsTheOffsetWithinTheOverflow() {
		ScrollLayoutNode scroll = new ScrollLayoutNode(InformationRegion.PRIMARY);
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			rows.add(new Row(62));
			scroll.add(rows.get(i));
		}
		scroll.layout(ctx, 0, 0, 400, 300);
		int content = 10 * 62 + 9 * spacing;
		assertEquals(content - 300, scroll.maxScroll());

		assertFalse(scroll.onMouseScrolled(ctx, 50, 50, 0, 1), "already at the top");
		assertTrue(scroll.onMouseScrolled(ctx, 50, 50, 0, -2));
		assertEquals(2 * ScrollLayoutNode.SCROLL_STEP, scroll.scrollOffset());
		assertEquals(-2 * ScrollLayoutNode.SCROLL_STEP, rows.get(0).bounds().y());
		assertFalse(scroll.onMouseScrolled(ctx, 500, 50, 0, -1), "outside the viewport");
		scroll.onMouseScrolled(ctx, 50, 50, 0, -100);
		assertEquals(scroll.maxScroll(), scroll.scrollOffset());
		assertEquals(300, rows.get(9).bounds().bottom());
		// a shorter list after a refresh pulls the offset back
		ScrollLayoutNode shorter = new ScrollLayoutNode(InformationRegion.PRIMARY);
		shorter.add(new Row(62));
		shorter.layout(ctx, 0, 0, 400, 300);
		shorter.onMouseScrolled(ctx, 50, 50, 0, -3);
		assertEquals(0, shorter.scrollOffset());
	}

	@Test
	void onlyAnEnabledButtonRunsItsAction() {
		int[] pressed = { 0 };
		ButtonNode sell = new ButtonNode(Component.literal("Sell All Backpack"), c -> pressed[0]++);
		sell.layout(ctx, 100, 100, 200, 30);
		sell.setEnabled(false);
		assertTrue(sell.onClick(ctx, 150, 110, 0), "a disabled button still takes the click");
		assertEquals(0, pressed[0]);
		sell.setEnabled(true);
		assertFalse(sell.onClick(ctx, 150, 110, 1), "right button");
		assertFalse(sell.onClick(ctx, 99, 110, 0), "outside");
		assertTrue(sell.onClick(ctx, 150, 110, 0));
		assertEquals(1, pressed[0]);
	}
}
