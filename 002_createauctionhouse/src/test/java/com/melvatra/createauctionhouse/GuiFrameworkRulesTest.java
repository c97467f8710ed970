/*
 * Checks the market screens' GUI framework through a small test screen that the client opens, lays
 * out and paints for real. Before each test a fresh `RulesScreen` is set as the current screen and
 * one frame is rendered so every component has bounds, and after each test the screen is cleared.
 * Input goes through the client's click, scroll, key and typing calls, and a frame follows each
 * click as it would in the game. The tests then read bounds, scroll offsets, view-model state and
 * the screen's counters, covering button colour, layout, table painting and sorting, nested
 * scrolling, popover placement and keyboard focus.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.melvatra.createauctionhouse.market.ui.mguicompat.adapter.LegacyModernScreenHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableColumn;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The rules the market screens rest on, through the GUI framework's own code: a small screen on the
 * same chain as MarketShellScreen (LegacyModernScreenHost -> ModernScreen -> Screen, input through
 * LegacyRootBridgeNode into RootGuiHost), driven by clicks, keys, typing and the wheel on the client.
 */
class GuiFrameworkRulesTest extends MarketTestBase {
	/**
	 * Each table row holds an id, a display name and a price in the range 0 to 199.
	 */
	record Row(int id, String name, long price) {
	}

	/** A toolbar (two fields, a dropdown, a button), a 200-row table inside a scroll pane, a dropdown at the bottom. */
	static final class RulesScreen extends LegacyModernScreenHost {
		/**
		 * `rows` is the list the table's data source serves, and the sort test also reads it to
		 * find the dearest row.
		 */
		final List<Row> rows = new ArrayList<>();
		/**
		 * `painted` collects the ids whose name cell was asked for text, which is how the tests
		 * see which rows a frame drew.
		 */
		final Set<Integer> painted = new TreeSet<>();
		/**
		 * The view model holds the table's sort column, sort direction and selected row keys. The
		 * tests read it after clicks.
		 */
		final TableViewModel vm = new TableViewModel(() -> {});
		EditBoxNode name;
		EditBoxNode price;
		SelectDropdownNode top;
		SelectDropdownNode bottom;
		VirtualTable<Row> table;
		ScrollLayout outer;
		/**
		 * `pressed` counts presses of the Go button, and `picked` holds the last index chosen in
		 * the top dropdown, staying -1 until one is chosen.
		 */
		int pressed;
		int picked = -1;

		RulesScreen() {
			super(Component.literal("Rules"));
			for (int i = 0; i < 200; i++) {
				// 37 and 200 share no factor, so the prices 0 to 199 each appear once: id 1 costs
				// 37, id 6 costs 222 % 200 = 22, and only id 27 (999 % 200) costs 199.
				rows.add(new Row(i, "Item " + i, (i * 37L) % 200));
			}
		}

		@Override
		protected GuiComponent compose(ModernScreenContext context) {
			// The controls are kept in fields so the tests can read their bounds and values after
			// layout.
			name = new EditBoxNode("name", Component.literal("Name"));
			price = new EditBoxNode("price", Component.literal("Price"));
			top = new SelectDropdownNode("top", new String[] {"A", "B", "C"}, 0, i -> picked = i);
			ButtonNode go = new ButtonNode("go", Component.literal("Go"), () -> pressed++, ActionDescriptor.ActionStyle.PRIMARY);
			// The name column's text function also records the row id in `painted`, so every name
			// cell the table paints is recorded.
			table = new VirtualTable<>("rows", List.of(
					TableColumn.text("name", Component.literal("Name"), 2, false, true, r -> {
						painted.add(r.id());
						return Component.literal(r.name());
					}),
					TableColumn.text("price", Component.literal("Price"), 1, true, true, r -> Component.literal(Long.toString(r.price())))),
					new TableDataSource<>() {
						@Override
						public List<Row> rows() {
							return rows;
						}

						@Override
						public String rowKey(Row row) {
							// The row key is the id as a string, which is the form
							// `selectedRowKeys` reports.
							return Integer.toString(row.id());
						}

						@Override
						public Component cell(ColumnDescriptor column, Row row) {
							return Component.literal(column.id().equals("price") ? Long.toString(row.price()) : row.name());
						}
					}, VirtualTable.TableStyle.COMPACT_ADMIN);
			// Binding gives the table the view model for its sort and selection state, and the
			// root host.
			table.bind(vm, rootHost());
			// This fixes the table's height at 160, the value the layout test checks.
			table.withConstraints(LayoutConstraints.builder().prefSize(-1, 160).build());
			// The 300-high filler makes the outer pane's content taller than its viewport, so the
			// pane has room to scroll once the table reaches its end.
			GuiComponent filler = new ColumnLayout("filler", 0, List.of(new LabelNode("end", Component.literal("end"), true, false)))
					.withConstraints(LayoutConstraints.builder().prefSize(-1, 300).build());
			outer = new ScrollLayout("outer", new ColumnLayout("outer_body", 4, List.of(table, filler)));
			// With `grow(1)` the outer pane takes the height left over by the toolbar and the
			// bottom dropdown, which pushes the dropdown to the screen's bottom edge.
			outer.withConstraints(LayoutConstraints.builder().grow(1).build());
			// The bottom dropdown sits at the lower edge, so its popover has no room below and
			// must open above.
			bottom = new SelectDropdownNode("bottom", new String[] {"W", "X", "Y", "Z"}, 0, i -> {});
			return new ColumnLayout("root", 4, List.of(new RowLayout("toolbar", 4, List.of(name, price, top, go)), outer, bottom));
		}

