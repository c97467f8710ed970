/*
 * Shows the player's mining state from a server-sent PlayerStateDto as a panel with five sidebar
 * tabs: Bag, Pickaxe, Progression, Mines and Stats. compose builds a fresh node tree from the
 * current state and tab fields, and changes that affect the tree call
 * markDirty(DirtyMask.STRUCTURE). Every player action goes to the server through
 * sendActionAndRefresh, which sends a MineMenuActionPayload and then a MineOpenMenuRequestPayload;
 * new data comes back through apply. The active tab, pickaxe sub-tab and preview tier are read
 * from MineClientState in the constructor and written back on close or removal. Rows queue hover
 * tooltips while they render, and the shell clears the tooltip at the start of each frame and
 * draws it last so it sits above the content.
 */
package com.talrafen.client.screen;

import com.melvatra.moderngui.api.ModernScreen;
import com.melvatra.moderngui.core.DirtyMask;
import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.core.node.LabelNode;
import com.melvatra.moderngui.layout.ColumnLayoutNode;
import com.melvatra.moderngui.layout.PreferredHeightNode;
import com.melvatra.moderngui.layout.RowLayoutNode;
import com.melvatra.moderngui.layout.ScrollLayoutNode;
import com.melvatra.moderngui.principle.InformationRegion;
import com.melvatra.moderngui.theme.DensityLevel;
import com.melvatra.moderngui.theme.DensityProfile;
import com.melvatra.moderngui.theme.ThemePreset;
import com.melvatra.moderngui.theme.UiTypography;
import com.melvatra.moderngui.widget.ButtonNode;
import com.melvatra.moderngui.widget.ButtonStyle;
import com.melvatra.moderngui.widget.ProgressBarNode;
import com.talrafen.TalraFen;
import com.talrafen.client.MineClientState;
import com.talrafen.network.MineMenuActionPayload;
import com.talrafen.network.MineOpenMenuRequestPayload;
import com.talrafen.network.dto.PlayerStateDto;
import com.talrafen.network.dto.PlayerStateDto.BagRow;
import com.talrafen.network.dto.PlayerStateDto.MineOreRow;
import com.talrafen.network.dto.PlayerStateDto.MineStatus;
import com.talrafen.network.dto.PlayerStateDto.PickaxeCard;
import com.talrafen.network.dto.PlayerStateDto.ShopRow;
import com.talrafen.network.dto.PlayerStateDto.SoldMaterialRow;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MineMenuScreen extends ModernScreen {
    // ── Shell dimensions ──────────────────────────────────────────────────────
    private static final int HEADER_HEIGHT  = 38;
    /**
     * Width of the left navigation column; the content area starts after it plus CONTENT_PAD_X,
     * and each nav row is laid out exactly this wide.
     */
    private static final int SIDEBAR_WIDTH  = 132;
    /**
     * Each nav tab is stacked at bodyY + index * 34, so the five tabs fill 170 px below the
     * header.
     */
    private static final int NAV_ROW_HEIGHT = 34;
    /**
     * Applied on the left of the content and subtracted twice from its width, so the content keeps
     * a 32 px margin on both sides.
     */
    private static final int CONTENT_PAD_X  = 32;
    /**
     * Applied above the content and subtracted twice from its height, giving a 10 px gap at the
     * top and bottom of the body.
     */
    private static final int CONTENT_PAD_Y  = 10;
    /**
     * Every string in this screen is drawn through drawScaledText at this factor, so any width
     * measured with Font.width must be multiplied by it before it is compared with pixel
     * positions, as the status text and the clipping helper do.
     */
    private static final float OUTLINED_TEXT_SCALE = 2.0f;
    /**
     * ARGB colors that powerColor picks from a power name: common, uncommon, rare and epic in that
     * order. Unknown or null names fall back to the common color.
     */
    private static final int COLOR_POWER_COMMON = 0xFF8A857E;
    private static final int COLOR_POWER_UNCOMMON = 0xFF5DD972;
    private static final int COLOR_POWER_RARE = 0xFF66A3FF;
    private static final int COLOR_POWER_EPIC = 0xFFB082FF;
    /**
     * Used for revenue amounts in the sold-material rows and the revenue chart.
     */
    private static final int COLOR_PRICE_AFFORD = 0xFF6BE37C;
    private static final int COLOR_PRICE_LOCKED = 0xFFE06B6B;
    /**
     * Row background and border colors; their alpha bytes of 0x33 and 0x55 keep the fills
     * translucent over the theme surface.
     */
    private static final int COLOR_ROW_BG = 0x332A2521;
    private static final int COLOR_ROW_BORDER = 0x55423631;

    // ── State ─────────────────────────────────────────────────────────────────
    private int activeTab = 0;
    /**
     * Loaded from MineClientState in the constructor and written back in persistViewState together
     * with the other view fields.
     */
    private int pickaxeSubTab = 0;
    /**
     * Tier whose ore list the Mines tab shows and which Enter Tier sends. The Prev and Next
     * buttons and apply keep it between 1 and TalraFen.TIER_COUNT.
     */
    private int minePreviewTier = 1;
    /**
     * Latest snapshot from the server, replaced by apply. Lambdas that read this field see the new
     * snapshot at render time. Values copied into nodes or captured as locals keep the old
     * snapshot until the tree is rebuilt.
     */
    private PlayerStateDto state;
    /**
     * Tooltip queued during a frame by queueOverlayTooltip. ShellNode.render sets the text to null
     * before drawing content and draws whatever was queued after it, so only the last tooltip
     * queued in a frame shows, and a stale one never carries over.
     */
    private String overlayTooltipText = null;
    private int overlayTooltipX = 0;
    private int overlayTooltipY = 0;

    /**
     * Builds the screen from a first snapshot and restores the saved tab, sub-tab and preview tier
     * before any composing, so a newly opened screen shows the same view as the last one that was
     * saved.
     */
    public MineMenuScreen(PlayerStateDto state) {
        super(Component.literal("TalraFen"));
        this.state = state;
        MineClientState.MenuViewState view = MineClientState.menuViewState();
        this.activeTab = view.activeTab();
        this.pickaxeSubTab = view.pickaxeSubTab();
        this.minePreviewTier = view.minePreviewTier();
        setTheme(ThemePreset.EMBER.tokens());
        setDensity(DensityProfile.forLevel(DensityLevel.COMPACT));
        setTypography(new UiTypography(2.2f, 4, 0.9f));
    }

    @Override
    protected boolean usePanelOverlay() {
        return true;
    }

    /**
     * Falls back to 1.0 when the client or its window isn't available. Otherwise, for example, a
     * game scale of 3 gives 3.0 and any scale below 1 gives 1.0.
     */
    @Override
    protected Double forcedGuiScaleOverride() {
        // Follow the game's GUI scale, never going below 1.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            return 1.0;
        }
        return Math.max(1.0, mc.getWindow().getGuiScale());
    }

    @Override
    protected float panelWidthRatio() {
        // Adjust these values to change the screen size (fraction of GUI width/height)
        // e.g. 0.6f => 60% of the scaled GUI width
        return 0.6f;
    }

    @Override
    protected float panelHeightRatio() {
        // e.g. 0.6f => 60% of the scaled GUI height
        return 0.6f;
    }

    /**
     * Swaps in a new snapshot and re-clamps the preview tier, so a saved value of 0 becomes 1 and
     * one above TalraFen.TIER_COUNT becomes TIER_COUNT. It then asks for a structure rebuild,
     * because button enabled flags, row lists and captured values were built from the old
     * snapshot.
     */
    public void apply(PlayerStateDto state) {
        this.state = state;
        this.minePreviewTier = Math.max(1, Math.min(TalraFen.TIER_COUNT, minePreviewTier));
        markDirty(DirtyMask.STRUCTURE);
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void onClose() {
        // onClose and removed both save the view state, so it is kept whether the close button
        // ends the screen or the screen is replaced.
        persistViewState();
        super.onClose();
    }

    @Override
    public void removed() {
        persistViewState();
        super.removed();
    }

    @Override
    protected UiNode compose(UiContext ctx) {
        // The shell wraps the active tab's content. While the tutorial is pending, the overlay
        // draws the shell first and then a card over it, and the card gets input only inside its
        // own bounds.
        UiNode shell = new ShellNode(activeContent());
        if (shouldShowTutorial()) {
            return new TutorialPanelOverlayNode(shell, tutorialCardNode());
        }
        return shell;
    }

    private UiNode activeContent() {
        // Indices follow the order of ShellNode.NAV_LABELS. Any index outside 1..4, including 0 or
        // a stale saved value such as 7, shows the Bag tab.
        return switch (activeTab) {
            case 1 -> pickaxeTab();
            case 2 -> progressionTab();
            case 3 -> minesTab();
            case 4 -> statsTab();
            default -> bagTab();
        };
    }

    private void persistViewState() {
        // Writes the current view fields so the next screen built from a fresh state can restore
        // them in its constructor.
        MineClientState.saveMenuViewState(activeTab, pickaxeSubTab, minePreviewTier);
    }

    // ── Tabs ──────────────────────────────────────────────────────────────────

    private UiNode bagTab() {
        // Bag tab: a fill label and bar, a Sell All button, then either an empty hint or a header
        // followed by one row per bag entry.
        ScrollLayoutNode scroll = new ScrollLayoutNode(InformationRegion.PRIMARY);
        // The supplier reads the state field each time it is drawn, so the text follows the latest
        // snapshot without a rebuild.
        scroll.add(new LabelNode((Supplier<Component>) () -> Component.literal("Backpack Fill " + state.backpackUsed() + " / " + state.backpackCapacity())));
        // A capacity of zero or less gives 0 to avoid dividing by zero. Otherwise 30 used of 120
        // gives 0.25.
        scroll.add(new ProgressBarNode(null,
                () -> state.backpackCapacity() <= 0 ? 0.0 : (double) state.backpackUsed() / (double) state.backpackCapacity()));
        ButtonNode sellAll = new ButtonNode(Component.literal("Sell All Backpack"),
                c -> sendActionAndRefresh("sell_all", ""));
        // Enabled only inside the sell zone with at least one item. The flag is set at compose
        // time, so it changes only when the tree is rebuilt.
        sellAll.setEnabled(state.inSellZone() && state.backpackUsed() > 0);
        scroll.add(sellAll);

        // Returns before adding the column header, so an empty bag shows only the fill line, the
        // Sell All button and the hint.
        if (state.bagRows().isEmpty()) {
            scroll.add(new LabelNode(Component.literal("Backpack is empty. Mine blocks to fill it."), true));
            return scroll;
        }

        scroll.add(new BagHeaderNode());
        for (BagRow row : state.bagRows()) {
            scroll.add(new BagRowNode(row));
        }
        return scroll;
    }

    /**
     * Pickaxe tab: the current pickaxe card across the top, then shop rows of kind "pickaxe" on
     * the left and "enchant" on the right. Each row gets the current pickaxe card.
     */
    private UiNode pickaxeTab() {
        // Left column: pickaxes
        ScrollLayoutNode left = new ScrollLayoutNode(InformationRegion.PRIMARY);
        left.add(new LabelNode(Component.literal("Pickaxes")));
        left.add(new PickaxeInventoryHeaderNode());
        for (ShopRow row : state.shopRows()) {
            if ("pickaxe".equals(row.kind())) {
                left.add(new ShopRowNode(row, state.pickaxe()));
            }
        }

        // Right column: enchants
        ScrollLayoutNode right = new ScrollLayoutNode(InformationRegion.PRIMARY);
        // Built once per compose, for example "Enchantments  2/4 active". It counts active enchant
        // rows and takes the cap from the pickaxe id.
        right.add(new LabelNode(Component.literal("Enchantments  " + activeEnchantCount() + "/" + currentEnchantSlotCap() + " active")));
        right.add(new EnchantInventoryHeaderNode());
        for (ShopRow row : state.shopRows()) {
            if ("enchant".equals(row.kind())) {
                right.add(new ShopRowNode(row, state.pickaxe()));
            }
        }

        // PickaxeWorkspaceNode puts the card on top and splits the rest into the two columns.
        return new PickaxeWorkspaceNode(pickaxeCardNode(), left, right);
    }

    private UiNode progressionTab() {
        // Two columns: backpack upgrades on the left, skills on the right
        ScrollLayoutNode left = new ScrollLayoutNode(InformationRegion.PRIMARY);
        left.add(new LabelNode(Component.literal("Backpack Upgrades")));
        for (ShopRow row : state.shopRows()) {
            if ("backpack".equals(row.kind())) {
                left.add(new ShopRowNode(row, state.pickaxe()));
            }
        }

        ScrollLayoutNode right = new ScrollLayoutNode(InformationRegion.PRIMARY);
        right.add(new LabelNode(Component.literal("Skills")));
        for (ShopRow row : state.shopRows()) {
            if ("skill".equals(row.kind())) {
                right.add(new ShopRowNode(row, state.pickaxe()));
            }
        }

        // Two equal columns with a 12 px gap; see SplitWorkspaceNode.layout.
        return new SplitWorkspaceNode(left, right);
    }

    private UiNode minesTab() {
        // Single column holding the mine progression panel
        ScrollLayoutNode body = new ScrollLayoutNode(InformationRegion.PRIMARY);
        body.add(mineProgressionNode());
        return body;
    }

    // ── Sub-nodes ─────────────────────────────────────────────────────────────

    private UiNode pickaxeCardNode() {
        // The pickaxe card p is captured at compose time, so these meters show that card until the
        // next rebuild, not the card in a later snapshot.
        ColumnLayoutNode card = new ColumnLayoutNode(InformationRegion.PRIMARY);
        PickaxeCard p = state.pickaxe();
        card.add(new PickaxeTitleRowNode(p));
        card.add(new MeterLineNode(() -> "XP " + p.xp() + " / " + p.xpToNext(),
            () -> p.xpToNext() <= 0 ? 0.0 : (double) p.xp() / (double) p.xpToNext()));
        card.add(new MeterLineNode(() -> "Durability " + p.durabilityRemaining() + " / " + p.maxDurability(),
            () -> p.maxDurability() <= 0 ? 0.0 : (double) p.durabilityRemaining() / (double) p.maxDurability()));
        return card;
    }

    private UiNode mineProgressionNode() {
        // Mines tab panel: requirements for the next tier with two meters, a Rank Up button, the
        // ore list for the preview tier, and a tier selector row.
        ColumnLayoutNode card = new ColumnLayoutNode(InformationRegion.PRIMARY);
        MineStatus m = state.mineStatus();
        card.add(new LabelNode(Component.literal("Next Tier " + m.nextTier() + " — $" + m.nextUnlockCost() + " (primary) + " + m.nextBlocksRequired() + " blocks this tier")));
        // Caps the shown balance at the cost and treats a cost of zero or less as already met. For
        // balance 2500 and cost 1000 the text reads $1000 / $1000 and the ratio is min(1, 2.5) =
        // 1. The balance comes from the live state field, while m is the status captured at
        // compose time.
        card.add(new MeterLineNode(() -> "Money $" + Math.min(state.balance(), m.nextUnlockCost()) + " / $" + m.nextUnlockCost(),
            () -> m.nextUnlockCost() <= 0 ? 1.0 : Math.min(1.0, (double) state.balance() / (double) m.nextUnlockCost())));
        // Blocks use the same capping. With 40 mined of 25 required it reads 25 / 25 and is full,
        // and a requirement of zero or less counts as complete.
        card.add(new MeterLineNode(() -> "Blocks " + Math.min(m.currentBlocksMined(), m.nextBlocksRequired()) + " / " + m.nextBlocksRequired(),
            () -> m.nextBlocksRequired() <= 0 ? 1.0 : Math.min(1.0, (double) m.currentBlocksMined() / (double) m.nextBlocksRequired())));
        ButtonNode rankUp = new ButtonNode(Component.literal("Rank Up"),
            c -> sendActionAndRefresh("rank_up", ""), ButtonStyle.PRIMARY);
        // The server decides whether ranking up is allowed; the client only mirrors its canRankUp
        // flag.
        rankUp.setEnabled(m.canRankUp());
        card.add(rankUp);

        card.add(new LabelNode(Component.literal("Tier " + minePreviewTier + " possible ores")));
        card.add(new MineOreHeaderNode());
        for (MineOreRow ore : state.mineOres()) {
            // Only ores whose tier equals the preview tier are listed. If no ore matches, only the
            // header is shown.
            if (ore.tier() != minePreviewTier) {
                continue;
            }
            card.add(new MineOreRowNode(ore));
        }

        RowLayoutNode selector = new RowLayoutNode(InformationRegion.PRIMARY);
        selector.add(new ButtonNode(Component.literal("Prev Tier"), c -> {
            // The lower bound of 1 makes Prev do nothing at tier 1. Each change rebuilds the tree
            // so the ore list and Enter label follow.
            minePreviewTier = Math.max(1, minePreviewTier - 1);
            markDirty(DirtyMask.STRUCTURE);
        }, ButtonStyle.SECONDARY));
        selector.add(new ButtonNode(Component.literal("Next Tier"), c -> {
            // The upper bound is TalraFen.TIER_COUNT, so Next stops at the last tier.
            minePreviewTier = Math.min(TalraFen.TIER_COUNT, minePreviewTier + 1);
            markDirty(DirtyMask.STRUCTURE);
        }, ButtonStyle.SECONDARY));
        // The label shows the tier at compose time. The lambda reads the field when clicked, and
        // the field changes only together with a rebuild.
        ButtonNode enterTier = new ButtonNode(Component.literal("Enter Tier " + minePreviewTier),
                c -> sendActionAndRefresh("enter_tier", String.valueOf(minePreviewTier)), ButtonStyle.PRIMARY);
        // Rank tiers below 1 count as 1. For example, rank 0 with preview 1 is enabled, and rank 3
        // with preview 4 is disabled.
        enterTier.setEnabled(minePreviewTier <= Math.max(1, state.rankTier()));
        selector.add(enterTier);
        card.add(selector);

        return card;
    }

    private UiNode statsTab() {
        // Stats tab: a summary box of lifetime counters and a table of sold materials, or a hint
        // when nothing has been sold.
        ColumnLayoutNode root = new ColumnLayoutNode(InformationRegion.PRIMARY);
        root.add(new LabelNode(Component.literal("Activity")));
        // The three counters are copied into the node now, so they update only when the tree is
        // rebuilt.
        root.add(new StatsSummaryNode(state.blocksMined(), state.itemsSold(), state.lifetimeRevenue()));

        root.add(new LabelNode(Component.literal("Sold Materials Table")));
        if (state.soldMaterials().isEmpty()) {
            root.add(new LabelNode(Component.literal("No sold materials yet."), true));
        } else {
            root.add(new SoldMaterialHeaderNode());
            for (SoldMaterialRow sold : state.soldMaterials()) {
                root.add(new SoldMaterialRowNode(sold));
            }
        }
        return root;
    }

        /**
         * The tutorial shows until the server reports step 3 or higher or marks it skipped.
         * ShopRowNode also uses this check to hide row tooltips while the card is up.
         */
        private boolean shouldShowTutorial() {
        return !state.tutorialSkipped() && state.tutorialStep() < 3;
        }

    private UiNode tutorialCardNode() {
        // Tutorial card: a title, the text for the current step, and Next and Skip buttons. The
        // step itself changes only when a new snapshot arrives through apply.
        ColumnLayoutNode card = new ColumnLayoutNode(InformationRegion.PRIMARY);
        card.add(new LabelNode(Component.literal("Quick Tutorial")));
        card.add(new LabelNode(Component.literal(tutorialLine()), true));
        card.add(new ButtonNode(Component.literal("Next"),
            c -> sendActionAndRefresh("tutorial_next", "")));
        card.add(new ButtonNode(Component.literal("Skip"),
            c -> sendActionAndRefresh("skip_tutorial", ""), ButtonStyle.GHOST));
        return card;
    }

    private String tutorialLine() {
        // Steps 0 to 2 each have a line. Any other value, such as 3 or a negative step, gives an
        // empty string.
        return switch (state.tutorialStep()) {
            case 0 -> "Open Shop to buy upgrades, then mine blocks. Loot goes into your virtual bag.";
            case 1 -> "You have items in your bag. Check the Bag tab to view counts and fill level.";
            case 2 -> "When bag has items, return south to the rim and press Sell Backpack.";
            default -> "";
        };
    }

    /**
     * Draws the whole shell and then a centered card on top of it. Input inside the card's
     * rectangle goes only to the card, and everything else goes to the shell, so tabs and the
     * close button stay usable while the tutorial is shown.
     */
    private final class TutorialPanelOverlayNode implements UiNode {
        private final UiNode base;
        private final UiNode cardContent;
        private UiBounds bounds = UiBounds.EMPTY;
        private UiBounds cardBounds = UiBounds.EMPTY;

        private TutorialPanelOverlayNode(UiNode base, UiNode cardContent) {
            this.base = base;
            this.cardContent = cardContent;
        }

        @Override
        public UiBounds bounds() {
            return bounds;
        }

        @Override
        public List<UiNode> children() {
            // The card is listed before the base shell.
            return List.of(cardContent, base);
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            bounds = new UiBounds(x, y, width, height);
            // The base gets the full area first; the card's rectangle is then computed on top of
            // it.
            base.layout(ctx, x, y, width, height);

            // The card is width - 72 clamped to 460..660. Width 900 gives 660, width 600 gives
            // 528, and width 400 gives 460, which is wider than the area, so cardX = x - 30.
            int cardW = Math.min(660, Math.max(460, width - 72));
            int cardH = 240;
            int cardX = x + (width - cardW) / 2;
            int cardY = y + (height - cardH) / 2;
            cardBounds = new UiBounds(cardX, cardY, cardW, cardH);
            // The content is inset 14 px on every side of the card: (cardW - 28) by 212 px.
            cardContent.layout(ctx, cardX + 14, cardY + 14, cardW - 28, cardH - 28);
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The base is drawn first so the card background and content are painted over it.
            base.render(ctx, graphics, mouseX, mouseY, partialTick);

            int x = cardBounds.x();
            int y = cardBounds.y();
            int w = cardBounds.width();
            int h = cardBounds.height();
            // Same values as COLOR_ROW_BG and COLOR_ROW_BORDER: a translucent card fill with a 1
            // px border on all four edges.
            graphics.fill(x, y, x + w, y + h, 0x332A2521);
            graphics.fill(x, y, x + w, y + 1, 0x55423631);
            graphics.fill(x, y + h - 1, x + w, y + h, 0x55423631);
            graphics.fill(x, y, x + 1, y + h, 0x55423631);
            graphics.fill(x + w - 1, y, x + w, y + h, 0x55423631);

            cardContent.render(ctx, graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            // Clicks inside the card never reach the shell, even when the card's content doesn't
            // handle them.
            if (cardBounds.contains((int) mouseX, (int) mouseY)) {
                return cardContent.onClick(ctx, mouseX, mouseY, button);
            }
            return base.onClick(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            // Release, drag and scroll use the same rectangle test as clicks, so a gesture is
            // routed by where the pointer is now, not where it started.
            if (cardBounds.contains((int) mouseX, (int) mouseY)) {
                return cardContent.onMouseReleased(ctx, mouseX, mouseY, button);
            }
            return base.onMouseReleased(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (cardBounds.contains((int) mouseX, (int) mouseY)) {
                return cardContent.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            }
            return base.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
            if (cardBounds.contains((int) mouseX, (int) mouseY)) {
                return cardContent.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
            }
            return base.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
        }
    }

        /**
         * Sends the action and then a menu request on the same connection, in that order, so the
         * refresh request follows the action. Actions without a target pass "" as the argument.
         */
        private static void sendActionAndRefresh(String action, String argument) {
        PacketDistributor.sendToServer(new MineMenuActionPayload(action, argument));
        PacketDistributor.sendToServer(new MineOpenMenuRequestPayload());
        }

    // ── Shell ─────────────────────────────────────────────────────────────────

    private final class ShellNode implements UiNode {
        /**
         * Minimum width and fixed height of the close button. In the 38 px header it sits at y +
         * (38 - 26) / 2 = y + 6.
         */
        private static final int CHROME_SIDE  = 26;
        /**
         * Array index equals the tab index that SidebarNavNode sets and activeContent switches on,
         * so the order here must match that switch.
         */
        private static final String[] NAV_LABELS = { "Bag", "Pickaxe", "Progression", "Mines", "Stats" };

        private final UiNode content;
        private final ButtonNode closeButton;
        /**
         * One nav node per label, created with the shell and never replaced while this shell
         * lives.
         */
        private final SidebarNavNode[] navTabs;
        private UiBounds bounds = UiBounds.EMPTY;
        /**
         * Set in layout and used only to decide whether scroll events reach the content.
         */
        private UiBounds contentBounds = UiBounds.EMPTY;
        /**
         * Set in render, not layout, so it stays EMPTY until the first frame is drawn and clicks
         * can't hit the TP Back area before then.
         */
        private UiBounds tpBackBounds = UiBounds.EMPTY;

        private ShellNode(UiNode content) {
            this.content = content;
            this.closeButton = new ButtonNode(Component.literal("X"), c -> MineMenuScreen.this.onClose(), ButtonStyle.DESTRUCTIVE);
            this.navTabs = new SidebarNavNode[NAV_LABELS.length];
            for (int i = 0; i < NAV_LABELS.length; i++) {
                this.navTabs[i] = new SidebarNavNode(NAV_LABELS[i], i);
            }
        }

        @Override
        public UiBounds bounds() { return bounds; }

        @Override
        public List<UiNode> children() {
            // Sized for the tabs plus the close button and the content.
            ArrayList<UiNode> kids = new ArrayList<>(navTabs.length + 2);
            for (SidebarNavNode tab : navTabs) {
                kids.add(tab);
            }
            kids.add(closeButton);
            kids.add(content);
            return kids;
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            this.bounds = new UiBounds(x, y, width, height);

            // The body starts below the header. Its height is clamped at 0 so a very short panel
            // doesn't produce negative sizes.
            int bodyY = y + HEADER_HEIGHT;
            int bodyH = Math.max(0, height - HEADER_HEIGHT);

            // With width 800 and height 500: contentX = x + 164, contentW = 800 - 132 - 64 = 604,
            // bodyH = 462 and contentH = 442. The content is laid out before the tabs and the
            // close button.
            int contentX = x + SIDEBAR_WIDTH + CONTENT_PAD_X;
            int contentY = bodyY + CONTENT_PAD_Y;
            int contentW = Math.max(1, width - SIDEBAR_WIDTH - CONTENT_PAD_X * 2);
            int contentH = Math.max(1, bodyH - CONTENT_PAD_Y * 2);
            this.contentBounds = new UiBounds(contentX, contentY, contentW, contentH);
            content.layout(ctx, contentX, contentY, contentW, contentH);

            for (int i = 0; i < navTabs.length; i++) {
                // Each tab takes a 132 x 34 slot, stacked from the top of the body.
                navTabs[i].layout(ctx, x, bodyY + i * NAV_ROW_HEIGHT, SIDEBAR_WIDTH, NAV_ROW_HEIGHT);
            }

            // The close button is at least 26 px wide or as wide as its label, and its right edge
            // is 8 px in from the panel edge.
            int closeW = Math.max(CHROME_SIDE, ButtonNode.preferredWidth(ctx, closeButton.label()));
            int closeH = CHROME_SIDE;
            int closeX = x + width - closeW - 8;
            int chromeY = y + (HEADER_HEIGHT - closeH) / 2;
            closeButton.layout(ctx, closeX, chromeY, closeW, closeH);
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x  = bounds.x();
            int y  = bounds.y();
            int w  = bounds.width();
            int h  = bounds.height();

            // Cleared before anything draws so only tooltips queued during this frame's content
            // pass are shown.
            overlayTooltipText = null;

            graphics.fill(x, y, x + w, y + h, ctx.theme().surface());

            // The status line is right-aligned to 12 px left of the close button. Its width is the
            // font width times the 2.0 scale, which needs the close button's bounds from layout.
            String status = "$" + state.balance() + " - Tier " + state.rankTier();
            drawScaledText(graphics, ctx.font(), "TalraFen", x + 10, y + 8, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
            closeButton.render(ctx, graphics, mouseX, mouseY, partialTick);
            int statusW = Math.round(ctx.font().width(status) * OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), status, closeButton.bounds().x() - statusW - 12, y + 8, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            // Draw centered TP Back button in header
            int tpWidth = 140;
            int tpHeight = 24;
            int tpX = x + (w - tpWidth) / 2;
            int tpY = y + 8;
            // The rectangle is recorded as it is drawn so onClick can match it. It is a fixed 140
            // x 24 box centered in the header.
            tpBackBounds = new UiBounds(tpX, tpY, tpWidth, tpHeight);
            graphics.fill(tpX, tpY, tpX + tpWidth, tpY + tpHeight, 0x55423631);
            graphics.fill(tpX, tpY, tpX + 4, tpY + tpHeight, ctx.theme().accent());
            drawScaledText(graphics, ctx.font(), "TP Back", tpX + 10, tpY + 4, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
            // A 1 px divider on the header's bottom row, drawn in the theme border color.
            graphics.fill(x, y + HEADER_HEIGHT - 1, x + w, y + HEADER_HEIGHT, ctx.theme().border());

            for (SidebarNavNode tab : navTabs) {
                tab.render(ctx, graphics, mouseX, mouseY, partialTick);
            }
            // A vertical 1 px divider on the sidebar's last column, from the header down to the
            // bottom.
            graphics.fill(x + SIDEBAR_WIDTH - 1, y + HEADER_HEIGHT, x + SIDEBAR_WIDTH, y + h, ctx.theme().border());

            // Content is drawn after the chrome, and the queued tooltip after everything, so it
            // sits on top of all rows.
            content.render(ctx, graphics, mouseX, mouseY, partialTick);

            renderOverlayTooltip(ctx, graphics);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            // Only the left button is handled. Any other button returns false before the content
            // sees it.
            if (button != 0) return false;
            // Checked first, so a click in the centered TP Back box sends tp_back even if other
            // chrome overlaps it. Then come the close button, the tabs and finally the content.
            if (tpBackBounds.contains((int) mouseX, (int) mouseY)) {
                sendActionAndRefresh("tp_back", "");
                return true;
            }
            if (closeButton.onClick(ctx, mouseX, mouseY, button)) {
                return true;
            }
            for (SidebarNavNode tab : navTabs) {
                if (tab.onClick(ctx, mouseX, mouseY, button)) {
                    return true;
                }
            }
            return content.onClick(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
            // Scrolling reaches the content only when the pointer is inside contentBounds, so
            // wheel events over the sidebar or header are ignored.
            return contentBounds.contains((int) mouseX, (int) mouseY)
                    && content.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            // Drags and releases are forwarded without a bounds check, so a drag that leaves the
            // content area still reaches it.
            return content.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            return content.onMouseReleased(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onKeyPressed(UiContext ctx, int keyCode, int scanCode, int modifiers) {
            return content.onKeyPressed(ctx, keyCode, scanCode, modifiers);
        }

        @Override
        public boolean onCharTyped(UiContext ctx, char codePoint, int modifiers) {
            return content.onCharTyped(ctx, codePoint, modifiers);
        }

        @Override
        public void tick(UiContext ctx) {
            content.tick(ctx);
        }

        @Override
        public void onDataChanged(UiContext ctx) {
            content.onDataChanged(ctx);
        }
    }

    /**
     * One sidebar entry. It reads and writes the screen's activeTab directly and draws its own
     * highlight.
     */
    private final class SidebarNavNode implements UiNode {
        private final String label;
        private final int tabIndex;
        private UiBounds bounds = UiBounds.EMPTY;

        private SidebarNavNode(String label, int tabIndex) {
            this.label = label;
            this.tabIndex = tabIndex;
        }

        @Override
        public UiBounds bounds() { return bounds; }

        @Override
        public List<UiNode> children() { return List.of(); }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            this.bounds = new UiBounds(x, y, width, height);
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            int h = bounds.height();
            boolean active = activeTab == tabIndex;
            boolean hover  = bounds.contains(mouseX, mouseY);

            // The active tab gets the strongest fill, a hovered tab a lighter one, and all others
            // a faint base.
            int bg = active ? 0x66423631 : (hover ? 0x55362F2A : 0x33261F1B);
            graphics.fill(x, y, x + w, y + h, bg);

            if (active) {
                // A 5 px accent bar on the left edge marks the active tab.
                graphics.fill(x, y, x + 5, y + h, ctx.theme().accent());
            }

            int color = active ? 0xFFF2E8DC : ctx.theme().textSecondary();
            // Centers the scaled text vertically. For example, a line height of 9 at scale 2 gives
            // 18, so in a 34 px row textY = y + 8.
            int scaledLineHeight = Math.round(ctx.font().lineHeight * OUTLINED_TEXT_SCALE);
            int textY = y + (h - scaledLineHeight) / 2;
            drawScaledText(graphics, ctx.font(), label, x + 10, textY, color, OUTLINED_TEXT_SCALE);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            // A left click on the active tab is consumed without a rebuild. A click on another tab
            // switches tabs and marks the structure dirty.
            if (button == 0 && bounds.contains((int) mouseX, (int) mouseY)) {
                if (tabIndex != activeTab) {
                    activeTab = tabIndex;
                    markDirty(DirtyMask.STRUCTURE);
                }
                return true;
            }
            return false;
        }
    }

    // ── Composite node classes ────────────────────────────────────────────────

    private final class PickaxeTitleRowNode implements UiNode, PreferredHeightNode {
        /**
         * Fixed size of the repair button at the right of the pickaxe title row.
         */
        private static final int FIX_W = 220;
        private static final int FIX_H = 28;

        private final PickaxeCard pickaxe;
        private final ButtonNode fixButton;
        private UiBounds bounds = UiBounds.EMPTY;

        private PickaxeTitleRowNode(PickaxeCard pickaxe) {
            this.pickaxe = pickaxe;
            // The style is chosen once here, but the enabled flag is set again on every layout
            // from the same repair conditions. The click sends fix_pickaxe with the pickaxe id.
            this.fixButton = new ButtonNode(
                Component.literal("Fix pickaxe: $" + pickaxe.repairCost()),
                c -> sendActionAndRefresh("fix_pickaxe", pickaxe.id()),
                pickaxe.needsRepair() && pickaxe.canAffordRepair() ? ButtonStyle.PRIMARY : ButtonStyle.SECONDARY);
        }

        @Override
        public UiBounds bounds() {
            return bounds;
        }

        @Override
        public List<UiNode> children() {
            return List.of(fixButton);
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            // The row always reports 36 px, whatever height the parent offers.
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
            fixButton.setEnabled(pickaxe.needsRepair() && pickaxe.canAffordRepair());
            // Right-aligned with a 16 px margin and 4 px from the top of the row.
            fixButton.layout(ctx, x + width - FIX_W - 16, y + 4, FIX_W, FIX_H);
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 36;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The name color comes from the material label: netherite is epic, diamond or gold is
            // rare, iron is uncommon, and anything else is common.
            int nameColor = powerColor(powerFromPickaxeMaterial(pickaxe.material()));
            drawScaledText(graphics, ctx.font(), pickaxe.name() + " - Level " + pickaxe.level(), bounds.x() + 4, bounds.y() + 10, nameColor, OUTLINED_TEXT_SCALE);
            fixButton.render(ctx, graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            return fixButton.onClick(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            return fixButton.onMouseReleased(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            return fixButton.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
        }
    }

    /**
     * Splits its area into two equal columns with a 12 px gap. Width 604 gives colW 296 and a
     * right column at x + 308 that is 296 wide. An odd width such as 605 gives the extra pixel to
     * the right column.
     */
    private static final class SplitWorkspaceNode implements UiNode {
        private static final int GAP = 12;

        private final UiNode left;
        private final UiNode right;
        private UiBounds bounds = UiBounds.EMPTY;
        private UiBounds leftBounds = UiBounds.EMPTY;
        private UiBounds rightBounds = UiBounds.EMPTY;

        private SplitWorkspaceNode(UiNode left, UiNode right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public UiBounds bounds() {
            return bounds;
        }

        @Override
        public List<UiNode> children() {
            return List.of(left, right);
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            this.bounds = new UiBounds(x, y, width, height);
            int colW = Math.max(1, (width - GAP) / 2);
            this.leftBounds = new UiBounds(x, y, colW, height);
            this.rightBounds = new UiBounds(x + colW + GAP, y, width - colW - GAP, height);
            left.layout(ctx, leftBounds.x(), leftBounds.y(), leftBounds.width(), leftBounds.height());
            right.layout(ctx, rightBounds.x(), rightBounds.y(), rightBounds.width(), rightBounds.height());
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            left.render(ctx, graphics, mouseX, mouseY, partialTick);
            right.render(ctx, graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            // Events go only to the column under the pointer. The gap between the columns handles
            // nothing.
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onClick(ctx, mouseX, mouseY, button);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onClick(ctx, mouseX, mouseY, button);
            return false;
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onMouseReleased(ctx, mouseX, mouseY, button);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onMouseReleased(ctx, mouseX, mouseY, button);
            return false;
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            return false;
        }

        @Override
        public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
            return false;
        }
    }

    /**
     * Lays out the pickaxe card across the top and two columns beneath it. The right column can be
     * shifted by the nudge constants, which leave the left column untouched.
     */
    private static final class PickaxeWorkspaceNode implements UiNode {
        // Gap between the two workspace columns.
        private static final int GAP = 12;

        // NUDGE: Shift only the right workspace area.
        // NUDGE: Positive X moves right. (Current: +4)
        private static final int RIGHT_NUDGE_X = 4;
        // NUDGE: Positive Y moves down (negative moves up).
        private static final int RIGHT_NUDGE_Y = -10;

        private final UiNode header;
        private final UiNode left;
        private final UiNode right;
        private UiBounds bounds = UiBounds.EMPTY;
        private UiBounds headerBounds = UiBounds.EMPTY;
        private UiBounds leftBounds = UiBounds.EMPTY;
        private UiBounds rightBounds = UiBounds.EMPTY;

        private PickaxeWorkspaceNode(UiNode header, UiNode left, UiNode right) {
            this.header = header;
            this.left = left;
            this.right = right;
        }

        @Override
        public UiBounds bounds() {
            return bounds;
        }

        @Override
        public List<UiNode> children() {
            return List.of(header, left, right);
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            this.bounds = new UiBounds(x, y, width, height);

            // Uses the header's preferred height when it offers one, else 110, and never less than
            // 130.
            int headerH = header instanceof PreferredHeightNode ph ? ph.preferredHeight(ctx, width) : 110;
            // Ensure the pickaxe card is visible with enough height
            headerH = Math.max(headerH, 130);
            this.headerBounds = new UiBounds(x, y, width, headerH);
            header.layout(ctx, x, y, width, headerH);

            // The body starts 4 px below the header and gets at least 1 px of height.
            int bodyY = y + headerH + 4;
            int bodyH = Math.max(1, height - headerH - 4);
            int colW = Math.max(1, (width - GAP) / 2);
            // Only the right column is nudged.
            this.leftBounds = new UiBounds(x, bodyY, colW, bodyH);
            // With nudges +4 and -10, the right column starts 4 px further right and 10 px higher.
            // Its width shrinks by 4 and its height grows by 10, so its right and bottom edges
            // stay where they would be without the nudge.
            int rightX = x + colW + GAP + RIGHT_NUDGE_X;
            int rightY = bodyY + RIGHT_NUDGE_Y;
            int rightW = Math.max(1, width - colW - GAP - RIGHT_NUDGE_X);
            int rightH = Math.max(1, bodyH - RIGHT_NUDGE_Y);
            this.rightBounds = new UiBounds(rightX, rightY, rightW, rightH);

            left.layout(ctx, leftBounds.x(), leftBounds.y(), leftBounds.width(), leftBounds.height());
            right.layout(ctx, rightBounds.x(), rightBounds.y(), rightBounds.width(), rightBounds.height());
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            header.render(ctx, graphics, mouseX, mouseY, partialTick);
            left.render(ctx, graphics, mouseX, mouseY, partialTick);
            right.render(ctx, graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            // The header is tested first. With a negative Y nudge the right column's top overlaps
            // the header's bottom rows, and clicks there go to the header.
            if (headerBounds.contains((int) mouseX, (int) mouseY)) return header.onClick(ctx, mouseX, mouseY, button);
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onClick(ctx, mouseX, mouseY, button);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onClick(ctx, mouseX, mouseY, button);
            return false;
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            if (headerBounds.contains((int) mouseX, (int) mouseY)) return header.onMouseReleased(ctx, mouseX, mouseY, button);
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onMouseReleased(ctx, mouseX, mouseY, button);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onMouseReleased(ctx, mouseX, mouseY, button);
            return false;
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (headerBounds.contains((int) mouseX, (int) mouseY)) return header.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            return false;
        }

        @Override
        public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
            // The header is not scrollable, so wheel events over it are ignored.
            if (leftBounds.contains((int) mouseX, (int) mouseY)) return left.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
            if (rightBounds.contains((int) mouseX, (int) mouseY)) return right.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
            return false;
        }
    }

    /**
     * Pins a 36 px header above a body that takes the rest of the height, with at least 1 px. Only
     * the body scrolls, and pointer events outside the header go to the body without a bounds
     * check.
     */
    private static final class StickyHeaderBodyNode implements UiNode {
        private static final int HEADER_HEIGHT = 36;

        private final UiNode header;
        private final UiNode body;
        private UiBounds bounds = UiBounds.EMPTY;
        private UiBounds headerBounds = UiBounds.EMPTY;
        private UiBounds bodyBounds = UiBounds.EMPTY;

        private StickyHeaderBodyNode(UiNode header, UiNode body) {
            this.header = header;
            this.body = body;
        }

        @Override
        public UiBounds bounds() {
            return bounds;
        }

        @Override
        public List<UiNode> children() {
            return List.of(header, body);
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            this.bounds = new UiBounds(x, y, width, height);
            this.headerBounds = new UiBounds(x, y, width, HEADER_HEIGHT);
            this.bodyBounds = new UiBounds(x, y + HEADER_HEIGHT, width, Math.max(1, height - HEADER_HEIGHT));
            header.layout(ctx, headerBounds.x(), headerBounds.y(), headerBounds.width(), headerBounds.height());
            body.layout(ctx, bodyBounds.x(), bodyBounds.y(), bodyBounds.width(), bodyBounds.height());
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            header.render(ctx, graphics, mouseX, mouseY, partialTick);
            body.render(ctx, graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            if (headerBounds.contains((int) mouseX, (int) mouseY)) {
                return header.onClick(ctx, mouseX, mouseY, button);
            }
            return body.onClick(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            if (headerBounds.contains((int) mouseX, (int) mouseY)) {
                return header.onMouseReleased(ctx, mouseX, mouseY, button);
            }
            return body.onMouseReleased(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (headerBounds.contains((int) mouseX, (int) mouseY)) {
                return header.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            }
            return body.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
            if (bodyBounds.contains((int) mouseX, (int) mouseY)) {
                return body.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY);
            }
            return false;
        }
    }

    /**
     * Column titles for the bag list. The right-hand columns are placed at fixed offsets from the
     * right edge, so they move with the panel width.
     */
    private static final class BagHeaderNode implements UiNode, PreferredHeightNode {
        private UiBounds bounds = UiBounds.EMPTY;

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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 30;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            drawScaledText(graphics, ctx.font(), "Icon", x + 10, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Item and quantity", x + 60, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Unit", x + bounds.width() - 310, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Total", x + bounds.width() - 220, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Action", x + bounds.width() - 130, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            // A divider on the header's last pixel row.
            graphics.fill(x, y + bounds.height() - 1, x + bounds.width(), y + bounds.height(), ctx.theme().border());
        }
    }

    /**
     * One bag entry: icon, readable name and count, unit and total value, and a Sell button. The
     * icon stack is resolved once here, not on each frame.
     */
    private static final class BagRowNode implements UiNode, PreferredHeightNode {
        private final BagRow row;
        private final ButtonNode sellButton;
        private final ItemStack stack;
        private UiBounds bounds = UiBounds.EMPTY;

        private BagRowNode(BagRow row) {
            this.row = row;
            this.sellButton = new ButtonNode(Component.literal("Sell"),
                    c -> sendActionAndRefresh("sell_item", row.itemId()), ButtonStyle.SECONDARY);
            this.stack = resolveStack(row.itemId());
        }

        @Override
        public UiBounds bounds() {
            return bounds;
        }

        @Override
        public List<UiNode> children() {
            return List.of(sellButton);
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            int h = preferredHeight(ctx, width);
            this.bounds = new UiBounds(x, y, width, h);
            // The per-item Sell button is enabled on every layout. It sends sell_item with this
            // row's item id.
            sellButton.setEnabled(true);
                // 78 px wide with its right edge 14 px from the row edge.
                sellButton.layout(ctx, x + width - 92, y + 14, 78, 28);
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 62;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            int h = bounds.height();
            graphics.fill(x, y, x + w, y + h, COLOR_ROW_BG);
            graphics.fill(x, y + h - 1, x + w, y + h, COLOR_ROW_BORDER);
            // Ids that resolve to an empty stack draw no icon, leaving the text columns in place.
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, x + 14, y + 22);
            }
        // For example, an id "minecraft:iron_ore" with count 12 reads "iron ore x12".
        String itemText = readableId(row.itemId()) + " x" + row.count();
        drawScaledText(graphics, ctx.font(), itemText, x + 60, y + 18, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
        String unit = "$" + row.unitValue();
        String total = "$" + row.totalValue();
        // Unit and total are placed 300 and 200 px from the right edge, in line with the column
        // titles.
        int unitX = x + w - 300;
        int totalX = x + w - 200;
        drawScaledText(graphics, ctx.font(), unit, unitX, y + 18, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
        drawScaledText(graphics, ctx.font(), total, totalX, y + 18, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
            sellButton.render(ctx, graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            return sellButton.onClick(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            return sellButton.onMouseReleased(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            return sellButton.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
        }
    }

    /**
     * Column titles for the ore table. The right-hand positions are measured from the right edge,
     * in step with MineOreRowNode.
     */
    private static final class MineOreHeaderNode implements UiNode, PreferredHeightNode {
        private UiBounds bounds = UiBounds.EMPTY;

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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 30;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            drawScaledText(graphics, ctx.font(), "Icon", x + 10, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Material", x + 60, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Value", x + w - 330, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Top %", x + w - 230, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Bottom %", x + w - 150, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            graphics.fill(x, y + bounds.height() - 1, x + w, y + bounds.height(), ctx.theme().border());
        }
    }

    /**
     * One possible ore for the previewed tier. The power color tints both the left stripe and the
     * name.
     */
    private static final class MineOreRowNode implements UiNode, PreferredHeightNode {
        private final MineOreRow row;
        private final ItemStack stack;
        private UiBounds bounds = UiBounds.EMPTY;

        private MineOreRowNode(MineOreRow row) {
            this.row = row;
            this.stack = resolveStack(row.itemId());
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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 50;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            int h = bounds.height();
            int power = powerColor(row.power());
            graphics.fill(x, y, x + w, y + h, COLOR_ROW_BG);
            graphics.fill(x, y, x + 3, y + h, power);
            graphics.fill(x, y + h - 1, x + w, y + h, COLOR_ROW_BORDER);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, x + 14, y + 14);
            }
            drawScaledText(graphics, ctx.font(), readableId(row.itemId()), x + 60, y + 12, power, OUTLINED_TEXT_SCALE);
                drawScaledText(graphics, ctx.font(), "$" + row.unitValue(), x + w - 330, y + 12, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
            // One decimal under Locale.ROOT, so 12.04 prints as "12.0%" with a dot on any system
            // locale.
            drawScaledText(graphics, ctx.font(), String.format(Locale.ROOT, "%.1f%%", row.topDensityPct()),
                x + w - 230, y + 12, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), String.format(Locale.ROOT, "%.1f%%", row.bottomDensityPct()),
                x + w - 150, y + 12, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
        }
    }

    /**
     * Holds the three lifetime counters copied at compose time, in a fixed 74 px box.
     */
    private static final class StatsSummaryNode implements UiNode, PreferredHeightNode {
        private final long blocksMined;
        private final long itemsSold;
        private final long revenue;
        private UiBounds bounds = UiBounds.EMPTY;

        private StatsSummaryNode(long blocksMined, long itemsSold, long revenue) {
            this.blocksMined = blocksMined;
            this.itemsSold = itemsSold;
            this.revenue = revenue;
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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 74;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            int h = bounds.height();
            graphics.fill(x, y, x + w, y + h, COLOR_ROW_BG);
            graphics.fill(x, y + h - 1, x + w, y + h, COLOR_ROW_BORDER);
            drawScaledText(graphics, ctx.font(), "Blocks mined: " + blocksMined, x + 12, y + 10, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Items sold: " + itemsSold, x + 12, y + 34, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Total revenue: $" + revenue, x + w - 300, y + 10, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
        }
    }

    /**
     * A text label with a bar. Both suppliers are called on each render, so values read from live
     * fields stay current.
     */
    private static final class MeterLineNode implements UiNode, PreferredHeightNode {
        private final Supplier<String> labelSupplier;
        private final Supplier<Double> fillSupplier;
        private UiBounds bounds = UiBounds.EMPTY;

        private MeterLineNode(Supplier<String> labelSupplier, Supplier<Double> fillSupplier) {
            this.labelSupplier = labelSupplier;
            this.fillSupplier = fillSupplier;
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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 28;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            String label = labelSupplier.get();
            drawScaledText(graphics, ctx.font(), label, x + 4, y + 4, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);

            // The bar starts 320 px into the row and is w - 330 wide, but at least 40. For w = 604
            // it is 274 px and ends at x + 594. In a row narrower than 370 the minimum width
            // pushes it past the row's right edge.
            int barX = x + 320;
            int barY = y + 7;
            int barW = Math.max(40, w - 330);
            int barH = 12;
            graphics.fill(barX, barY, barX + barW, barY + barH, COLOR_ROW_BG);
            // The ratio is clamped to 0..1 before scaling, so 0.5 of 274 fills 137 px and values
            // above 1 never overflow the track.
            double ratio = Math.max(0.0, Math.min(1.0, fillSupplier.get()));
            int fillW = (int) Math.round(barW * ratio);
            graphics.fill(barX, barY, barX + fillW, barY + barH, 0xFFCF6E2F);
        }
    }

    /**
     * Column titles above the pickaxe list in the Pickaxe tab.
     */
    private static final class PickaxeInventoryHeaderNode implements UiNode, PreferredHeightNode {
        private UiBounds bounds = UiBounds.EMPTY;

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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 30;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            drawScaledText(graphics, ctx.font(), "Pick", x + 60, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Action", x + w - 140, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            graphics.fill(x, y + bounds.height() - 1, x + w, y + bounds.height(), ctx.theme().border());
        }
    }

    /**
     * Column titles above the enchant list in the Pickaxe tab.
     */
    private static final class EnchantInventoryHeaderNode implements UiNode, PreferredHeightNode {
        private UiBounds bounds = UiBounds.EMPTY;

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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 30;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            drawScaledText(graphics, ctx.font(), "Enchant", x + 44, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Action", x + w - 180, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            graphics.fill(x, y + bounds.height() - 1, x + w, y + bounds.height(), ctx.theme().border());
        }
    }

    /**
     * Column titles for the sold-material table, positioned to match SoldMaterialRowNode.
     */
    private static final class SoldMaterialHeaderNode implements UiNode, PreferredHeightNode {
        private UiBounds bounds = UiBounds.EMPTY;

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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 30;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            drawScaledText(graphics, ctx.font(), "Icon", x + 10, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Material", x + 96, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Sold", x + w - 280, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "Revenue", x + w - 190, y + 6, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            graphics.fill(x, y + bounds.height() - 1, x + w, y + bounds.height(), ctx.theme().border());
        }
    }

    /**
     * One sold material: icon, readable name, units sold and revenue. The stack is resolved once
     * when the node is built.
     */
    private static final class SoldMaterialRowNode implements UiNode, PreferredHeightNode {
        private final SoldMaterialRow row;
        private final ItemStack iconStack;
        private UiBounds bounds = UiBounds.EMPTY;

        private SoldMaterialRowNode(SoldMaterialRow row) {
            this.row = row;
            this.iconStack = resolveStack(row.itemId());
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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 48;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            int h = bounds.height();
            graphics.fill(x, y, x + w, y + h, COLOR_ROW_BG);
            graphics.fill(x, y + h - 1, x + w, y + h, COLOR_ROW_BORDER);
            if (!iconStack.isEmpty()) {
                graphics.renderItem(iconStack, x + 14, y + 13);
            }
            drawScaledText(graphics, ctx.font(), readableId(row.itemId()), x + 96, y + 12, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), String.valueOf(row.soldCount()), x + w - 280, y + 12, ctx.theme().textSecondary(), OUTLINED_TEXT_SCALE);
            drawScaledText(graphics, ctx.font(), "$" + row.revenue(), x + w - 190, y + 12, COLOR_PRICE_AFFORD, OUTLINED_TEXT_SCALE);
        }
    }

    /**
     * Bar chart of the top five sold materials by revenue, highest first. The list is sorted as a
     * copy, so the caller's list is left untouched.
     */
    private static final class RevenueChartNode implements UiNode, PreferredHeightNode {
        private final List<SoldMaterialRow> rows;
        private final long maxRevenue;
        private UiBounds bounds = UiBounds.EMPTY;

        private RevenueChartNode(List<SoldMaterialRow> soldRows) {
            ArrayList<SoldMaterialRow> sorted = new ArrayList<>(soldRows);
            sorted.sort((a, b) -> Long.compare(b.revenue(), a.revenue()));
            this.rows = sorted.size() > 5 ? sorted.subList(0, 5) : sorted;
            // The maximum starts at 1, so all-zero revenues still divide safely and draw
            // minimum-width bars.
            long max = 1;
            for (SoldMaterialRow row : rows) {
                max = Math.max(max, row.revenue());
            }
            this.maxRevenue = max;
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
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            // 42 px plus 32 per row, while render steps rows 28 px apart starting 10 px down.
            return 42 + rows.size() * 32;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = bounds.x();
            int y = bounds.y();
            int w = bounds.width();
            int h = bounds.height();
            graphics.fill(x, y, x + w, y + h, COLOR_ROW_BG);
            graphics.fill(x, y + h - 1, x + w, y + h, COLOR_ROW_BORDER);

            int rowY = y + 10;
            for (SoldMaterialRow row : rows) {
                // The bar length is proportional to the row's share of the top revenue, with a
                // minimum of 8 px. With w = 604, revenue 500 of a 1000 maximum gives round(344 *
                // 0.5) = 172 px.
                int barW = (int) Math.max(8, Math.round((w - 260) * ((double) row.revenue() / (double) maxRevenue)));
                graphics.fill(x + 150, rowY + 5, x + 150 + barW, rowY + 21, 0x6635A45A);
                drawScaledText(graphics, ctx.font(), readableId(row.itemId()), x + 12, rowY + 4, ctx.theme().textPrimary(), OUTLINED_TEXT_SCALE);
                drawScaledText(graphics, ctx.font(), "$" + row.revenue(), x + w - 150, rowY + 4, COLOR_PRICE_AFFORD, OUTLINED_TEXT_SCALE);
                rowY += 28;
            }
        }
    }

    /**
     * One shop entry whose kind ("pickaxe", "enchant", "skill", "backpack" or another) decides
     * which controls exist, where they sit and how clicks route. The same kind checks are repeated
     * in children, layout, render and the mouse handlers, so a change to one must be mirrored in
     * the others.
     */
    private final class ShopRowNode implements UiNode, PreferredHeightNode {
        private static final int BTN_H = 28;
        private static final int BTN_GAP = 8;
        private static final int BTN_RIGHT_PAD = 8;
        /**
         * The upgrade icon is a square the same size as the button height.
         */
        private static final int UPGRADE_ICON_W = BTN_H;

        private final ShopRow row;
        private final PickaxeCard pickaxe;
        private final ButtonNode primaryButton;
        private final ButtonNode useButton;
        private final ButtonNode fixButton;
        private final ButtonNode toggleButton;
        private final ItemStack iconStack;
        private UiBounds bounds = UiBounds.EMPTY;
        /**
         * Reset to EMPTY on every layout and set only for rows that use the upgrade icon, so hit
         * tests and renderUpgradeIcon see nothing for other rows.
         */
        private UiBounds upgradeBounds = UiBounds.EMPTY;

        /**
         * True for enchants and skills below their max level, which show an arrow icon instead of
         * an Upgrade button. For example, level 2 of 5 uses the icon, and level 5 of 5 shows a
         * disabled Max button.
         */
        private boolean usesUpgradeIcon() {
            return ("enchant".equals(row.kind()) || "skill".equals(row.kind()))
                    && row.level() < row.maxLevel();
        }

        private ShopRowNode(ShopRow row, PickaxeCard pickaxe) {
            this.row = row;
            this.pickaxe = pickaxe;
            // Labels and styles are fixed when the row is built. Enabled flags are set again in
            // layout from the same row data.
            this.primaryButton = new ButtonNode(Component.literal(primaryLabel()),
                    c -> onPrimaryPressed(c), primaryEnabled() ? ButtonStyle.PRIMARY : ButtonStyle.SECONDARY);
            this.useButton = new ButtonNode(Component.literal(row.active() ? "Using" : "Use"),
                    c -> onUsePressed(), row.active() ? ButtonStyle.PRIMARY : ButtonStyle.SECONDARY);
            this.fixButton = new ButtonNode(Component.literal("Fix: $" + row.fixCost()),
                    c -> onFixPressed(), row.canAffordFix() ? ButtonStyle.PRIMARY : ButtonStyle.SECONDARY);
            // The toggle is styled as primary while the enchant is active, secondary when it can
            // be turned on, and ghost when slots are full.
            this.toggleButton = new ButtonNode(Component.literal(toggleLabel()),
                    c -> onTogglePressed(), row.active() ? ButtonStyle.PRIMARY
                    : (canToggle() ? ButtonStyle.SECONDARY : ButtonStyle.GHOST));
            this.iconStack = resolveStack(row.iconItemId());
        }

        @Override
        public UiBounds bounds() {
            return bounds;
        }

        @Override
        public List<UiNode> children() {
            // Owned pickaxes expose only Use. Enchants that have a level expose the toggle, plus
            // the primary button once they are maxed. Icon rows expose no button, and the rest
            // expose the primary button.
            if ("pickaxe".equals(row.kind()) && row.owned()) {
                return List.of(useButton);
            }
            if ("enchant".equals(row.kind()) && row.level() > 0) {
                return usesUpgradeIcon() ? List.of(toggleButton) : List.of(primaryButton, toggleButton);
            }
            if (usesUpgradeIcon()) {
                return List.of();
            }
            return List.of(primaryButton);
        }

        @Override
        public void layout(UiContext ctx, int x, int y, int width, int height) {
            this.bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
            this.upgradeBounds = UiBounds.EMPTY;
            // An owned pickaxe gets a single Use button sized to its label, right-aligned and 18
            // px down.
            if ("pickaxe".equals(row.kind()) && row.owned()) {
                int buttonY = y + 18;
                int useW = ButtonNode.preferredWidth(ctx, useButton.label());
                int useX = x + width - useW - BTN_RIGHT_PAD;
                useButton.setEnabled(true);
                useButton.layout(ctx, useX, buttonY, useW, BTN_H);
            } else if ("enchant".equals(row.kind()) || "skill".equals(row.kind())) {
                // Controls are placed right to left from a cursor. In a 300 px row at x 0 the
                // cursor starts at 292, the icon takes 264..292, the cursor moves to 256, and an
                // 80 px toggle takes 176..256.
                int buttonY = y + 4;
                int cursor = x + width - BTN_RIGHT_PAD;
                if (usesUpgradeIcon()) {
                    upgradeBounds = new UiBounds(cursor - UPGRADE_ICON_W, buttonY, UPGRADE_ICON_W, BTN_H);
                    cursor = upgradeBounds.x() - BTN_GAP;
                } else if (row.level() >= row.maxLevel()) {
                    int maxW = ButtonNode.preferredWidth(ctx, primaryButton.label());
                    primaryButton.setEnabled(false);
                    primaryButton.layout(ctx, cursor - maxW, buttonY, maxW, BTN_H);
                    cursor = cursor - maxW - BTN_GAP;
                }
                // Only enchants with at least one level get a toggle, placed left of whatever is
                // already at the right edge.
                if ("enchant".equals(row.kind()) && row.level() > 0) {
                    int toggleW = ButtonNode.preferredWidth(ctx, toggleButton.label());
                    toggleButton.setEnabled(canToggle());
                    toggleButton.layout(ctx, cursor - toggleW, buttonY, toggleW, BTN_H);
                }
            } else {
                // All other rows, such as unowned pickaxes and backpack upgrades, get a Buy button
                // 18 px down, enabled only when the item is not owned and is affordable.
                int buyW = ButtonNode.preferredWidth(ctx, primaryButton.label());
                primaryButton.setEnabled(primaryEnabled());
                primaryButton.layout(ctx, x + width - buyW - BTN_RIGHT_PAD, y + 18, buyW, BTN_H);
            }
        }

        @Override
        public int preferredHeight(UiContext ctx, int width) {
            return 72;
        }

        @Override
        public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x  = bounds.x();
            int y  = bounds.y();
            int w  = bounds.width();
            int h  = bounds.height();

            graphics.fill(x, y, x + w, y + h, COLOR_ROW_BG);

            boolean enchantRow = "enchant".equals(row.kind());
            // Enchant rows use their power color for the stripe and bottom line. Other kinds use
            // the plain border color.
            int power = enchantRow ? powerColor(row.power()) : COLOR_ROW_BORDER;
            graphics.fill(x, y, x + 3, y + h, power);
            graphics.fill(x, y + h - 1, x + w, y + h, power);

            if (!iconStack.isEmpty()) {
                graphics.renderItem(iconStack, x + 14, y + 20);
            }

            int nameColor = enchantRow ? power : ctx.theme().textPrimary();
            // Keep the display name clear of the upgrade icon and action buttons (avoid wrapped text / clipping at the box edge).
            int textRightLimit = x + w - 24;
            // The text limit is the left edge of the leftmost control on the row, minus a gap. The
            // toggle wins for leveled enchants, then the upgrade icon, then the Max button. Other
            // kinds keep 24 px from the right edge.
            if (enchantRow && row.level() > 0) {
                textRightLimit = toggleButton.bounds().x() - BTN_GAP;
            } else if (usesUpgradeIcon() && !upgradeBounds.isEmpty()) {
                textRightLimit = upgradeBounds.x() - 8;
            } else if ("enchant".equals(row.kind()) || "skill".equals(row.kind())) {
                textRightLimit = primaryButton.bounds().x() - BTN_GAP;
            }
            drawScaledTextClipped(graphics, ctx.font(), row.name(), x + 44, y + 8, nameColor, OUTLINED_TEXT_SCALE, textRightLimit);
            // Owned pickaxes get ACTIVE or OWNED. Enchants and skills get no suffix, and other
            // owned rows get MAX.
            String suffix = "";
            if ("pickaxe".equals(row.kind()) && row.owned()) {
                suffix = row.active() ? " - ACTIVE" : " - OWNED";
            } else if ("enchant".equals(row.kind()) || "skill".equals(row.kind())) {
                suffix = "";
            } else {
                suffix = row.owned() ? " - MAX" : "";
            }
            // Only rows of other kinds whose reason doesn't mention "tier" and whose minRank is
            // above 1 get a tier added. For example, reason "Need $500" with minRank 3 reads "Need
            // $500 · Tier 3", and a blank reason reads "Unlocks at Tier 3".
            String req;
            if ("backpack".equals(row.kind())) {
                req = row.availabilityReason() + suffix;
            } else if ("enchant".equals(row.kind()) || "skill".equals(row.kind())) {
                req = row.availabilityReason() + suffix;
            } else {
                if ("pickaxe".equals(row.kind()) && row.owned()) {
                    req = row.availabilityReason() + suffix;
                } else if (row.availabilityReason() != null
                        && row.availabilityReason().toLowerCase(java.util.Locale.ROOT).contains("tier")) {
                    req = row.availabilityReason() + suffix;
                } else if (row.minRank() > 1) {
                    String base = (row.availabilityReason() != null && !row.availabilityReason().isBlank())
                            ? row.availabilityReason() + " · Tier " + row.minRank()
                            : "Unlocks at Tier " + row.minRank();
                    req = base + suffix;
                } else {
                    req = row.availabilityReason() + suffix;
                }
            }
            drawScaledTextClipped(graphics, ctx.font(), req, x + 44, y + 34, 0xFF9B8E83, OUTLINED_TEXT_SCALE, textRightLimit);

            // Draw a level progress bar for skills and enchants
            if ("skill".equals(row.kind()) || "enchant".equals(row.kind())) {
                int barX = x + 44;
                int barY = y + 50;
                // The bar is at least 60 px and otherwise no wider than w - 80 or the space left
                // of the controls.
                int barW = Math.max(60, Math.min(w - 80, textRightLimit - barX));
                int barH = 8;
                graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF2A2A2A);
                // A max level of zero or less gives an empty bar. Level 3 of 5 fills 0.6 of the
                // width, and levels above max are capped at full.
                double ratio = row.maxLevel() <= 0 ? 0.0 : Math.min(1.0, (double) row.level() / row.maxLevel());
                int fill = (int) Math.round(barW * ratio);
                if (fill > 0) {
                    graphics.fill(barX, barY, barX + fill, barY + barH, enchantRow ? power : 0xFF63E078);
                }
            }

            // Drawing follows the same kind checks as children and layout, so each row draws only
            // the controls it laid out.
            if ("pickaxe".equals(row.kind()) && row.owned()) {
                useButton.render(ctx, graphics, mouseX, mouseY, partialTick);
            } else if ("enchant".equals(row.kind()) && row.level() > 0) {
                if (!usesUpgradeIcon()) {
                    primaryButton.render(ctx, graphics, mouseX, mouseY, partialTick);
                }
                toggleButton.render(ctx, graphics, mouseX, mouseY, partialTick);
                // Called for every leveled enchant. It draws nothing when no icon bounds were set
                // in layout, such as at max level.
                renderUpgradeIcon(ctx, graphics, mouseX, mouseY);
            } else if (usesUpgradeIcon()) {
                renderUpgradeIcon(ctx, graphics, mouseX, mouseY);
            } else {
                primaryButton.render(ctx, graphics, mouseX, mouseY, partialTick);
            }

            // The row tooltip shows only with no modal and no tutorial, with the pointer on the
            // row and off the upgrade icon, because the icon queues its own price tooltip instead.
            if (!overlay().hasModal()
                    && !shouldShowTutorial()
                    && bounds.contains(mouseX, mouseY)
                    && row.tooltip() != null
                    && !row.tooltip().isBlank()
                    && !(upgradeBounds.contains(mouseX, mouseY))) {
                queueOverlayTooltip(row.tooltip(), x + 220, y + 8);
            }
        }

        /**
         * The icon uses the border color when the purchase is disabled and the accent color when
         * enabled, brighter while hovered. On hover it queues a tooltip such as "Upgrade Fortune —
         * $1200", or "Unlock ..." at level 0.
         */
        private void renderUpgradeIcon(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY) {
            if (upgradeBounds.isEmpty()) {
                return;
            }
            boolean hover = upgradeBounds.contains(mouseX, mouseY);
            boolean enabled = primaryEnabled();
            int fill = !enabled ? ctx.theme().border()
                    : hover ? ctx.theme().accentHover() : ctx.theme().accent();
            graphics.fill(upgradeBounds.x(), upgradeBounds.y(),
                    upgradeBounds.x() + upgradeBounds.width(), upgradeBounds.y() + upgradeBounds.height(), fill);
            drawUpArrow(graphics, upgradeBounds.x() + upgradeBounds.width() / 2,
                    upgradeBounds.y() + upgradeBounds.height() / 2, enabled ? 0xFFF2E8DC : 0xFF9B8E83);
            if (hover && !overlay().hasModal()) {
                String tip = (row.level() <= 0 ? "Unlock " : "Upgrade ") + row.name() + " — $" + row.price();
                queueOverlayTooltip(tip, upgradeBounds.x() - 40, upgradeBounds.y() - 28);
            }
        }

        /**
         * The arrow head is six 1 px rows, from 1 px wide at cy - 7 to 11 px wide at cy - 2. A 5
         * px wide stem then runs from cy - 1 to cy + 8.
         */
        private static void drawUpArrow(GuiGraphics graphics, int cx, int cy, int color) {
            for (int row = 0; row < 6; row++) {
                int half = row;
                int y = cy - 7 + row;
                graphics.fill(cx - half, y, cx + half + 1, y + 1, color);
            }
            graphics.fill(cx - 2, cy - 1, cx + 3, cy + 8, color);
        }

        @Override
        public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
            // Click order: Use for owned pickaxes, then the upgrade icon, then the toggle and Max
            // buttons of leveled enchants, then the primary button for everything else.
            if ("pickaxe".equals(row.kind()) && row.owned()) {
                return useButton.onClick(ctx, mouseX, mouseY, button);
            }
            // A click on the icon is always consumed, but it sends buy only when the row is below
            // max and affordable.
            if ((usesUpgradeIcon()) && upgradeBounds.contains((int) mouseX, (int) mouseY)) {
                if (primaryEnabled()) {
                    sendActionAndRefresh("buy", row.id());
                }
                return true;
            }
            if ("enchant".equals(row.kind()) && row.level() > 0) {
                boolean inToggle = toggleButton.bounds().contains((int) mouseX, (int) mouseY);
                if (inToggle) {
                    // A click on a toggle that can't turn on is consumed without sending anything.
                    if (!canToggle()) {
                        return true;
                    }
                    return toggleButton.onClick(ctx, mouseX, mouseY, button);
                }
                if (!usesUpgradeIcon() && primaryButton.bounds().contains((int) mouseX, (int) mouseY)) {
                    return primaryButton.onClick(ctx, mouseX, mouseY, button);
                }
                return false;
            }
            if (usesUpgradeIcon()) {
                return false;
            }
            return primaryButton.onClick(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
            if ("pickaxe".equals(row.kind()) && row.owned()) {
                return useButton.onMouseReleased(ctx, mouseX, mouseY, button);
            }
            if ("enchant".equals(row.kind()) && row.level() > 0) {
                // The primary button is evaluated before the || so it always receives the release
                // even when the toggle already handled it. Both buttons see every release.
                boolean handled = toggleButton.onMouseReleased(ctx, mouseX, mouseY, button);
                if (!usesUpgradeIcon()) {
                    handled = primaryButton.onMouseReleased(ctx, mouseX, mouseY, button) || handled;
                }
                return handled;
            }
            if (usesUpgradeIcon()) {
                return false;
            }
            return primaryButton.onMouseReleased(ctx, mouseX, mouseY, button);
        }

        @Override
        public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
            if ("pickaxe".equals(row.kind()) && row.owned()) {
                return useButton.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
            }
            if ("enchant".equals(row.kind()) && row.level() > 0) {
                // Drags are forwarded to both buttons the same way, the primary button first, so
                // neither misses the event.
                boolean handled = toggleButton.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
                if (!usesUpgradeIcon()) {
                    handled = primaryButton.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY) || handled;
                }
                return handled;
            }
            if (usesUpgradeIcon()) {
                return false;
            }
            return primaryButton.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
        }

        private String primaryLabel() {
            // Enchants and skills read "Upgrade" or "Max". Every other kind reads "Buy: $" plus
            // the price.
            if ("enchant".equals(row.kind()) || "skill".equals(row.kind())) {
                return row.level() >= row.maxLevel() ? "Max" : "Upgrade";
            }
            if ("pickaxe".equals(row.kind()) && !row.owned()) {
                return "Buy: $" + row.price();
            }
            if ("backpack".equals(row.kind())) {
                return "Buy: $" + row.price();
            }
            return "Buy: $" + row.price();
        }

        private boolean primaryEnabled() {
            // Enchants and skills can be bought while below max level and affordable. Other kinds
            // can be bought while not owned and affordable.
            if ("enchant".equals(row.kind()) || "skill".equals(row.kind())) {
                return row.level() < row.maxLevel() && row.affordable();
            }
            return !row.owned() && row.affordable();
        }

        private void onPrimaryPressed(UiContext ctx) {
            // Sends buy with the row id; the context argument is not used.
            sendActionAndRefresh("buy", row.id());
        }

        private void onFixPressed() {
            // Sends fix_pickaxe with this row's id.
            sendActionAndRefresh("fix_pickaxe", row.id());
        }

        private void onUsePressed() {
            // Clicking Use on the already active pickaxe sends nothing.
            if (row.active()) {
                return;
            }
            sendActionAndRefresh("use_pickaxe", row.id());
        }

        private String toggleLabel() {
            // Shows "Slots Full" whenever canToggle is false, otherwise Disable for an active
            // enchant or Enable for an inactive one.
            if (!canToggle()) return "Slots Full";
            return row.active() ? "Disable" : "Enable";
        }

        private void onTogglePressed() {
            // Checked again at click time, matching the disabled state set in layout.
            if (!canToggle()) {
                return;
            }
            sendActionAndRefresh("toggle_enchant", row.id());
        }

        private boolean canToggle() {
            // An active enchant can always be turned off. An inactive one is blocked when the
            // server's reason text contains "slots full" or "0 slots", compared in lower case. A
            // null reason counts as allowed.
            if (row.active()) return true;
            String reason = row.availabilityReason() == null ? "" : row.availabilityReason().toLowerCase(Locale.ROOT);
            return !reason.contains("slots full") && !reason.contains("0 slots");
        }
    }

    /**
     * tryParse returns null for a malformed id, which gives an empty stack. Callers check isEmpty
     * and skip the icon instead of drawing nothing useful.
     */
    private static ItemStack resolveStack(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item);
    }

    /**
     * Drops everything up to the first colon and turns underscores into spaces. For example,
     * "minecraft:iron_ore" gives "iron ore", an id without a colon keeps its whole text, and null
     * gives "unknown".
     */
    private static String readableId(String raw) {
        String id = raw == null ? "unknown" : raw;
        int idx = id.indexOf(':');
        String tail = idx >= 0 ? id.substring(idx + 1) : id;
        return tail.replace('_', ' ');
    }

    private static int powerColor(String power) {
        // Null and unrecognized names both map to the common color.
        return switch (power == null ? "" : power) {
            case "epic" -> COLOR_POWER_EPIC;
            case "rare" -> COLOR_POWER_RARE;
            case "uncommon" -> COLOR_POWER_UNCOMMON;
            default -> COLOR_POWER_COMMON;
        };
    }

    /**
     * Checked in order, so a label containing both "netherite" and "iron" is epic. A label such as
     * "Wooden" matches none of the checks and is common.
     */
    private static String powerFromPickaxeMaterial(String materialLabel) {
        String label = materialLabel == null ? "" : materialLabel.toLowerCase(Locale.ROOT);
        if (label.contains("netherite")) {
            return "epic";
        }
        if (label.contains("diamond") || label.contains("gold")) {
            return "rare";
        }
        if (label.contains("iron")) {
            return "uncommon";
        }
        return "common";
    }

    private static void drawScaledText(GuiGraphics graphics, Font font, String text,
                                       int x, int y, int color, float scale) {
        // Push, translate, scale and pop keep the scaling local to this string. The text's
        // top-left lands at (x, y) and every glyph is drawn at the given scale without a shadow.
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0f);
        pose.scale(scale, scale, 1.0f);
        graphics.drawString(font, text, 0, 0, color, false);
        pose.popPose();
    }

    /**
     * Draws nothing for null or blank text. Otherwise it cuts one character at a time until the
     * scaled width fits within rightLimit - x, with at least 8 px of room. For maxW 100 at scale
     * 2, the unscaled width must drop to 50 or less.
     */
    private static void drawScaledTextClipped(GuiGraphics graphics, Font font, String text,
                                              int x, int y, int color, float scale, int rightLimit) {
        if (text == null || text.isBlank()) {
            return;
        }
        String draw = text;
        int maxW = Math.max(8, rightLimit - x);
        while (draw.length() > 1 && Math.round(font.width(draw) * scale) > maxW) {
            draw = draw.substring(0, draw.length() - 1);
        }
        // When text was cut, its last remaining character is replaced by "...". For example,
        // "Diamond Pi" becomes "Diamond P...".
        if (!draw.equals(text) && draw.length() > 1) {
            draw = draw.substring(0, Math.max(1, draw.length() - 1)) + "...";
            // Each pass removes the ellipsis plus one more character and appends "..." again, so
            // the string loses one character per pass until it fits or only "..." is left.
            while (draw.length() > 3 && Math.round(font.width(draw) * scale) > maxW) {
                draw = draw.substring(0, draw.length() - 4) + "...";
            }
        }
        drawScaledText(graphics, font, draw, x, y, color, scale);
    }

    private void queueOverlayTooltip(String tooltip, int x, int y) {
        // A later call in the same frame overwrites an earlier one, so the last row to queue a
        // tooltip wins.
        overlayTooltipText = tooltip;
        overlayTooltipX = x;
        overlayTooltipY = y;
    }

    private void renderOverlayTooltip(UiContext ctx, GuiGraphics graphics) {
        if (overlayTooltipText == null || overlayTooltipText.isBlank()) {
            return;
        }
        // One line per newline. The box is as wide as the widest scaled line plus 4 px of padding
        // on each side. Two lines with a line height of 9 at scale 2 give 2 * 18 + 8 = 44 px of
        // height.
        String[] lines = overlayTooltipText.split("\\n");
        float scale = OUTLINED_TEXT_SCALE;
        int maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, Math.round(ctx.font().width(line) * scale));
        }
        int x = overlayTooltipX;
        int y = overlayTooltipY;
        int pad = 4;
        int lineH = Math.round(ctx.font().lineHeight * scale);
        int boxW = maxWidth + pad * 2;
        int boxH = lines.length * lineH + pad * 2;
        // An almost opaque dark box with 1 px lines on its top and bottom edges.
        graphics.fill(x, y, x + boxW, y + boxH, 0xEE111111);
        graphics.fill(x, y, x + boxW, y + 1, 0xFF555555);
        graphics.fill(x, y + boxH - 1, x + boxW, y + boxH, 0xFF555555);
        int drawY = y + pad;
        for (String line : lines) {
            // Each line gets its own color from its text, so one tooltip can mix colored stat
            // lines with plain ones.
            drawScaledText(graphics, ctx.font(), line, x + pad, drawY, tooltipLineColor(line), scale);
            drawY += lineH;
        }
    }

    private static int tooltipLineColor(String line) {
        // The first matching keyword decides the color, so the order of these checks matters. Its
        // return values equal COLOR_POWER_UNCOMMON, COLOR_POWER_RARE, COLOR_POWER_EPIC and
        // COLOR_PRICE_AFFORD, and lines with no match fall back to a light neutral.
        String l = line == null ? "" : line.toLowerCase(java.util.Locale.ROOT);
        if (l.contains("mining speed boost") || l.contains("speed bonus")) {
            return 0xFF5DD972;
        }
        if (l.contains("combo multiplier") || l.contains("auto-pull reliability")) {
            return 0xFF5DD972;
        }
        if (l.contains("depth value bonus") || l.contains("heat sell bonus") || l.contains("durability bonus")) {
            return 0xFF5DD972;
        }
        if (l.contains("enchant slots") || l.contains("slot usage")) {
            return 0xFF66A3FF;
        }
        if (l.contains("bonus ore yield chance") || l.contains("duplicate exact block chance")
                || l.contains("behind-block break chance")
                || l.contains("short-line break chance")) {
            return 0xFF66A3FF;
        }
        if (l.contains("enchant slots") || l.contains("active enchants")) {
            return 0xFFB082FF;
        }
        if (l.contains("chance to")
            || l.contains("faster mining")
            || l.contains("increases ")
            || l.contains("multiplies ")) {
            return 0xFFB082FF;
        }
        if (l.contains("base capacity") || l.contains("total capacity") || l.contains("backpack space")) {
            return 0xFF6BE37C;
        }
        return 0xFFECECEC;
    }

    private int currentEnchantSlotCap() {
        // The slot cap is read from substrings of the pickaxe id, checked from netherite (5) down
        // to stone (1). An id matching none, such as "wooden_pickaxe", gives 0. The result is used
        // only in the Enchantments heading.
        String id = state.pickaxe().id();
        if (id.contains("netherite")) return 5;
        if (id.contains("diamond")) return 4;
        if (id.contains("gold")) return 3;
        if (id.contains("iron")) return 2;
        if (id.contains("stone")) return 1;
        return 0;
    }

    private int activeEnchantCount() {
        // Counts enchant rows flagged active in the current snapshot. Rows of other kinds are
        // never counted, even when active.
        int count = 0;
        for (ShopRow row : state.shopRows()) {
            if ("enchant".equals(row.kind()) && row.active()) {
                count++;
            }
        }
        return count;
    }
}
