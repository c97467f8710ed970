/*
 * Shows the local player's main inventory as a fixed grid of item slots, merging stacks that share
 * an item and component patch into one entry. A left click selects an entry and the scroll wheel
 * pages through entries beyond the grid. refreshEntries rebuilds the list from the live inventory
 * inside the getters, measure, render and hover checks, so the grid follows inventory changes
 * without any notification; it also repairs the selection and scroll offset. The selection is
 * stored as a stack key, not an index, so it survives reordering and falls back to the first entry
 * when it goes stale. Callers read it through selectedItemId, selectedStack, selectedCount or
 * appendSelectedStackTo.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.platform.ItemStackCodec;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class InventoryItemGridNode extends GuiComponent {
    /**
     * Hard caps: the constructor clamps the grid into 1..4 rows and 1..9 columns.
     */
    private static final int MAX_COLUMNS = 9;
    private static final int MAX_ROWS = 4;
    private final int maxRows;
    private final int maxColumns;
    private final float cellScale;
    private final Runnable onSelectionChanged;
    private final List<ItemEntry> entries = new ArrayList<>();
    /**
     * Empty means no selection; otherwise it is matched against ItemEntry.stackKey.
     */
    private String selectedStackKey = "";
    /**
     * Index of a visible slot, not of an entry; -1 means no slot is hovered.
     */
    private int hoverSlot = -1;
    /** Index into the inventory entries of the first visible slot (scroll offset). */
    private int scrollOffset;

    public InventoryItemGridNode(String id, int rows, int columns) {
        this(id, rows, columns, 1.0F, null);
    }

    public InventoryItemGridNode(String id, int rows, int columns, Runnable onSelectionChanged) {
        this(id, rows, columns, 1.0F, onSelectionChanged);
    }

    public InventoryItemGridNode(String id, int rows, int columns, float cellScale, Runnable onSelectionChanged) {
        super(id);
        // For example, rows 6 and columns 0 become 4 rows and 1 column.
        this.maxRows = Math.max(1, Math.min(rows, MAX_ROWS));
        this.maxColumns = Math.max(1, Math.min(columns, MAX_COLUMNS));
        // A zero or negative scale falls back to 1.
        this.cellScale = cellScale > 0.0F ? cellScale : 1.0F;
        this.onSelectionChanged = onSelectionChanged;
        this.withConstraints(LayoutConstraints.builder().grow(0.0F).build());
    }

    public String selectedItemId() {
        refreshEntries();
        if (selectedStackKey.isBlank()) {
            return entries.isEmpty() ? "" : entries.get(0).itemId();
        }
        for (ItemEntry entry : entries) {
            if (entry.stackKey().equals(selectedStackKey)) return entry.itemId();
        }
        // Returns an empty string when the key matches no current entry.
        return "";
    }

    public ItemStack selectedStack() {
        refreshEntries();
        for (ItemEntry entry : entries) {
            // The copy has a count of 1, because entries store single-item copies; selectedCount
            // gives the quantity.
            if (entry.stackKey().equals(selectedStackKey)) return entry.stack().copy();
        }
        return entries.isEmpty() ? ItemStack.EMPTY : entries.get(0).stack().copy();
    }

    /**
     * A null tag or an empty selection leaves data untouched. The full serialized stack is written
     * under "item_stack" only while a client level exists, since it needs registry access. The
     * registry id goes under "itemId" in either case.
     */
    public void appendSelectedStackTo(CompoundTag data) {
        if (data == null) return;
        ItemStack stack = selectedStack();
        if (stack.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            data.put("item_stack", ItemStackCodec.saveStackTag(mc.level.registryAccess(), stack));
        }
        data.putString("itemId", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    public int selectedCount() {
        refreshEntries();
        for (ItemEntry entry : entries) {
            if (entry.stackKey().equals(selectedStackKey)) return entry.totalCount();
        }
        // Returns the total across all merged stacks, or 1 when the inventory is empty.
        return entries.isEmpty() ? 1 : entries.get(0).totalCount();
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        refreshEntries();
        int gap = ctx.spacing(2);
        int cell = cellSize(ctx);
        int cols = usedColumns();
        int gridRows = usedRows();
        // For example, 9 columns with cell 18 and gap 2 give 9*18 + 8*2 = 178.
        int gridW = cols * cell + gap * Math.max(0, cols - 1);
        int gridH = gridRows * cell + gap * Math.max(0, gridRows - 1);
        int labelGap = ctx.spacing(4);
        // One extra line is reserved for the scroll hint only when entries exceed the grid
        // capacity.
        int scrollHint = needsScroll() ? ctx.font().lineHeight : 0;
        int height = gridH + labelGap + ctx.font().lineHeight + scrollHint;
        return Size.of(gridW, height);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        // Hover is recomputed from the context mouse each tick, and layout is marked dirty only
        // when it changes.
        int next = resolveHoverSlot(ctx, ctx.mouseX(), ctx.mouseY());
        if (next != hoverSlot) {
            hoverSlot = next;
            markLayoutDirty();
        }
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        refreshEntries();
        // Clamped before drawing because the inventory may have shrunk since the last scroll.
        clampScroll();
        Bounds b = bounds();
        int gap = ctx.spacing(2);
        int cell = cellSize(ctx);
        int cols = usedColumns();
        hoverSlot = resolveHoverSlot(ctx, ctx.mouseX(), ctx.mouseY());
        int gridH = usedRows() * cell + gap * Math.max(0, usedRows() - 1);
        int capacity = visibleCapacity();
        // Every slot up to capacity is drawn, and slots past the last entry are drawn empty, so
        // the grid keeps its shape.
        for (int i = 0; i < capacity; i++) {
            int entryIndex = scrollOffset + i;
            Bounds slot = slotBounds(b, gap, cell, cols, i);
            boolean hasEntry = entryIndex < entries.size();
            boolean hovered = hasEntry && i == hoverSlot;
            boolean selected = hasEntry && entries.get(entryIndex).stackKey().equals(selectedStackKey);
            // Fill priority: surface for empty slots, then accent if selected, then hover colour,
            // then elevated surface.
            int fill = !hasEntry ? ctx.theme().surface()
                    : selected ? ctx.theme().accent()
                    : hovered ? ctx.theme().hover()
                    : ctx.theme().surfaceElevated();
            RoundRects.fill(graphics, slot.x(), slot.y(), slot.width(), slot.height(), ctx.theme().radiusSmall(), fill);
            int border = !hasEntry ? ctx.theme().borderStrong()
                    : selected || hovered ? ctx.theme().focusRing() : ctx.theme().borderStrong();
            RoundRects.plate(graphics, slot.x(), slot.y(), slot.width(), slot.height(), ctx.theme().radiusSmall(), 0, border);
            if (hasEntry) {
                ItemStack stack = entries.get(entryIndex).stack();
                // The 16x16 item icon is centred in the cell.
                int ix = slot.x() + (slot.width() - 16) / 2;
                int iy = slot.y() + (slot.height() - 16) / 2;
                // The overlay number is the largest single stack, not the total, and it is hidden
                // (null) for a count of 1.
                String deco = entries.get(entryIndex).stackCount() > 1 ? Integer.toString(entries.get(entryIndex).stackCount()) : null;
                graphics.renderItem(stack, ix, iy);
                graphics.renderItemDecorations(ctx.font(), stack, ix, iy, deco);
            }
        }
        // After refreshEntries has run, "No item selected" appears only when the inventory has no
        // entries; otherwise the label shows the item name and its total count.
        String selectedLabel = selectedStackKey.isBlank() && entries.isEmpty()
                ? "No item selected"
                : MarketUiFormatters.itemLabel(selectedItemId()) + "  ·  " + selectedCount() + " in inventory";
        int labelY = b.y() + gridH + ctx.spacing(4);
        graphics.drawString(ctx.font(), selectedLabel, b.x(), labelY, ctx.theme().textPrimary(), false);
        if (needsScroll()) {
            // For example, 40 entries, capacity 36 and offset 2 give "Scroll for 4 more · 3–38 of
            // 40".
            int hidden = entries.size() - visibleCapacity();
            String scrollLabel = "Scroll for " + hidden + " more · " + (scrollOffset + 1)
                    + "–" + Math.min(entries.size(), scrollOffset + visibleCapacity()) + " of " + entries.size();
            graphics.drawString(ctx.font(), scrollLabel, b.x(), labelY + ctx.font().lineHeight + 2, ctx.theme().textMuted(), false);
        }
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // Hover is updated before the bounds test, so moving outside resets it to -1.
        hoverSlot = resolveHoverSlot(ctx, mouseX, mouseY);
        if (!bounds().contains(mouseX, mouseY)) return false;
        out.add(new HitTarget(this, zIndex()));
        return true;
    }

    @Override
    protected boolean isInteractive() {
        return true;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (button != 0 || !bounds().contains((int) mouseX, (int) mouseY)) return false;
        refreshEntries();
        int gap = ctx.spacing(2);
        int cell = cellSize(ctx);
        int cols = usedColumns();
        // This is a slot index in the visible window; scrollOffset turns it into an entry index.
        int idx = slotIndexAt(bounds(), gap, cell, cols, mouseX, mouseY);
        if (idx >= 0) {
            int entryIndex = scrollOffset + idx;
            if (entryIndex < entries.size()) {
                String next = entries.get(entryIndex).stackKey();
                // Clicking the entry that is already selected neither marks layout dirty nor runs
                // the callback.
                if (!next.equals(selectedStackKey)) {
                    selectedStackKey = next;
                    markLayoutDirty();
                    if (onSelectionChanged != null) {
                        onSelectionChanged.run();
                    }
                }
            }
            return true;
        }
        // Clicks on the padding between slots or on the selection label are still consumed.
        return true;
    }

    @Override
    public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double delta) {
        if (!bounds().contains((int) mouseX, (int) mouseY) || !needsScroll()) return false;
        // Only the sign of delta is used, so each event moves exactly one entry (not one row),
        // shifting every slot by one position.
        int step = (int) Math.signum(-delta); // positive delta moves toward the start
        if (step == 0) return false;
        int next = scrollOffset + step;
        int maxOffset = Math.max(0, entries.size() - visibleCapacity());
        // Scrolling past either end returns false, leaving the event unconsumed for other
        // handlers.
        if (next < 0 || next > maxOffset) {
            return false;
        }
        scrollOffset = next;
        // The slot under the cursor now holds a different entry, so hover is cleared until the
        // next tick recomputes it.
        hoverSlot = -1;
        markLayoutDirty();
        return true;
    }

    private int visibleCapacity() {
        return usedRows() * usedColumns();
    }

    private int visibleSlotCount() {
        // This is the number of slots holding entries. For example, 40 entries, offset 4 and
        // capacity 36 give 36. A negative result makes slotIndexAt test no slots.
        return Math.min(entries.size() - scrollOffset, visibleCapacity());
    }

    private boolean needsScroll() {
        return entries.size() > visibleCapacity();
    }

    private void clampScroll() {
        // The largest offset is entries minus capacity, so the last window is always full.
        int maxOffset = Math.max(0, entries.size() - visibleCapacity());
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private int usedColumns() {
        if (entries.isEmpty()) {
            return Math.min(MAX_COLUMNS, maxColumns);
        }
        return maxColumns;
    }

    private int usedRows() {
        return maxRows;
    }

    private int resolveHoverSlot(GuiContext ctx, int mouseX, int mouseY) {
        refreshEntries();
        // Returns -1 when the node is hidden, has empty bounds or the mouse is outside.
        if (!isVisible() || bounds().isEmpty() || !bounds().contains(mouseX, mouseY)) return -1;
        int gap = ctx.spacing(2);
        int cell = cellSize(ctx);
        return slotIndexAt(bounds(), gap, cell, usedColumns(), mouseX, mouseY);
    }

    private int cellSize(GuiContext ctx) {
        // At least 18 pixels, so a 16-pixel icon always fits; for example, px(18)=27 with scale
        // 1.5 rounds 40.5 to 41.
        return Math.max(18, Math.round(ctx.px(18) * cellScale));
    }

    private Bounds slotBounds(Bounds area, int gap, int cell, int cols, int index) {
        // Row-major: index 10 with 9 columns lands in column 1, row 1.
        int col = index % cols;
        int row = index / cols;
        int x = area.x() + col * (cell + gap);
        int y = area.y() + row * (cell + gap);
        return new Bounds(x, y, cell, cell);
    }

    private int slotIndexAt(Bounds area, int gap, int cell, int cols, double mouseX, double mouseY) {
        // Only slots that hold entries are tested, so empty trailing slots return -1.
        int limit = visibleSlotCount();
        for (int i = 0; i < limit; i++) {
            if (slotBounds(area, gap, cell, cols, i).contains((int) mouseX, (int) mouseY)) return i;
        }
        return -1;
    }

    private void refreshEntries() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            entries.clear();
            selectedStackKey = "";
            scrollOffset = 0;
            return;
        }
        Inventory inv = mc.player.getInventory();
        Map<String, ItemEntry> merged = new LinkedHashMap<>();
        // Scans only the main inventory list, so armour and offhand stacks are ignored.
        for (ItemStack stack : inv.items) {
            if (stack.isEmpty()) continue;
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String key = stackKey(stack);
            ItemEntry old = merged.get(key);
            if (old == null) {
                ItemStack copy = stack.copy();
                copy.setCount(1);
                merged.put(key, new ItemEntry(key, itemId, copy, stack.getCount(), stack.getCount()));
            } else {
                // Keeps the first stack's copy, the largest single count and the running sum; for
                // example, stacks of 64 and 10 give stackCount 64 and totalCount 74.
                merged.put(key, new ItemEntry(key, itemId, old.stack(), Math.max(old.stackCount(), stack.getCount()), old.totalCount() + stack.getCount()));
            }
        }
        entries.clear();
        entries.addAll(merged.values());
        clampScroll();
        // A blank selection defaults to the first entry, and a key no longer present is replaced
        // by the first entry or cleared.
        if (selectedStackKey.isBlank() && !entries.isEmpty()) selectedStackKey = entries.get(0).stackKey();
        if (!selectedStackKey.isBlank() && entries.stream().noneMatch(e -> e.stackKey().equals(selectedStackKey))) {
            selectedStackKey = entries.isEmpty() ? "" : entries.get(0).stackKey();
        }
    }

    private static String stackKey(ItemStack stack) {
        // The key joins the registry id with a hex hash of the component patch, so the same item
        // with different components becomes a separate entry.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "#" + Integer.toHexString(stack.getComponentsPatch().hashCode());
    }

    /**
     * stack is a count-1 representative, stackCount the largest single stack, and totalCount the
     * sum over all merged stacks.
     */
    private record ItemEntry(String stackKey, String itemId, ItemStack stack, int stackCount, int totalCount) {}
}