		/** Row ids the table paints in one frame (layout done before). */
		Set<Integer> paintedRows(Minecraft mc) {
			// The first frame settles layout. Clearing after it means the second frame records
			// only the rows it paints itself.
			mc.renderFrame();
			painted.clear();
			mc.renderFrame();
			// A copy is returned so later frames cannot change the set a test is checking.
			return new TreeSet<>(painted);
		}
	}

	final Minecraft mc = Minecraft.getInstance();
	RulesScreen screen;

	@BeforeEach
	void open() {
		// Each test gets a new screen. The frame after `setScreen` runs layout, so bounds are
		// valid before the first input.
		screen = new RulesScreen();
		mc.setScreen(screen);
		mc.renderFrame();
	}

	@AfterEach
	void close() {
		// Clearing the screen leaves no open screen behind for the next test.
		mc.setScreen(null);
	}

	/** A click in the middle of the rectangle, then a frame, as the game paints between inputs. */
	static void click(Minecraft mc, Bounds b) {
		// Clicks the centre of the bounds; dividing by `2.0` keeps the half pixel for odd sizes.
		click(mc, b.x() + b.width() / 2.0, b.y() + b.height() / 2.0);
	}

	static void click(Minecraft mc, double x, double y) {
		// The frame after the click applies the click's effects before the next input, as the game
		// paints between inputs.
		mc.click(x, y);
		mc.renderFrame();
	}

