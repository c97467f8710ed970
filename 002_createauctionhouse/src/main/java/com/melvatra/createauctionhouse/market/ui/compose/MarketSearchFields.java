/*
 * Builds the search and filter text fields used in the market filter row. Every factory wraps a
 * hint or label in a literal component, attaches a suggestion source, and copies a non-blank
 * initial value into the field before layout constraints are set. The item-based fields share one
 * fallback chain that turns an id into a label and one lookup that turns an id into an icon stack.
 * All heights come from the same helper, so every field in the row has the same height.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.platform.CatalogItemKeys;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionSources;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SearchFieldNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Searchable text fields for the market filter row. */
public final class MarketSearchFields {
    private MarketSearchFields() {
    }

    /**
     * Every factory reads its height here, so changing this one value changes the height of all
     * fields in the row together.
     */
    private static int fieldHeight(ModernScreenContext ctx) {
        return ctx.unwrap().px(24);
    }

    /**
     * Tries three labels in order: the resolved stack's hover name, then a non-blank catalog
     * label, then the id formatted into words. For example, an id that gives an empty stack and a
     * blank catalog label, such as "mod:iron_rod", ends up as "Iron Rod".
     */
    static String itemOptionLabel(String key) {
        ItemStack stack = MarketUiCells.stackForId(key);
        if (!stack.isEmpty()) {
            return stack.getHoverName().getString();
        }
        String catalog = CatalogItemKeys.labelForKey(key);
        if (!catalog.isBlank()) {
            return catalog;
        }
        return MarketUiFormatters.itemLabel(key);
    }

    /**
     * Passes a null change listener, for callers that only read the field's value later.
     */
    public static SearchFieldNode itemId(ModernScreenContext ctx, String id, String label, MarketUiState state,
            String initial) {
        return itemId(ctx, id, label, state, initial, null);
    }

    public static SearchFieldNode itemId(ModernScreenContext ctx, String id, String label, MarketUiState state,
            String initial, Consumer<String> onChanged) {
        SearchFieldNode field = new SearchFieldNode(
                id,
                Component.literal(label),
                MarketSuggestionProvider.itemSearchSource(state),
                onChanged);
        // Suggestion entries are item ids, so they are shown by label and stack icon rather than
        // as raw ids.
        field.optionLabel(MarketSearchFields::itemOptionLabel);
        field.optionIcon(MarketUiCells::stackForId);
        // Null or blank initial values are skipped, so the field starts at whatever the node sets
        // by default.
        if (initial != null && !initial.isBlank()) {
            field.setTextValue(ctx.unwrap(), initial);
        }
        // Fixed preferred width with no grow, unlike the filter variants below, which stretch to
        // fill the row.
        field.withConstraints(LayoutConstraints.builder()
                .prefSize(ctx.unwrap().px(320), fieldHeight(ctx))
                .minSize(ctx.unwrap().px(200), fieldHeight(ctx))
                .build());
        return field;
    }

    /**
     * A plain edit box whose callback sends the current raw text to onQueryChanged on each
     * refresh; a null listener makes the callback do nothing.
     */
    public static RefreshingEditBoxNode tableFilter(ModernScreenContext ctx, String id, String hint, String initial,
            Consumer<String> onQueryChanged) {
        // A one-element array acts as a mutable holder, because the lambda has to read the node
        // that is still being built and a local variable cannot be referenced before it is
        // assigned.
        RefreshingEditBoxNode[] fieldRef = new RefreshingEditBoxNode[1];
        fieldRef[0] = new RefreshingEditBoxNode(
                id,
                Component.literal(hint),
                () -> {
                    if (onQueryChanged != null) {
                        onQueryChanged.accept(fieldRef[0].rawValue());
                    }
                });
        if (initial != null && !initial.isBlank()) {
            fieldRef[0].setValue(ctx.unwrap(), initial);
        }
        fieldRef[0].withConstraints(LayoutConstraints.builder()
                .grow(1.0f)
                .prefSize(-1, fieldHeight(ctx))
                .minSize(ctx.unwrap().px(160), fieldHeight(ctx))
                .build());
        return fieldRef[0];
    }

    /**
     * Suggestions come only from the given options array, formatted as item labels.
     */
    public static SearchFieldNode filter(ModernScreenContext ctx, String id, String hint, String[] options, String initial) {
        return filter(ctx, id, hint, options, initial, null);
    }

    public static SearchFieldNode filter(ModernScreenContext ctx, String id, String hint, String[] options, String initial,
            Consumer<String> onChanged) {
        SearchFieldNode field = new SearchFieldNode(
                id,
                Component.literal(hint),
                SearchSuggestionSources.fromOptions(options, MarketUiFormatters::itemLabel),
                onChanged);
        field.optionLabel(MarketSearchFields::itemOptionLabel);
        field.optionIcon(MarketUiCells::stackForId);
        if (initial != null && !initial.isBlank()) {
            field.setTextValue(ctx.unwrap(), initial);
        }
        field.withConstraints(LayoutConstraints.builder()
                .grow(1.0f).prefSize(-1, fieldHeight(ctx))
                .minSize(ctx.unwrap().px(160), fieldHeight(ctx))
                .build());
        return field;
    }

    /**
     * Combines the fixed market options with the shared item catalog source, so players can pick
     * ids that are not in the current snapshot.
     */
    public static SearchFieldNode marketItemFilter(ModernScreenContext ctx, String id, String hint, MarketUiState state,
            String[] marketOptions, String initial, Consumer<String> onChanged) {
        SearchFieldNode field = new SearchFieldNode(
                id,
                Component.literal(hint),
                SearchSuggestionSources.mergeOptionsAnd(marketOptions, MarketUiFormatters::itemLabel,
                        MarketSuggestionProvider.itemSearchSource(state)),
                onChanged);
        field.optionLabel(MarketSearchFields::itemOptionLabel);
        field.optionIcon(MarketUiCells::stackForId);
        if (initial != null && !initial.isBlank()) {
            field.setTextValue(ctx.unwrap(), initial);
        }
        field.withConstraints(LayoutConstraints.builder()
                .grow(1.0f).prefSize(-1, fieldHeight(ctx))
                .minSize(ctx.unwrap().px(160), fieldHeight(ctx))
                .build());
        return field;
    }

    /**
     * Options are formatted with words(), not item labels, because they are category names and not
     * item ids; this variant takes no change listener.
     */
    public static SearchFieldNode category(ModernScreenContext ctx, String id, String label, String[] options, String initial) {
        SearchFieldNode field = new SearchFieldNode(
                id,
                Component.literal(label),
                SearchSuggestionSources.fromOptions(options, MarketUiFormatters::words));
        field.optionLabel(MarketUiFormatters::words);
        // Unlike the other factories, the initial value is applied without a blank check.
        field.setTextValue(ctx.unwrap(), initial);
        field.withConstraints(LayoutConstraints.builder()
                .prefSize(ctx.unwrap().px(220), fieldHeight(ctx))
                .minSize(ctx.unwrap().px(160), fieldHeight(ctx))
                .build());
        return field;
    }
}
