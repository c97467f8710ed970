package com.melvatra.createauctionhouse.market.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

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
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableColumn;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuiFrameworkRulesTest {
	record Row(int id, String name, long price) {
	}

	static final class RulesScreen extends LegacyModernScreenHost {
		final List<Row> rows = new ArrayList<>();
		final TableViewModel vm = new TableViewModel(() -> {});
		EditBoxNode name;
		EditBoxNode price;
		SelectDropdownNode top;
		SelectDropdownNode bottom;
		VirtualTable<Row> table;
		ScrollLayout outer;
		int pressed;
		int picked = -1;

		RulesScreen() {
			super(Component.literal("Rules"));
			for (int i = 0; i < 200; i++) {
				rows.add(new Row(i, "Item " + i, (i * 37L) % 200));
			}
		}

		@Override
		protected GuiComponent compose(ModernScreenContext context) {
			name = new EditBoxNode("name", Component.literal("Name"));
			price = new EditBoxNode("price", Component.literal("Price"));
			top = new SelectDropdownNode("top", new String[] {"A", "B", "C"}, 0, i -> picked = i);
			ButtonNode go = new ButtonNode("go", Component.literal("Go"), () -> pressed++, ActionDescriptor.ActionStyle.PRIMARY);
			RowLayout toolbar = new RowLayout("toolbar", 4, List.of(name, price, top, go));
			table = new VirtualTable<>("rows", List.of(
					TableColumn.text("name", Component.literal("Name"), 2, false, true, r -> Component.literal(r.name())),
					TableColumn.text("price", Component.literal("Price"), 1, true, true, r -> Component.literal(Long.toString(r.price())))),
					new TableDataSource<>() {
						@Override
						public List<Row> rows() {
							return rows;
						}

						@Override
						public String rowKey(Row row) {
							return Integer.toString(row.id());
						}

						@Override
						public Component cell(ColumnDescriptor column, Row row) {
							return Component.literal(column.id().equals("price") ? Long.toString(row.price()) : row.name());
						}
					}, VirtualTable.TableStyle.COMPACT_ADMIN);
			table.bind(vm, rootHost());
			table.withConstraints(LayoutConstraints.builder().prefSize(-1, 160).build());
			GuiComponent filler = new LabelNode("filler", Component.literal("end"), true, false)
					.withConstraints(LayoutConstraints.builder().prefSize(-1, 300).build());
			outer = new ScrollLayout("outer", new ColumnLayout("outer_body", 4, List.of(table, filler)));
			outer.withConstraints(LayoutConstraints.builder().grow(1).build());
			bottom = new SelectDropdownNode("bottom", new String[] {"X", "Y", "Z", "W"}, 0, i -> {});
			return new ColumnLayout("root", 4, List.of(toolbar, outer, bottom));
		}
	}

	RulesScreen screen;
	Minecraft mc = Minecraft.getInstance();

	@BeforeEach
	void open() {
		screen = new RulesScreen();
		mc.setScreen(screen);
		mc.renderFrame();
	}

	@Test
	void explore() {
		System.out.println("screen " + screen.width + "x" + screen.height);
		for (GuiComponent c : List.<GuiComponent>of(screen.name, screen.price, screen.top, screen.table, screen.outer, screen.bottom)) {
			System.out.println(c.id() + " " + c.bounds());
		}
		System.out.println(screen.rootHost().layoutViolations());
		System.out.println(FrameworkProfiler.summaryLine());
	}
}
