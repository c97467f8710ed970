/*
 * Builds the admin panel that edits which dimensions are blocked or allowed. A Draft loaded from
 * the settings tag holds the mode and both id sets, while the list node shows only the set for the
 * current mode. List edits reach the draft only when DimensionAccessBinding copies the visible
 * entries back, which happens on a mode change and in writeTo. The panel and the binding returned
 * by build share the same draft and list, so the caller saves by calling the binding's writeTo on
 * a tag.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.widget.DimensionIdListNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class AdminDimensionAccessPanelFactory {
    /**
     * Labels and values are paired by index for the mode dropdown.
     */
    private static final String[] MODE_LABELS = {
            "Blacklist — block listed dimensions",
            "Whitelist — only allow listed dimensions"
    };
    private static final String[] MODE_VALUES = {"blacklist", "whitelist"};

    private AdminDimensionAccessPanelFactory() {}

    public record BuildResult(GuiComponent panel, DimensionAccessBinding binding) {}

    public static BuildResult build(ModernScreenContext ctx, CompoundTag settings) {
        Draft draft = loadDraft(settings);

        // The change callback does nothing, so removals made in the node stay only in the node
        // until the next sync.
        DimensionIdListNode list = new DimensionIdListNode("g_dim_list", () -> {});
        refreshList(list, draft);

        String[] dimensions = knownDimensions(settings);
        String[] labels = dimensionLabels(dimensions);
        // A one-element array lets the dropdown and Add lambdas share the picked id. It starts at
        // the first known dimension.
        String[] pickerValue = {dimensions.length > 0 ? dimensions[0] : "minecraft:overworld"};
        GuiComponent picker = MarketFormFactory.sortDropdown("g_dim_pick", labels, dimensions, pickerValue[0], v -> pickerValue[0] = v);

        LabelNode modeCaption = new LabelNode("g_dim_mode_caption", Component.literal("Filter mode"), true, false);
        GuiComponent modeSelector = MarketFormFactory.sortDropdown(
                "g_dim_mode",
                MODE_LABELS,
                MODE_VALUES,
                draft.whitelistMode ? "whitelist" : "blacklist",
                v -> {
                    // Syncs before flipping the mode so the list's current entries are saved into
                    // the outgoing set. Otherwise refreshList would replace them and those edits
                    // would be lost.
                    new DimensionAccessBinding(draft, list).syncDraftFromList();
                    draft.whitelistMode = "whitelist".equals(v);
                    refreshList(list, draft);
                }
        );
        LabelNode modeHelp = new LabelNode(
                "g_dim_mode_help",
                Component.literal("Blacklist blocks listed dimensions. Whitelist allows only listed dimensions."),
                true,
                false
        );

        LabelNode listTitle = new LabelNode("g_dim_list_title", Component.literal("Configured dimensions"), true, false);
        // Unparsable ids normalise to blank and are ignored. The id joins the active set and
        // leaves the other one, so this button never leaves an id both allowed and banned.
        ButtonNode add = new ButtonNode("g_dim_add", Component.literal("Add"), () -> {
            String normalized = normalizeDimensionId(pickerValue[0]);
            if (normalized.isBlank()) return;
            if (draft.whitelistMode) {
                draft.allowed.add(normalized);
                draft.banned.remove(normalized);
                list.add(normalized);
            } else {
                draft.banned.add(normalized);
                draft.allowed.remove(normalized);
                list.add(normalized);
            }
        }, ActionDescriptor.ActionStyle.PRIMARY);

        List<GuiComponent> sections = new ArrayList<>();
        sections.add(MarketFormFactory.card(ctx, "dimension_mode_card", "Filter mode", List.of(
                modeCaption,
                modeSelector,
                modeHelp
        )));
        sections.add(MarketFormFactory.card(ctx, "dimension_configure_card", "Configure list", List.of(
                MarketFormFactory.field(ctx, "Dimension", picker),
                new RowLayout("g_dim_add_row", ctx.spacing().sm(), List.of(add)),
                listTitle,
                list.withConstraints(LayoutConstraints.builder()
                        .prefSize(-1, ctx.unwrap().px(140))
                        .minSize(-1, ctx.unwrap().px(80))
                        .grow(0f)
                        .build())
        )));

        ColumnLayout body = new ColumnLayout("dimension_access_col", ctx.spacing().md(), sections);
        // A fresh binding over the same draft and list; it holds no state of its own.
        return new BuildResult(
                MarketFormFactory.card(ctx, "dimension_access_card", "Dimension access", List.of(body)),
                new DimensionAccessBinding(draft, list)
        );
    }

    /**
     * Mutable working copy of the settings. The insertion-ordered sets drop duplicates and keep
     * the written lists in the order ids were added.
     */
    public static final class Draft {
        private boolean whitelistMode;
        private final LinkedHashSet<String> banned = new LinkedHashSet<>();
        private final LinkedHashSet<String> allowed = new LinkedHashSet<>();

        public boolean whitelistMode() {
            return whitelistMode;
        }

        public void setWhitelistMode(boolean whitelistMode) {
            this.whitelistMode = whitelistMode;
        }

        public LinkedHashSet<String> banned() {
            return banned;
        }

        public LinkedHashSet<String> allowed() {
            return allowed;
        }

        /**
         * Both sets are written whatever the mode, so the inactive list survives in the saved
         * settings.
         */
        public void writeTo(CompoundTag data) {
            data.putBoolean("dimensionWhitelistMode", whitelistMode);
            data.put("banned_dimension_ids", encodeList(banned));
            data.put("allowed_dimension_ids", encodeList(allowed));
        }
    }

    public record DimensionAccessBinding(Draft draft, DimensionIdListNode list) {
        public void writeTo(CompoundTag data) {
            // Syncs first so list edits made since the last mode change are included.
            syncDraftFromList();
            draft.writeTo(data);
        }

        /**
         * Only the active mode's set is replaced; the other keeps what it held at its last sync.
         */
        private void syncDraftFromList() {
            Set<String> visible = list.entries();
            if (draft.whitelistMode) {
                draft.allowed.clear();
                draft.allowed.addAll(visible);
            } else {
                draft.banned.clear();
                draft.banned.addAll(visible);
            }
        }
    }

    private static void refreshList(DimensionIdListNode list, Draft draft) {
        list.setEntries(draft.whitelistMode ? draft.allowed : draft.banned);
    }

    private static Draft loadDraft(CompoundTag settings) {
        Draft draft = new Draft();
        // An absent flag reads as false, so settings without it open in blacklist mode.
        draft.whitelistMode = settings.getBoolean("dimensionWhitelistMode");
        draft.banned.addAll(readDimensionList(settings, "banned_dimension_ids", "bannedDimensionIds"));
        draft.allowed.addAll(readDimensionList(settings, "allowed_dimension_ids", "allowedDimensionIds"));
        enforceMutualExclusion(draft);
        return draft;
    }

    /**
     * The NBT string list takes priority; the comma-separated key is read only when that list is
     * missing or yields no valid id. "minecraft:the_nether, the_end" becomes minecraft:the_nether
     * and minecraft:the_end, since normalising trims and adds the default namespace.
     */
    private static List<String> readDimensionList(CompoundTag settings, String listKey, String legacyCsvKey) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (settings.contains(listKey, Tag.TAG_LIST)) {
            ListTag list = settings.getList(listKey, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                String normalized = normalizeDimensionId(list.getString(i));
                if (!normalized.isBlank()) out.add(normalized);
            }
        }
        if (out.isEmpty() && settings.contains(legacyCsvKey)) {
            for (String part : settings.getString(legacyCsvKey).split(",")) {
                String normalized = normalizeDimensionId(part);
                if (!normalized.isBlank()) out.add(normalized);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Only the inactive set is pruned: in whitelist mode, allowed {a,b} and banned {b,c} leave
     * banned as {c}.
     */
    private static void enforceMutualExclusion(Draft draft) {
        if (draft.whitelistMode) {
            draft.banned.removeIf(draft.allowed::contains);
        } else {
            draft.allowed.removeIf(draft.banned::contains);
        }
    }

    private static ListTag encodeList(Set<String> values) {
        ListTag tag = new ListTag();
        for (String value : values) tag.add(StringTag.valueOf(value));
        return tag;
    }

    /**
     * ResourceLocation.tryParse returns null for invalid text, which becomes blank. A bare path
     * such as "overworld" gains the minecraft namespace.
     */
    private static String normalizeDimensionId(String raw) {
        if (raw == null) return "";
        ResourceLocation parsed = ResourceLocation.tryParse(raw.trim());
        return parsed == null ? "" : parsed.toString();
    }

    /**
     * Blank entries are skipped, but the rest are not normalised. A missing or all-blank list
     * falls back to the three vanilla dimensions.
     */
    private static String[] knownDimensions(CompoundTag settings) {
        if (settings.contains("known_dimensions", Tag.TAG_LIST)) {
            ListTag list = settings.getList("known_dimensions", Tag.TAG_STRING);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String value = list.getString(i);
                if (value != null && !value.isBlank()) values.add(value);
            }
            if (!values.isEmpty()) return values.toArray(String[]::new);
        }
        return new String[] {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"};
    }

    /**
     * Each label is built from the id's path after the first colon, so "minecraft:the_nether" is
     * labelled from "the_nether".
     */
    private static String[] dimensionLabels(String[] dimensions) {
        String[] labels = new String[dimensions.length];
        for (int i = 0; i < dimensions.length; i++) {
            String id = dimensions[i];
            int colon = id.indexOf(':');
            String path = colon >= 0 ? id.substring(colon + 1) : id;
            labels[i] = MarketUiFormatters.words(path);
        }
        return labels;
    }
}
