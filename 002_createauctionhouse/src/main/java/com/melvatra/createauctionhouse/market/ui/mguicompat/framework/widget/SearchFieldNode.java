/*
 * Shows a one-line search box that suggests values from a suggestion source. It wraps an
 * EditBoxNode child and switches between two looks: a button-like chip row when not editing, no
 * popover is open and there is text, and the live edit box otherwise. Typing, key presses and
 * clicks go through the edit box and then into refreshSuggestions. That method asks the source for
 * matches, skips the work when a hash of query and matches has not changed, and opens an
 * OptionListPopover through the interaction host. Picking a row writes the value, leaves editing,
 * notifies the callback, closes the popover and keeps focus here. The editing and popoverOpen
 * flags together decide what renders and how input is routed.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.InteractionDispatcher;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.PopoverOwner;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.TextInput;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.OptionListPopover;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverOption;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverRowPainter;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverWidthPolicy;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.MinecraftItemSearchSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Text field with suggestion popover. When idle with text, shows one full-width row chip (button-like).
 * When focused/editing, shows the full {@link EditBoxNode}.
 */
public final class SearchFieldNode extends GuiComponent implements PopoverOwner, Focusable, TextInput {
    /**
     * Cap on matches requested from the source unless maxSuggestions overrides it.
     */
    private static final int DEFAULT_MAX_SUGGESTIONS = 12;

    private final EditBoxNode field;
    private final SearchSuggestionSource suggestionSource;
    /**
     * Matches behind the open popover; a popover row index picks its value from this list when the
     * row is chosen.
     */
    private List<String> filtered = List.of();
    private String lastQuery = "";
    /**
     * Objects.hash of the trimmed, lower-cased query and the match list. Input handlers reset it
     * to 0 so the early-return check in refreshSuggestions treats the state as changed.
     */
    private int lastSuggestionSignature;
    /**
     * Set only after the host has opened the popover; cleared by closePopover and by the host
     * through onPopoverClosed.
     */
    private boolean popoverOpen;
    private final Consumer<String> onChanged;
    private Function<String, String> optionLabel = Function.identity();
    private Function<String, net.minecraft.world.item.ItemStack> optionIcon = id -> net.minecraft.world.item.ItemStack.EMPTY;
    private int maxSuggestions = DEFAULT_MAX_SUGGESTIONS;
    /**
     * Pixel height limit passed to the popover spec; the setter keeps it at 80 or more.
     */
    private int maxPopoverHeight = 220;
    /** True while the edit box is visible (focus/startup); cleared on popover close when text present. */
    private boolean editing;
    /** Text given before any context exists; set on the first layout. */
    private String initialValue;

    public SearchFieldNode(String id, Component hint, String[] options) {
        this(id, hint, options, null);
    }

    /**
     * Wraps a plain string array as a suggestion source; the callback may be null.
     */
    public SearchFieldNode(String id, Component hint, String[] options, Consumer<String> onChanged) {
        this(id, hint, SearchSuggestionSources.fromOptions(options), onChanged);
    }

    public SearchFieldNode(String id, Component hint, SearchSuggestionSource suggestionSource) {
        this(id, hint, suggestionSource, null);
    }

    public SearchFieldNode(String id, Component hint, SearchSuggestionSource suggestionSource, Consumer<String> onChanged) {
        super(id);
        // A null source becomes an empty-options source, so computeMatches never has to check for
        // null.
        this.suggestionSource = suggestionSource == null
                ? SearchSuggestionSources.fromOptions(new String[0])
                : suggestionSource;
        this.onChanged = onChanged;
        // The edit box gets this node's id plus "_field" and has this node as its parent; this
        // node alone decides when it renders.
        this.field = new EditBoxNode(id + "_field", hint).asCompositeChild();
        field.setParent(this);
    }

    /** Convenience factory: search against the live Minecraft item registry. */
    public static SearchFieldNode registryItems(String id, Component hint) {
        return new SearchFieldNode(id, hint, MinecraftItemSearchSource.INSTANCE);
    }

    /** Convenience factory: search against the live Minecraft item registry with change callback. */
    public static SearchFieldNode registryItems(String id, Component hint, Consumer<String> onChanged) {
        return new SearchFieldNode(id, hint, MinecraftItemSearchSource.INSTANCE, onChanged);
    }

