/*
 * Builds the market screens' form pieces as GUI component trees: labelled fields, edit boxes,
 * dropdowns, steppers, text validators, and card and modal containers. Small builders feed the
 * larger ones. field puts a label above an input. card puts a section title above its children
 * inside a panel. The modal variants nest a column, an optional opaque panel and a scroll layout
 * inside card, then pin the card's size. Sizes go through ctx.unwrap().px and gaps come from
 * ctx.spacing(). Validators return an empty string for valid input and a message otherwise, which
 * validationHint can render; the class holds no state.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.MarketNumberFormat;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurParseResult;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ResponsiveGridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ItemIconNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SearchFieldNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.minecraft.network.chat.Component;

/**
 * Form building blocks: labelled fields, validation, numeric steppers and modal cards.
 */
public final class MarketFormFactory {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MarketFormFactory() {}

    /** Column count for form grids, derived from the horizontal density level (at most four). */
    public static int formColumns(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx) {
        // Levels 1 to 3 map to that many columns, and every other value falls to 4; for example
        // level 0, a negative level or level 7 all yield 4 columns.
        return switch (ctx.horizontalDensityLevel()) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            default -> 4;
        };
    }

    /** Strong section divider label. */
    public static GuiComponent section(String title) {
        // The id is built from title.hashCode(), so two sections with the same title get the same
        // id.
        return new LabelNode("section_" + title.hashCode(), Component.literal(title), false, true);
    }

    /** Compact label stacked above its input. */
    public static GuiComponent field(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String label,
            GuiComponent input) {
        List<GuiComponent> children = new ArrayList<>();
        // Label and column ids come from label.hashCode(), so two fields with the same label text
        // get identical ids, and a null label throws here.
        children.add(new LabelNode("lbl_" + label.hashCode(), Component.literal(label), true, false));
        children.add(input);
        // Extra-small spacing keeps the label close above its input.
        return new ColumnLayout("field_" + label.hashCode(), ctx.spacing().xs(), children);
    }

    /** Inline validation text (empty-safe). */
    public static GuiComponent validationHint(String message) {
        // Null or blank means valid. A label with empty text and the fixed id valid_ok is still
        // returned, so callers can always add the result to a layout.
        if (message == null || message.isBlank()) {
            return new LabelNode("valid_ok", Component.empty(), true, false);
        }
        return new LabelNode("valid_" + message.hashCode(), Component.literal(message), true, false);
    }

    /** Multi-column form grid; uses compact cells from density level 4 upwards. */
    public static GuiComponent formGrid(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx, String id, List<GuiComponent> fields) {
        // Compact cells switch on at density level 4 and above. formColumns also gives 4 columns
        // at level 0, but there the grid is not compact, so its minimum cell width is 180 rather
        // than 140.
        return formGrid(ctx, id, fields, ctx.horizontalDensityLevel() >= 4);
    }

    /** Form grid; set compact=true for a smaller minimum cell width. */
    public static GuiComponent formGrid(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx, String id, List<GuiComponent> fields, boolean compact) {
        int cols = formColumns(ctx);
        // The minimum cell width is a raw number (140 when compact, 180 otherwise) and is not
        // passed through px, unlike the heights elsewhere in this class.
        int minCell = compact ? 140 : 180;
        ResponsiveGridLayout grid = new ResponsiveGridLayout(id, ctx.spacing().sm(), 1, cols, minCell, fields);
        // Grow weight 0 keeps the grid from taking spare space in its parent.
        grid.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(0f)
                .build());
        return grid;
    }

    /** Form grid with an explicit column count (at least one). */
    public static GuiComponent formGrid(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx, String id, List<GuiComponent> fields, int columns) {
        // This overload uses a fixed minimum cell width of 120, smaller than both automatic
        // variants.
        int minCell = 120;
        // Math.max clamps the column count, so 0 or a negative value gives one column.
        ResponsiveGridLayout grid = new ResponsiveGridLayout(id, ctx.spacing().sm(), 1, Math.max(1, columns), minCell, fields);
        grid.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(0f)
                .build());
        return grid;
    }

    /** Numeric input for quantities and prices. */
    public static EditBoxNode numberField(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String value) {
        // The edit box's message text is the id itself.
        EditBoxNode field = new EditBoxNode(id, Component.literal(id));
        // A null value is written as an empty string.
        field.setValue(ctx.unwrap(), value == null ? "" : value);
        // Only the height is pinned: the preferred and minimum height are both px(24), so the box
        // cannot be laid out shorter. The width is passed as -1.
        int h = ctx.unwrap().px(24);
        field.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .prefSize(-1, h)
                .minSize(-1, h)
                .build());
        return field;
    }

    /**
     * Same shape as numberField, but it builds a RefreshingEditBoxNode with an empty message and
     * passes onRefresh to it. When that callback runs is decided by the node, not here.
     */
    public static RefreshingEditBoxNode refreshingNumberField(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String value,
            Runnable onRefresh) {
        RefreshingEditBoxNode field = new RefreshingEditBoxNode(id, Component.empty(), onRefresh);
        field.setValue(ctx.unwrap(), value == null ? "" : value);
        int h = ctx.unwrap().px(24);
        field.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .prefSize(-1, h)
                .minSize(-1, h)
                .build());
        return field;
    }

    /**
     * Index 0 is Each and index 1 is Total. totalPrice=true preselects Total, and a pick is mapped
     * back to a boolean, so choosing Total calls onSelect(true) and Each calls onSelect(false).
     */
    public static GuiComponent offerModeDropdown(String id, boolean totalPrice, Consumer<Boolean> onSelect) {
        String[] labels = {"Each", "Total"};
        int index = totalPrice ? 1 : 0;
        return new SelectDropdownNode(id, labels, index, idx -> onSelect.accept(idx == 1));
    }

    /**
     * MarketDurationPresets handles both directions. selectedSeconds is turned into the
     * preselected index, and a chosen index is turned back into that preset's seconds before
     * onSelect runs.
     */
    public static GuiComponent durationPresetDropdown(String id, long selectedSeconds, LongConsumer onSelect) {
        return new SelectDropdownNode(
                id,
                MarketDurationPresets.LABELS,
                MarketDurationPresets.indexOfPreset(selectedSeconds),
                idx -> onSelect.accept(MarketDurationPresets.presetAt(idx)));
    }

    /**
     * Built the same way as numberField: the id is the message, a null value becomes "" and the
     * height is pinned to px(24).
     */
    public static EditBoxNode textField(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String value) {
        EditBoxNode field = new EditBoxNode(id, Component.literal(id));
        field.setValue(ctx.unwrap(), value == null ? "" : value);
        int h = ctx.unwrap().px(24);
        field.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .prefSize(-1, h)
                .minSize(-1, h)
                .build());
        return field;
    }

    /** Labelled minus / value / plus stepper row. */
    public static GuiComponent quantityStepper(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String label,
            long value,
            Runnable onMinus,
            Runnable onPlus) {
        List<GuiComponent> row = new ArrayList<>();
        // The minus button shows U+2212, the typographic minus sign, rather than an ASCII hyphen.
        row.add(new ButtonNode(id + "_minus", Component.literal("\u2212"), onMinus,
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY));
        // The number is static text built from the value argument. Its preferred size is 48 by 20,
        // and these numbers are not passed through px.
        row.add(new LabelNode(id + "_value", Component.literal(Long.toString(value)), true, false)
                .withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                        .prefSize(48, 20)
                        .build()));
        row.add(new ButtonNode(id + "_plus", Component.literal("+"), onPlus,
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY));
        // Wrapping the row in field() places the label text above the minus, value and plus row.
        return field(ctx, label, new RowLayout(id + "_stepper", ctx.spacing().xs(), row));
    }

    public static GuiComponent sortDropdown(
            String id,
            String[] labels,
            String[] values,
            String selected,
            Consumer<String> onSelect) {
        // Index 0 is preselected when selected is not among values, including when it is null. If
        // values holds duplicates, the first match wins.
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(selected)) {
                index = i;
                break;
            }
        }
        // The callback reads values[idx], so labels must line up one to one with values and must
        // not outnumber them.
        return new SelectDropdownNode(id, labels, index, idx -> onSelect.accept(values[idx]));
    }

    public static CheckboxNode activeOnlyToggle(String id, boolean checked, Runnable onToggle) {
        // The checkbox's new state is dropped and onToggle gets no argument, so the caller has to
        // keep track of the flag itself.
        return new CheckboxNode(id, Component.literal("Active only"), checked, value -> onToggle.run());
    }

    public static SearchFieldNode searchField(String id, String hint, String value, String[] suggestions, Runnable onApply) {
        // The typed query is likewise not passed to onApply. The field starts out holding value.
        return new SearchFieldNode(id, Component.literal(hint), suggestions, query -> onApply.run()).initialValue(value);
    }

    /** Positive whole-number validation helper for price/quantity fields. */
    public static String positiveNumberValidation(String raw) {
        // Empty string means valid. For example, "0" or "-3" gives "Must be greater than 0". Any
        // text that MarketNumberFormat.parseLong rejects with NumberFormatException gives "Enter a
        // valid number".
        try {
            long v = MarketNumberFormat.parseLong(raw.trim());
            return v > 0L ? "" : "Must be greater than 0";
        } catch (NumberFormatException ex) {
            return "Enter a valid number";
        }
    }
    public static String spurAmountValidation(String raw) {
        // Blank or null input is reported before any parsing. Other text is trimmed and handed to
        // SpurInputParser, whose error text is returned unchanged.
        if (raw == null || raw.isBlank()) {
            return "Enter an amount";
        }
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(raw.trim());
        return parsed.ok() ? "" : parsed.error();
    }

    /** Edit box only (no layout row). */
    public static EditBoxNode spurEditBox(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String value) {
        // The message text is the fixed word Amount instead of the id.
        EditBoxNode field = new EditBoxNode(id, Component.literal("Amount"));
        field.setValue(ctx.unwrap(), value == null ? "" : value);
        int h = ctx.unwrap().px(24);
        // Grow weight 1 lets the box take the width left beside the icon when it is placed in
        // spurAmountInput.
        field.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(1f)
                .prefSize(-1, h)
                .minSize(-1, h)
                .build());
        return field;
    }

    /** Spur icon and amount field in one fixed-height row. */
    public static GuiComponent spurAmountInput(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            GuiComponent field) {
        int h = ctx.unwrap().px(24);
        // The item icon is drawn at size 16 and gets a preferred width of px(18) and the row's
        // height.
        ItemIconNode icon = new ItemIconNode(id + "_spur_icon", MarketUiCells.spurStack(), 16);
        icon.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .prefSize(ctx.unwrap().px(18), h)
                .build());
        RowLayout row = new RowLayout(id + "_spur_row", ctx.spacing().xs(), java.util.List.of(icon, field));
        // Preferred and minimum height are both px(24), the same height as the edit boxes, so the
        // icon and the field share one fixed-height row.
        row.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .prefSize(-1, h)
                .minSize(-1, h)
                .build());
        return row;
    }

    /** Refreshing amount edit box (no icon row). */
    public static RefreshingEditBoxNode refreshingSpurField(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String value,
            Runnable onRefresh) {
        // Like refreshingNumberField, but with the Amount message and grow weight 1, so it fits
        // into the spur icon row.
        RefreshingEditBoxNode field = new RefreshingEditBoxNode(id, Component.literal("Amount"), onRefresh);
        field.setValue(ctx.unwrap(), value == null ? "" : value);
        int h = ctx.unwrap().px(24);
        field.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(1f)
                .prefSize(-1, h)
                .minSize(-1, h)
                .build());
        return field;
    }

    /** Amount field with spur icon in one row. */
    public static GuiComponent spurField(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String value) {
        // Both helpers get the same id. The row and the icon add suffixes to it, so their ids
        // differ from the box's id.
        return spurAmountInput(ctx, id, spurEditBox(ctx, id, value));
    }

    /** Icon row around an existing refreshing edit box. */
    public static GuiComponent refreshingSpurAmountInput(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            RefreshingEditBoxNode field) {
        // Only narrows the parameter type; the row is built by spurAmountInput as for any other
        // field.
        return spurAmountInput(ctx, id, field);
    }

    /** Fixed filter header above a growing table body. */
    public static GuiComponent stickyTableTab(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            GuiComponent filters,
            GuiComponent table) {
        // The caller's filters and table components get their constraints set here. The filters
        // get grow 0 and the table gets grow 1, so spare height goes to the table.
        filters.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(0f)
                .build());
        table.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(1f)
                .build());
        // The column and then the outer panel also get grow 1, so the spare height reaches the
        // table through every level of nesting.
        ColumnLayout body = new ColumnLayout(id + "_col", ctx.spacing().sm(), List.of(filters, table));
        body.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(1f)
                .build());
        return new PanelNode(id, body, false).withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(1f)
                .build());
    }

    /** Fixed filter header (stacked rows) above a growing table body. */
    public static GuiComponent stickyTableTab(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            List<GuiComponent> filterRows,
            GuiComponent table) {
        // Filter rows are stacked with small spacing. The resulting column goes through the other
        // overload, which sets grow 0 on it again.
        ColumnLayout filters = new ColumnLayout(id + "_filters", ctx.spacing().sm(), filterRows);
        filters.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(0f)
                .build());
        return stickyTableTab(ctx, id, filters, table);
    }

    /** Min/max bound validation. */
    public static String rangeValidation(String raw, long min, long max) {
        // The positive-number check runs first; any failure returns its message, and min and max
        // are never looked at.
        String base = positiveNumberValidation(raw);
        if (!base.isEmpty()) {
            return base;
        }
        // Only after that check passes is the trimmed text parsed again, this time with
        // Long.parseLong.
        long v = Long.parseLong(raw.trim());
        // Both bounds are inclusive. With min 1 and max 64, "64" passes and "65" gets "Must be
        // between 1 and 64". Because the positive check comes first, even a min of 0 never admits
        // "0".
        if (v < min || v > max) {
            return "Must be between " + min + " and " + max;
        }
        return "";
    }

    /** Card wrapper for form sections. */
    public static GuiComponent card(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String title,
            List<GuiComponent> children) {
        List<GuiComponent> stack = new ArrayList<>();
        // The section title is always first, ahead of the children, in a small-spaced column
        // inside a panel built with the flag set to true.
        stack.add(section(title));
        stack.addAll(children);
        return new PanelNode(id, new ColumnLayout(id + "_col", ctx.spacing().sm(), stack), true);
    }

    /** Modal card for overlays; same layout as a plain card. */
    public static GuiComponent modalCard(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String title,
            List<GuiComponent> children) {
        // Plain alias of card. Size constraints are left to callers, for example compactConfirm.
        return card(ctx, id, title, children);
    }

    /**
     * Wide modal — min size 3× default card width and 4× default card height (pixel-based so it scales with GUI size).
     * Children are placed in a grow-filling PanelNode.
     */
    public static GuiComponent wideModalCard(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String title,
            List<GuiComponent> children) {
        // Children sit in a grow-1 column inside an opaque grow-1 panel. That panel is the card's
        // only child after the title, so the body fills whatever size the card ends up with.
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout column =
                new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout(id + "_col", ctx.spacing().sm(), children);
        column.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder().grow(1f).build());
        PanelNode panel = new PanelNode(id + "_opaque", column, true);
        panel.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder().grow(1f).build());
        GuiComponent card = card(ctx, id, title, List.of(panel));
        // Worked example with px(n) = n: the minimum and preferred size come to 200 × 3 by 120 ×
        // 4, which is 600 by 480, and the card may grow beyond that.
        int defaultMinW = ctx.unwrap().px(200);
        int defaultMinH = ctx.unwrap().px(120);
        card.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .minSize(defaultMinW * 3, defaultMinH * 4)
                .prefSize(defaultMinW * 3, defaultMinH * 4)
                .grow(1f)
                .build());
        return card;
    }

    /**
     * Vertically-expanded non-scrollable modal for forms with many fields.
     * Size = 2× default card width and 4× default card height, pixel-based.
     */
    public static GuiComponent expandedModalCard(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String title,
            List<GuiComponent> children) {
        GuiComponent card = card(ctx, id, title, children);
        // With px(n) = n this gives 400 by 480: the same height as wideModalCard but two thirds of
        // its width. No scroll layout is added around the children.
        int defaultMinW = ctx.unwrap().px(200);
        int defaultMinH = ctx.unwrap().px(120);
        // Min 2× wide, 4× tall
        card.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .minSize(defaultMinW * 2, defaultMinH * 4)
                .prefSize(defaultMinW * 2, defaultMinH * 4)
                .grow(1f)
                .build());
        return card;
    }

    /**
     * Compact scrollable modal with capped width, for simple modals.
     */
    public static GuiComponent compactModalCard(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String title,
            List<GuiComponent> children) {
        // The children go into modalScroll. The card prefers a width of px(380) and is capped at
        // px(420); its height is passed as -1.
        GuiComponent scroll = modalScroll(ctx, id + "_scroll", children);
        GuiComponent card = card(ctx, id, title, List.of(scroll));
        card.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .prefSize(ctx.unwrap().px(380), -1)
                .maxSize(ctx.unwrap().px(420), -1)
                .grow(1f)
                .build());
        return card;
    }

    /** Opaque scroll container — column is wrapped in an opaque PanelNode before scrolling. */
    public static GuiComponent opaqueModalScroll(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            List<GuiComponent> children) {
        // Unlike modalScroll, an opaque panel sits between the column and the scroll layout. All
        // three layers get grow 1, so the scroll area fills the space the card gives it.
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout column =
                new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout(id + "_col", ctx.spacing().sm(), children);
        column.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder().grow(1f).build());
        PanelNode panel = new PanelNode(id + "_opaque", column, true);
        panel.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder().grow(1f).build());
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout scroll =
                new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout(id + "_scroll", panel);
        scroll.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder().grow(1f).build());
        return scroll;
    }

    /**
     * Auction form modal — width is the larger of 480px and 2× default card width, height
     * 3× default card height.  Children are placed in an opaque panel inside a scroll container.
     */
    public static GuiComponent auctionFormModalCard(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String title,
            List<GuiComponent> children) {
        int defaultMinW  = ctx.unwrap().px(200);
        int defaultMinH  = ctx.unwrap().px(120);
        // With px(n) = n, modalH = 120 × 3.0 = 360, and modalW = max(480, 400) = 480. The px(480)
        // floor wins whenever it exceeds twice px(200).
        int modalH = (int)(defaultMinH * 3.0);
        int modalW = Math.max(ctx.unwrap().px(480), defaultMinW * 2);
        GuiComponent scroll = opaqueModalScroll(ctx, id + "_scroll", children);
        GuiComponent card = card(ctx, id, title, List.of(scroll));
        // The minimum and preferred size are both 480 by 360. The maximum allows px(40) more width
        // and px(80) more height (520 by 440), and grow 0 keeps the card from taking spare space.
        card.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .minSize(modalW, modalH)
                .prefSize(modalW, modalH)
                        .maxSize(modalW + ctx.unwrap().px(40), modalH + ctx.unwrap().px(80))
                        .grow(0f)
                        .build());
        return card;
    }

    /** Compact confirm modal body. */
    public static GuiComponent compactConfirm(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            String title,
            String body,
            String confirmLabel,
            Runnable onConfirm,
            Runnable onCancel) {
        // The body text comes first, then one row holding the confirm and Cancel buttons.
        List<GuiComponent> stack = List.of(
                new LabelNode(id + "_body", Component.literal(body), true, false),
                new RowLayout(id + "_actions", ctx.spacing().sm(), List.of(
                        new ButtonNode(id + "_yes", Component.literal(confirmLabel), () -> {
                            // The confirm button runs onCancel first and then onConfirm; the
                            // Cancel button runs only onCancel.
                            onCancel.run();
                            onConfirm.run();
                        }, com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.DANGER),
                        new ButtonNode(id + "_no", Component.literal("Cancel"), onCancel,
                                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY))));
        GuiComponent card = modalCard(ctx, id + "_card", title, stack);
        // Preferred width is px(360), capped at px(420); the height is passed as -1 and grow is 0.
        card.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .prefSize(ctx.unwrap().px(360), -1)
                .maxSize(ctx.unwrap().px(420), -1)
                .grow(0f)
                .build());
        return card;
    }

    /** Scroll wrapper for long card bodies. */
    public static GuiComponent modalScroll(
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext ctx,
            String id,
            List<GuiComponent> children) {
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout column =
                new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout(id + "_col", ctx.spacing().sm(), children);
        // The column grows to fill the scroll layout, and the scroll layout grows to fill its
        // parent.
        column.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(1f)
                .build());
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout scroll =
                new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout(id + "_scroll", column);
        scroll.withConstraints(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints.builder()
                .grow(1f)
                        .build());
        return scroll;
    }

    /** Writes the decremented value (at least 1) into the draft field. */
    public static void wireStepperDraft(
            MarketActionFactory actions,
            com.melvatra.createauctionhouse.market.domain.AdminActionCategory category,
            String target,
            long current,
            LongConsumer nextValue) {
        // Example: current 5 writes 4, while current 1 or 0 writes 1. The target and an empty
        // string are passed as the second and third arguments to updateDraftField.
        actions.updateDraftField(category, target, "", Math.max(1L, current - 1L));
    }
}