	@Test
	void aPrimaryButtonDrawsItsCaptionInWhite() {
		List<Integer> colours = new ArrayList<>();
		screen.render(new GuiGraphics(new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB), 1) {
			@Override
			public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
				if ("Go".equals(text)) {
					colours.add(color);
				}
				return super.drawString(font, text, x, y, color, shadow);
			}
		}, 0, 0, 0f);
		assertEquals(List.of(0xFFFFFFFF), colours);
	}

	@Test
	void layoutPassStacksRowsAndColumnsAndFollowsResize() {
		// The first frame must leave no layout violations. The message lists them if any appear.
		assertTrue(screen.rootHost().layoutViolations().isEmpty(), screen.rootHost().layoutViolations().toString());
		// the row places its children left to right with the gap; the column gives the growing pane the rest
		assertEquals(screen.name.bounds().right() + 4, screen.price.bounds().x());
		assertEquals(screen.outer.bounds().bottom() + 4, screen.bottom.bounds().y());
		assertEquals(screen.height, screen.bottom.bounds().bottom());
		assertEquals(160, screen.table.bounds().height());

		// After resizing to 500 x 300, the pane fills the full width and the bottom dropdown ends
		// on the new bottom edge.
		screen.resize(mc, 500, 300);
		mc.renderFrame();
		assertEquals(300, screen.bottom.bounds().bottom());
		assertEquals(500, screen.outer.bounds().width());
		assertTrue(screen.rootHost().layoutViolations().isEmpty());
	}

	@Test
	void tablePaintsOnlyVisibleRowsAndSortsByHeaderClicks() {
		Set<Integer> first = screen.paintedRows(mc);
		assertTrue(first.contains(0) && first.size() < 20, first.toString());

		Bounds body = screen.table.viewportBounds();
		mc.scroll(body.x() + 20, body.y() + 20, -3);
		Set<Integer> scrolled = screen.paintedRows(mc);
		assertFalse(scrolled.contains(0), scrolled.toString());
		assertTrue(scrolled.size() < 20);

		// price header: ascending, then descending; the first row is then the dearest
		Bounds b = screen.table.bounds();
		// The header band's right end, 30 pixels in and 4 down, hits the price column (index 1);
		// two clicks give ascending, then descending.
		click(mc, b.right() - 30, b.y() + 4);
		click(mc, b.right() - 30, b.y() + 4);
		assertEquals(1, screen.vm.sortColumn());
		assertFalse(screen.vm.sortAscending());
		// With unique prices the dearest row is id 27 at price 199, so the sorted first row is
		// known exactly.
		Row dearest = screen.rows.stream().max(Comparator.comparingLong(Row::price)).orElseThrow();
		// Fifty notches up returns the table to its top, so a click 2 pixels below the viewport
		// top lands on the first row.
		mc.scroll(body.x() + 20, body.y() + 20, 50);
		click(mc, body.x() + 20, body.y() + 2);
		assertEquals(Set.of(Integer.toString(dearest.id())), screen.vm.selectedRowKeys());
		assertTrue(screen.paintedRows(mc).contains(dearest.id()));
	}

	@Test
	void wheelScrollsInnermostPaneFirstThenItsParent() {
		Bounds body = screen.table.viewportBounds();
		mc.scroll(body.x() + 20, body.y() + 20, -1);
		assertTrue(screen.table.scrollY() > 0);
		assertEquals(0, screen.outer.scrollY());

		// The loop is bounded at 200 notches, so a table that never reaches `maxScrollY` fails the
		// assert below instead of looping forever.
		for (int i = 0; i < 200 && screen.table.scrollY() < screen.table.maxScrollY(); i++) {
			mc.scroll(body.x() + 20, body.y() + 20, -1);
		}
		assertEquals(screen.table.maxScrollY(), screen.table.scrollY());
		// With the table at its limit, this notch scrolls the outer pane instead.
		mc.scroll(body.x() + 20, body.y() + 20, -1);
		assertTrue(screen.outer.scrollY() > 0, "the pane takes over once the table is at its end");
	}

	@Test
	void popoverOpensBelowWhenItFitsAndAboveAtTheBottomEdge() {
		click(mc, screen.top.bounds());
		Bounds below = screen.rootHost().popovers().layer().popoverBounds();
		assertEquals(screen.top.bounds().bottom(), below.y());
		// arrows move the highlight, Enter picks; Escape closes the popover and nothing else
		mc.pressKey(GLFW.GLFW_KEY_DOWN, 0);
		mc.pressKey(GLFW.GLFW_KEY_DOWN, 0);
		mc.pressKey(GLFW.GLFW_KEY_ENTER, 0);
		assertEquals(2, screen.picked);
		assertFalse(screen.rootHost().popovers().isOpen());

		click(mc, screen.bottom.bounds());
		Bounds above = screen.rootHost().popovers().layer().popoverBounds();
		assertEquals(screen.bottom.bounds().y(), above.bottom());
		assertTrue(above.y() >= 0);
		// Escape with a popover open closes only the popover; the screen stays current.
		mc.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
		assertFalse(screen.rootHost().popovers().isOpen());
		assertSame(screen, mc.screen);
	}

	@Test
	void focusMovesWithClicksAndTabAndKeysGoToTheFocusedControl() {
		click(mc, screen.name.bounds());
		mc.typeText("abc");
		mc.pressKey(GLFW.GLFW_KEY_TAB, 0);
		mc.typeText("125");
		mc.pressKey(GLFW.GLFW_KEY_BACKSPACE, 0);
		assertEquals("abc", screen.name.rawValue());
		assertEquals("12", screen.price.rawValue());

		// Tab past the dropdown to the button; Enter presses it
		mc.pressKey(GLFW.GLFW_KEY_TAB, 0);
		mc.pressKey(GLFW.GLFW_KEY_TAB, 0);
		mc.pressKey(GLFW.GLFW_KEY_ENTER, 0);
		assertEquals(1, screen.pressed);

		// Escape first leaves a text field, then closes the screen
		click(mc, screen.price.bounds());
		// The first Escape only clears focus: the screen stays, and the typed `9` reaches no
		// field.
		mc.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
		assertSame(screen, mc.screen);
		mc.typeText("9");
		assertEquals("12", screen.price.rawValue());
		// With nothing focused, Escape closes the screen.
		mc.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
		assertNull(mc.screen);
	}
}