    public SearchFieldNode maxSuggestions(int max) {
        // Values below 1 become 1, so a query always asks for at least one match; for example 0
        // gives 1.
        this.maxSuggestions = Math.max(1, max);
        return this;
    }

    public SearchFieldNode initialValue(String value) {
        // Held until the first layout, because setTextValue needs a GuiContext.
        this.initialValue = value;
        return this;
    }

    public SearchFieldNode maxPopoverHeight(int px) {
        // Keeps the popover at least 80 px tall; for example 50 gives 80.
        this.maxPopoverHeight = Math.max(80, px);
        return this;
    }

    @Override
    public String popoverOwnerId() {
        return id();
    }

    @Override
    public Bounds popoverAnchorBounds() {
        return bounds();
    }

    @Override
    public boolean isPopoverOpen() {
        return popoverOpen;
    }

    @Override
    public void onPopoverClosed() {
        // Leaves edit mode only when text is present, so the chip can show it; a blank field stays
        // in the edit box so the hint remains visible.
        popoverOpen = false;
        if (!rawValue().isBlank()) editing = false;
    }

    @Override
    public boolean retainFocusAfterClose() {
        // Focus stays on the field after the suggestions popover closes.
        return true;
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    @Override
    public void onFocusGained(GuiContext ctx) {
        // A blank field always enters edit mode on focus. A field that holds text and is not
        // editing keeps its chip, and no suggestions open until it is clicked or a key is pressed.
        if (rawValue().isBlank()) editing = true;
        if (editing) {
            field.onFocusGained(ctx);
            refreshSuggestions(ctx, true);
        }
    }

    @Override
    public void onFocusLost(GuiContext ctx) {
        // Clearing editing before closing the popover means a field with text falls back to the
        // chip on the next render.
        field.onFocusLost(ctx);
        editing = false;
        // Ensure the suggestion popover closes immediately when focus is lost (click-away).
        closePopover(ctx);
    }

    @Override
    public String textValue(GuiContext ctx) {
        // Reads the context-aware value, which computeMatches and notifyChanged use too; rawValue
        // is the field's stored text.
        return field.value(ctx);
    }

    /** Raw typed/committed value. */
    public String rawValue() {
        return field.rawValue();
    }

    /** Format option ids for suggestions/chip (e.g. item id → display name). */
    public SearchFieldNode optionLabel(Function<String, String> formatter) {
        this.optionLabel = formatter == null ? Function.identity() : formatter;
        return this;
    }

    /** Resolve ItemStack icons for option ids. */
    public SearchFieldNode optionIcon(Function<String, net.minecraft.world.item.ItemStack> resolver) {
        this.optionIcon = resolver == null ? id -> net.minecraft.world.item.ItemStack.EMPTY : resolver;
        return this;
    }

    @Override
    public void setTextValue(GuiContext ctx, String value) {
        field.setValue(ctx, value);
        // A programmatic value leaves edit mode unless it is null or blank. Passing false to
        // refreshSuggestions updates the matches without opening a popover, but it still closes
        // one if nothing matches.
        editing = value == null || value.isBlank();
        refreshSuggestions(ctx, false);
    }

    private void notifyChanged(GuiContext ctx) {
        if (onChanged != null) onChanged.accept(field.value(ctx));
    }

    private List<String> computeMatches(GuiContext ctx) {
        String query = field.value(ctx);
        // The untrimmed, original-case text goes to the source; only the signature uses the
        // normalized form.
        return suggestionSource.suggest(query, maxSuggestions);
    }

    private int suggestionSignature(List<String> matches, String query) {
        return Objects.hash(query, matches);
    }

    private void refreshSuggestions(GuiContext ctx, boolean openIfNeeded) {
        String query = field.value(ctx).trim().toLowerCase(Locale.ROOT);
        List<String> matches = computeMatches(ctx);
        int signature = suggestionSignature(matches, query);
        // Skips the update when nothing changed and either no popover is wanted or one is already
        // open. If the signature is the same, openIfNeeded is true and the popover is closed, the
        // method goes on and opens it again.
        if (signature == lastSuggestionSignature && (!openIfNeeded || popoverOpen)) return;

        lastQuery = query;
        filtered = matches;
        lastSuggestionSignature = signature;

        // An empty match list always closes the popover instead of opening an empty one.
        if (filtered.isEmpty()) {
            closePopover(ctx);
            return;
        }

        // Opens only while this node or its edit box has focus, so a refresh after focus loss
        // never pops up suggestions.
        if (openIfNeeded && hasInputFocus()) {
            openOrUpdatePopover(ctx);
        }
    }

    private boolean hasInputFocus() {
        return isFocused() || field.isFocused();
    }

    private void openOrUpdatePopover(GuiContext ctx) {
        InteractionHost host = ctx.interactionHost();
        // Without a host nothing opens and popoverOpen stays false.
        if (host == null) return;

        List<PopoverOption> popoverOptions = new ArrayList<>();
        for (String value : filtered) {
            // Each option keeps the raw id as its value, with the label and icon from the
            // configurable formatters.
            popoverOptions.add(new PopoverOption(value, optionLabel.apply(value), optionIcon.apply(value)));
        }

        // Rebuilt from filtered on every call. The initial highlighted index is 0.
        OptionListPopover body = new OptionListPopover(
                id() + "_suggestions",
                popoverOptions,
                0,
                index -> {
                    // Reads filtered when the row is chosen, so the index matches the list that
                    // built this popover, unless a later refresh has replaced the list.
                    field.setValue(ctx, filtered.get(index));
                    lastQuery = field.value(ctx).trim().toLowerCase(Locale.ROOT);
                    // Stores the signature for the chosen value, so a later refresh that does not
                    // ask to open the popover finds nothing changed and returns early.
                    lastSuggestionSignature = suggestionSignature(filtered, lastQuery);
                    editing = false;
                    notifyChanged(ctx);
                    closePopover(ctx);
                    // Runs after closePopover, so focus comes back to this node once the popover
                    // is gone.
                    retainFieldFocus(ctx);
                }
        );

        // Popover is at least as wide as the field.
        int popoverWidth = Math.max(bounds().width(), ctx.spacing(200));
        PopoverSpec spec = PopoverSpec.builder(id(), popoverAnchorBounds())
                .widthPolicy(PopoverWidthPolicy.CONTENT)
                .contentWidth(popoverWidth)
                .maxHeight(maxPopoverHeight)
                .blocksUnderlyingPointer(true)
                .build();
        host.popovers().open(spec, body, this);
        // Lays the popover out at once so its bounds are ready before the next input event.
        host.popovers().layoutNow(ctx);
        popoverOpen = true;
    }

    private void retainFieldFocus(GuiContext ctx) {
        InteractionHost host = ctx.interactionHost();
        if (host == null) return;
        // Tells the edit box it has focus, then makes this node the host's focus target, so keys
        // come here first.
        field.onFocusGained(ctx);
        host.events().focus().set(ctx, this);
    }

    private void closePopover(GuiContext ctx) {
        if (ctx != null) {
            InteractionHost host = ctx.interactionHost();
            // Asks the host to close only when this node's flag says a popover is open. The flag
            // is cleared in every case, even with a null context.
            if (host != null && popoverOpen) {
                host.popovers().close(ctx);
            }
        }
        popoverOpen = false;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Clicks outside the field's bounds are not consumed.
        if (!bounds().contains((int) mouseX, (int) mouseY)) return false;

        // A chip click enters edit mode, moves focus here and asks for suggestions, without
        // passing the click to the edit box.
        if (showChip(ctx)) {
            editing = true;
            if (ctx.interactionHost() != null) {
                InteractionDispatcher.applyFocus(ctx, ctx.interactionHost().events().focus(), this);
            }
            field.onFocusGained(ctx);
            refreshSuggestions(ctx, true);
            return true;
        }

        // If the edit box took the click, for example to place the caret, the field stays in edit
        // mode with focus and suggestions.
        if (field.onMouseClicked(ctx, mouseX, mouseY, button)) {
            editing = true;
            if (ctx.interactionHost() != null) {
                InteractionDispatcher.applyFocus(ctx, ctx.interactionHost().events().focus(), this);
            }
            retainFieldFocus(ctx);
            refreshSuggestions(ctx, true);
            return true;
        }

        // Click inside the bounds but not handled by the edit box: drop focus and close suggestions.
        if (hasInputFocus() && ctx.interactionHost() != null) {
            ctx.interactionHost().events().focus().clear(ctx);
        }
        closePopover(ctx);
        return true;
    }

    /** Single-row field chip when not editing, popover closed and the filter has text. */
    private boolean showChip(GuiContext ctx) {
        // For example, with text "stone", editing false and popoverOpen false, the chip shows;
        // once the popover opens, the edit box shows again.
        return !editing && !popoverOpen && !rawValue().isBlank();
    }

    private void renderFieldChrome(GuiGraphics g, GuiContext ctx) {
        Bounds b = bounds();
        // Uses the idle fill and border only when the field is neither focused nor showing a
        // popover; otherwise it uses the hover fill and focus ring.
        int bg = ctx.theme().resolveControlFill(!isFocused() && !popoverOpen ? ctx.theme().inputBackground() : ctx.theme().hover());
        RoundRects.fill(g, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), bg);
        int border = !isFocused() && !popoverOpen ? ctx.theme().borderStrong() : ctx.theme().focusRing();
        RoundRects.plate(g, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), 0, border);
    }

    private void renderChip(GuiGraphics g, GuiContext ctx) {
        Bounds b = bounds();
        int rowH = PopoverRowPainter.rowHeight(ctx);
        // Centres a popover-sized row vertically; for example, a 22 px field and an 18 px row give
        // padY 2. A row taller than the field gets 0.
        int padY = Math.max(0, (b.height() - rowH) / 2);
        String value = rawValue();
        // Uses the same row painter as the popover, so the chip looks like the suggestion that was
        // picked.
        PopoverRowPainter.paint(g, ctx,
                new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds(
                        b.x(), b.y() + padY, b.width(), rowH),
                optionIcon.apply(value),
                optionLabel.apply(value),
                isFocused());
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(field);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints lc,
                               int maxWidth, int maxHeight) {
        // A positive minimum height from the constraints wins; otherwise the height is
        // spacing(22).
        int h = lc.minHeight() > 0 ? lc.minHeight() : ctx.spacing(22);
        // Fill the available width.
        return Size.of(maxWidth, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // Applies the stored initial value once, on the first layout with a real context, and then
        // forgets it.
        if (initialValue != null) {
            setTextValue(ctx, initialValue);
            initialValue = null;
        }
        // The edit box gets the same bounds as this node, so chip and edit box take up the same
        // area.
        field.layout(ctx, available);
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // Background and border are drawn only in chip mode; in edit mode the edit box draws its
        // own.
        if (showChip(ctx)) {
            renderFieldChrome(graphics, ctx);
        }
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        if (showChip(ctx)) {
            renderChip(graphics, ctx);
        } else {
            field.render(graphics, ctx);
        }
    }

    @Override
    public boolean onCharTyped(GuiContext ctx, char codePoint, int modifiers) {
        // Typing always enters edit mode, even when the edit box rejects the character.
        editing = true;
        if (field.onCharTyped(ctx, codePoint, modifiers)) {
            lastSuggestionSignature = 0;
            refreshSuggestions(ctx, true);
            notifyChanged(ctx);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
        // In chip mode, any key except the two codes checked here switches to the edit box before
        // it is handled.
        if (showChip(ctx) && key != 258 && key != 256) {
            editing = true;
            field.onFocusGained(ctx);
        }
        // The six codes in isTextEditKey go to the edit box first. A consumed one forces a refresh
        // and notifies the callback.
        if (isTextEditKey(key)) {
            editing = true;
            if (field.onKeyPressed(ctx, key, scanCode, modifiers)) {
                lastSuggestionSignature = 0;
                refreshSuggestions(ctx, true);
                notifyChanged(ctx);
                return true;
            }
        }
        // While the popover is open, these keys are not consumed here, so they can reach the
        // popover.
        if (popoverOpen && isPopoverNavigationKey(key)) return false;
        // With the popover closed, this code reopens the suggestions for the current text instead
        // of going to the edit box.
        if (key == 264 && !popoverOpen) {
            refreshSuggestions(ctx, true);
            return true;
        }
        // Any other key goes to the edit box. If it is consumed, suggestions refresh and the
        // callback runs, as they do for typed characters.
        if (field.onKeyPressed(ctx, key, scanCode, modifiers)) {
            lastSuggestionSignature = 0;
            refreshSuggestions(ctx, true);
            notifyChanged(ctx);
            return true;
        }
        return false;
    }

    private static boolean isTextEditKey(int key) {
        return key == 259 || key == 261
                || key == 263 || key == 262
                || key == 268 || key == 269;
    }

    private static boolean isPopoverNavigationKey(int key) {
        return key == 265 || key == 264
                || key == 257 || key == 335
                || key == 258;
    }

}
