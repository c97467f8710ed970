/*
 * Builds the client-side casino modal: either a lobby with a wallet summary and game cards, or one
 * game panel (coin toss with an optional streak mode, trader, minesweeper, crash, over-under)
 * placed above that game's history table, plus separate wallet-stats and casino-history modals.
 * Every view is rebuilt from scratch out of the "gambling" compound in MarketUiState and a set of
 * static fields that carry the selected game, bet drafts, animation clocks and reveal timers from
 * one rebuild to the next. Player input leaves as AdminAction messages, and a game panel treats a
 * last_result or session tag as its outcome only once that tag's timestamp is at or after the
 * local click time. External pollers ask the poll*RefreshNeeded methods whether a rebuild is due
 * and then call refreshOpenModal or showModal, which mounts the modal. GamblingRevealGate is armed
 * around outcomes, and its history cutoff is merged into the row filtering of the in-game history
 * tables.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.client.config.AuctionHouseUiPreferences;
import com.melvatra.createauctionhouse.market.domain.GamblingSettings;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.ToTheMoonRound;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.DraggableSplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ResponsiveGridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.HoverRowNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ItemIconNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SliderNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.CoinFlipNode;
import com.melvatra.createauctionhouse.market.ui.widget.CoinStreakHistoryNode;
import com.melvatra.createauctionhouse.market.ui.widget.GamblingGameCardNode;
import com.melvatra.createauctionhouse.market.ui.widget.LiveTextNode;
import com.melvatra.createauctionhouse.market.ui.widget.MinesweeperGridNode;
import com.melvatra.createauctionhouse.market.ui.widget.MinesweeperOddsBarNode;
import com.melvatra.createauctionhouse.market.ui.widget.RocketFlightNode;
import com.melvatra.createauctionhouse.market.ui.widget.TextureIconNode;
import com.melvatra.createauctionhouse.market.ui.widget.TraderChartNode;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Static-only factory with no instances. All view state sits in static fields, so the client has a
 * single casino view, and each rebuild sees the drafts and timers that earlier rebuilds and button
 * callbacks left behind.
 */
public final class GamblingPanelFactory {
    /**
     * Overlay id of the main casino modal. showModal pops any modal with this id before showing a
     * new one, so each rebuild replaces the open modal instead of stacking another copy on top of
     * it.
     */
    public static final String MODAL_ID = "gambling_utility_modal";
    /**
     * ARGB accent colours with full alpha. gamePicker passes them to the lobby cards, one per
     * game.
     */
    private static final int COLOR_COIN = 0xFFFFD54A;
    private static final int COLOR_TRADER = 0xFF55E0FF;
    private static final int COLOR_MINES = 0xFFFF6B6B;
    private static final int COLOR_MOON = 0xFFB388FF;
    private static final int COLOR_OVER_UNDER = 0xFF00AAFF;
    /**
     * Formats for the TIME column of history rows, both in the system time zone. historyWhen uses
     * the clock form for rows up to HISTORY_DATE_AFTER_MS old and the month/day form for older
     * rows.
     */
    private static final java.time.format.DateTimeFormatter HISTORY_CLOCK_FMT =
            java.time.format.DateTimeFormatter.ofPattern("h:mm:ss a").withZone(java.time.ZoneId.systemDefault());
    private static final java.time.format.DateTimeFormatter HISTORY_DAY_FMT =
            java.time.format.DateTimeFormatter.ofPattern("MM/dd").withZone(java.time.ZoneId.systemDefault());
    /**
     * 24 h in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). A history row older than this shows
     * a date instead of a clock time.
     */
    private static final long HISTORY_DATE_AFTER_MS = 86_400_000L;
    /**
     * Click time of the coin flip in progress, or 0 when no flip is pending. A non-zero value
     * drives the spinning state, and buildCoinToss resets it to 0 once the landing settle window
     * ends or after 8 s with no result.
     */
    private static long lastCoinFlipClickAtMs;
    /**
     * A last_result counts as this flip's outcome only when its at_ms is at or after this value.
     * That keeps the result of an earlier flip, still present in the state, from ending a new
     * spin.
     */
    private static long coinExpectResultAfterMs;
    /**
     * Client time of the first rebuild that saw this flip's server result. It opens the 2000 ms
     * landing window in which the coin keeps animating before the result is shown.
     */
    private static long coinLandingKnownAtMs;
    /**
     * Throttle stamp for pollCoinFlipRefreshNeeded, which answers true at most once per 100 ms.
     */
    private static long coinFlipLastPollRefreshMs;
    /**
     * True when the coin panel is in streak mode (Heads/Tails/Pull out buttons) instead of the
     * single Flip button.
     */
    private static boolean draftCoinStreakMode;
    /**
     * Face called on the most recent flip. The plain Flip button always sets true.
     * resolveCoinShowHeads uses it when the result detail names no face.
     */
    private static boolean lastCoinCallHeads = true;
    /**
     * Recent coin faces, newest first, capped at 10 entries. Each entry is added once per result
     * timestamp, and CoinStreakHistoryNode draws the list.
     */
    private static final java.util.List<Boolean> coinStreakOutcomeHeads = new java.util.ArrayList<>();
    /**
     * coinStreakHistoryAnimMs stamps the last insert so the strip can animate it. The following
     * field holds the at_ms of the result already added, so later rebuilds that show the same
     * result add nothing.
     */
    private static long coinStreakHistoryAnimMs;
    private static long coinStreakHistoryConsumedAtMs;
    /**
     * Face the coin rests on between flips. It is set from each server result, so that after the
     * click state is cleared the coin still shows the last landed face instead of a default.
     */
    private static boolean coinRestingHeads = true;
    private static boolean coinHasRestingFace;
    /**
     * Result banner under the coin. It is keyed by the result's at_ms so it is built once per
     * result, and it stays visible for 2000 ms from coinResultBannerAppearMs.
     */
    private static long coinResultBannerKeyAtMs;
    private static long coinResultBannerAppearMs;
    private static String coinResultBannerText = "";
    private static boolean coinResultBannerWin;
    /**
     * Id of the open game, or null or blank for the lobby. build branches on it, and the poll
     * methods answer only for their own game.
     */
    private static String selectedGame;
    /**
     * Bet text per game, kept so a rebuild refills each input. draftMinesMineCount starts at -1,
     * meaning no choice yet, and buildMinesweeper then takes the server default.
     */
    private static String draftCoinBet = "";
    private static String draftTraderBet = "";
    private static String draftMinesBet = "";
    private static int draftMinesMineCount = -1;
    /**
     * Whether the last minesweeper rebuild saw an active round. A loss arms the reveal gate only
     * on the rebuild where the round stops, not on every later one.
     */
    private static boolean minesRoundWasActive;
    private static String draftMoonBet = "";

    /**
     * Over-under draft side and threshold, plus the reveal clock. overUnderRevealRoll stays -1
     * until the roll is parsed from the result detail, and overUnderExpectResultAfterMs plays the
     * same role as coinExpectResultAfterMs.
     */
    private static String draftOverUnderBet = "";
    private static boolean draftOverUnderOver = true;
    private static int draftOverUnderThreshold = 50;
    private static long overUnderRevealStartMs;
    private static int overUnderRevealRoll = -1;
    private static long overUnderLastPollRefreshMs;
    private static long overUnderExpectResultAfterMs;

    /**
     * Time-window choices for the two wallet-stats charts. Any value other than 1H and 1W falls
     * through to the 24 h series in pnlChart and balanceChart.
     */
    private static final int STATS_WINDOW_1H = 0;
    private static final int STATS_WINDOW_1D = 1;
    private static final int STATS_WINDOW_1W = 2;

    /**
     * Chosen window per stats chart, kept across modal reopens so each toggle press keeps its
     * selection.
     */
    private static int statsPnlWindow = STATS_WINDOW_1H;
    private static int statsBalanceWindow = STATS_WINDOW_1H;

    /**
     * publicHistoryMode drives the in-game history tabs. The three casino* fields drive the
     * separate Casino History modal: its mode tab, game filter and search text.
     */
    private static String publicHistoryMode = "all";
    private static String casinoHistoryMode = "all";
    private static String casinoHistoryGameFilter = "all";
    private static String casinoHistorySearch = "";

    /**
     * Trader round state. The flag is true from a BUY/SELL press until "Start next round". The
     * chart seed stays fixed during a round so the generated chart does not change between
     * rebuilds.
     */
    private static boolean traderAwaitingNextRound;
    private static long traderExpectResultAfterMs;
    private static long traderChartSeed = System.currentTimeMillis();
    /**
     * coinFlipRefreshIssuedForStartMs records the click time a poll refresh was last issued for.
     * lastMoonParticipationSig holds Long.MIN_VALUE until the first moon poll primes it.
     */
    private static long coinFlipRefreshIssuedForStartMs;
    private static long lastMoonParticipationSig = Long.MIN_VALUE;
    /**
     * Clock mapping for the crash round: the signature of the flight fields last seen, plus the
     * client and server times recorded when that signature changed. moonServerNow estimates server
     * time from them.
     */
    private static long moonSyncSig;
    private static long moonSyncClientMs;
    private static long moonSyncServerMs;
    /**
     * Durations passed to GamblingRevealGate.arm when a round of each game settles or is played.
     */
    private static final long TRADER_REVEAL_MS = 0L;
    private static final long MINES_SETTLE_REVEAL_MS = 900L;
    private static final long MOON_SETTLE_REVEAL_MS = 1200L;
    private static final long OVER_UNDER_REVEAL_MS = 1800L;


    private GamblingPanelFactory() {
    }

    /**
     * Builds the modal body. In the lobby it returns a scrollable column with the wallet card and
     * game grid. In a game it returns the compact balance, the game panel and that game's history,
     * in a growing column. It reads the gambling compound, and the game builders update static
     * round state as a side effect.
     */
    public static GuiComponent build(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        CompoundTag gambling = state.raw().getCompound("gambling");
        long balance = bankAvailableMills(state);
        long netMills = gambling.getLong("daily_net_mills");
        CompoundTag lastResult = gambling.getCompound("last_result");

        java.util.List<GuiComponent> body = new java.util.ArrayList<>();
        // A blank id counts as no game, the same test that showModal and the pollers use.
        boolean inGame = selectedGame != null && !selectedGame.isBlank();
        if (!inGame) {
            body.add(walletBar(ctx, actions, state, gambling, netMills));
            body.add(gamePicker(ctx, screen, state, actions));
            return MarketFormFactory.modalScroll(ctx, "gambling_scroll", body);
        }

        body.add(compactWallet(balance));
        switch (selectedGame) {
            case "coin_toss" -> {
                body.add(buildCoinToss(ctx, screen, state, actions, gambling, lastResult));
                // Coin toss passes its own cutoff, so rows at or after the current flip stay
                // hidden until the coin has landed. Most other games pass 0, leaving only the
                // reveal gate's cutoff.
                body.add(historyPanes(ctx, screen, state, actions, gambling, "coin_toss", effectiveHistoryHideCutoffMs(coinHistoryRevealCutoffMs())));
            }
            case "trader" -> {
                body.add(buildTrader(ctx, screen, state, actions, lastResult));
                body.add(historyPanes(ctx, screen, state, actions, gambling, "trader", effectiveHistoryHideCutoffMs(0L)));
            }
            case "minesweeper" -> {
                body.add(buildMinesweeper(ctx, screen, state, actions, gambling, lastResult));
                body.add(historyPanes(ctx, screen, state, actions, gambling, "minesweeper", effectiveHistoryHideCutoffMs(0L)));
            }
            case "to_the_moon" -> {
                body.add(buildToTheMoon(ctx, screen, actions, gambling));
                body.add(historyPanes(ctx, screen, state, actions, gambling, "to_the_moon", effectiveHistoryHideCutoffMs(0L)));
            }
            case "over_under" -> {
                body.add(buildOverUnder(ctx, screen, state, actions, lastResult));
                // Over-under also hides rows from the roll onward until the 1800 ms digit reveal
                // has run.
                body.add(historyPanes(ctx, screen, state, actions, gambling, "over_under", effectiveHistoryHideCutoffMs(overUnderHistoryRevealCutoffMs())));
            }
            // An unknown id resets to the lobby and builds again. The second call takes the lobby
            // branch because selectedGame is now null, so the recursion ends after one step.
            default -> {
                selectedGame = null;
                return build(ctx, screen, state, actions);
            }
        }
        ColumnLayout col = new ColumnLayout("gambling_game_col", ctx.spacing().xs(), body);
        col.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return col;
    }

    /**
     * Spendable balance in mills: the exchange bank balance plus the wallet's whole Spur converted
     * to mills. Each part is clamped to at least 0, and a missing key counts as 0, so a bank value
     * of -50 with 3 whole Spur gives just the wallet's converted amount.
     */
    private static long bankAvailableMills(MarketUiState state) {
        long exchangeMills = Math.max(0L, state.raw().contains("player_bank_mills")
                ? state.raw().getLong("player_bank_mills")
                : 0L);
        long walletMills = Math.max(0L, SpurMoney.toMills(state.raw().contains("player_spur_whole")
                ? state.raw().getLong("player_spur_whole")
                : 0L));
        return exchangeMills + walletMills;
    }

    /**
     * Lobby wallet card: Stats and History buttons that open their own modals, followed by a
     * styled line with the balance and today's net. The row height is fixed at the 24 px tab
     * height so the card does not stretch.
     */
    private static GuiComponent walletBar(ModernScreenContext ctx, MarketActionFactory actions, MarketUiState state, CompoundTag gambling, long netMills) {
        ButtonNode stats = new ButtonNode(
                "gambling_wallet_stats",
                Component.literal("Stats"),
                () -> openWalletStatsModal(ctx, actions.screen(), gambling),
                ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        ButtonNode history = new ButtonNode(
                "gambling_wallet_history",
                Component.literal("History"),
                () -> openCasinoHistoryModal(ctx, actions.screen(), gambling),
                ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        int tabH = ctx.unwrap().px(24);
        stats.withConstraints(LayoutConstraints.builder().minSize(ctx.unwrap().px(52), tabH).prefSize(ctx.unwrap().px(56), tabH).shrinkAllowed(false).build());
        history.withConstraints(LayoutConstraints.builder().minSize(ctx.unwrap().px(72), tabH).prefSize(ctx.unwrap().px(80), tabH).shrinkAllowed(false).build());

        long available = bankAvailableMills(state);
        // Zero PnL counts as non-negative and is drawn green. signedSpur3 adds the sign, so a loss
        // reads like "-1,250.000 Spur".
        net.minecraft.network.chat.MutableComponent summary = Component.literal("Balance: ")
                .withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(Component.literal(formatSpur3(available)).withStyle(net.minecraft.ChatFormatting.GOLD))
                .append(Component.literal("  |  Today PnL: ").withStyle(net.minecraft.ChatFormatting.GRAY))
                .append(Component.literal(signedSpur3(netMills)).withStyle(netMills >= 0 ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED));
        LabelNode summaryLine = new LabelNode("gambling_wallet_summary", summary, false, true);
        RowLayout summaryRow = new RowLayout("gambling_wallet_summary_row", ctx.spacing().sm(), java.util.List.of(stats, history, summaryLine));
        summaryRow.withConstraints(LayoutConstraints.builder().grow(0f).minSize(-1, tabH).prefSize(-1, tabH).shrinkAllowed(false).build());
        return MarketFormFactory.card(ctx, "gambling_wallet_card", "Bank Balance", java.util.List.of(summaryRow));
    }

    /**
     * Opens the wallet stats modal over the casino modal. The close callback just pops it, and the
     * casino modal underneath stays as it was.
     */
    private static void openWalletStatsModal(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling) {
        if (screen == null) {
            return;
        }
        GuiComponent body = buildWalletStatsBody(ctx, screen, gambling);
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        ColumnLayout content = new ColumnLayout("gambling_stats_modal_col", 0, java.util.List.of(body));
        content.withConstraints(UtilityModalMetrics.constraints(ctx).grow(1f).build());
        screen.marketOverlay().showBlockingModal(
                "gambling_wallet_stats_modal",
                content,
                screen.marketOverlay()::pop,
                true,
                null,
                LabelNode.centered("gambling_stats_title", Component.literal("Wallet Stats").withStyle(net.minecraft.ChatFormatting.GOLD).withStyle(s -> s.withBold(true)))
        );
    }

    /**
     * The PnL and balance cards sit in a draggable vertical split. The ratio is loaded from and
     * saved to the UI preferences, so it lasts across openings, and dragging is limited to between
     * 28% and 72%.
     */
    private static GuiComponent buildWalletStatsBody(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling) {
        GuiComponent pnl = statsChartCard(ctx, screen, gambling, true);
        GuiComponent balance = statsChartCard(ctx, screen, gambling, false);
        pnl.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, ctx.unwrap().px(140)).build());
        balance.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, ctx.unwrap().px(140)).build());
        double ratio = AuctionHouseUiPreferences.walletStatsSplitRatio();
        return new DraggableSplitLayout(
                "gambling_stats_split",
                ratio,
                pnl,
                balance,
                false,
                AuctionHouseUiPreferences::setWalletStatsSplitRatio
        ).withRatioLimits(0.28, 0.72).withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * One stats card: a title, three window toggles and the chart for the chosen window. The pnl
     * flag picks both the static window field the buttons write and the id prefix, so the two
     * cards keep separate selections.
     */
    private static GuiComponent statsChartCard(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling, boolean pnl) {
        int window = pnl ? statsPnlWindow : statsBalanceWindow;
        int toggleH = ctx.unwrap().px(26);
        // Each toggle writes only this card's window field and then rebuilds the whole stats
        // modal. The selected window is drawn in PRIMARY style.
        ButtonNode h1 = new ButtonNode(
                "gambling_stats_" + (pnl ? "pnl" : "bal") + "_1h",
                Component.literal("1hr"),
                () -> {
                    if (pnl) {
                        statsPnlWindow = STATS_WINDOW_1H;
                    } else {
                        statsBalanceWindow = STATS_WINDOW_1H;
                    }
                    refreshWalletStatsModal(ctx, screen, gambling);
                },
                window == STATS_WINDOW_1H ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        ButtonNode d1 = new ButtonNode(
                "gambling_stats_" + (pnl ? "pnl" : "bal") + "_1d",
                Component.literal("1d"),
                () -> {
                    if (pnl) {
                        statsPnlWindow = STATS_WINDOW_1D;
                    } else {
                        statsBalanceWindow = STATS_WINDOW_1D;
                    }
                    refreshWalletStatsModal(ctx, screen, gambling);
                },
                window == STATS_WINDOW_1D ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        ButtonNode d7 = new ButtonNode(
                "gambling_stats_" + (pnl ? "pnl" : "bal") + "_7d",
                Component.literal("7d"),
                () -> {
                    if (pnl) {
                        statsPnlWindow = STATS_WINDOW_1W;
                    } else {
                        statsBalanceWindow = STATS_WINDOW_1W;
                    }
                    refreshWalletStatsModal(ctx, screen, gambling);
                },
                window == STATS_WINDOW_1W ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        h1.withConstraints(LayoutConstraints.builder().minSize(ctx.unwrap().px(40), toggleH).prefSize(ctx.unwrap().px(48), toggleH).maxSize(ctx.unwrap().px(56), toggleH).shrinkAllowed(false).build());
        d1.withConstraints(LayoutConstraints.builder().minSize(ctx.unwrap().px(34), toggleH).prefSize(ctx.unwrap().px(40), toggleH).maxSize(ctx.unwrap().px(48), toggleH).shrinkAllowed(false).build());
        d7.withConstraints(LayoutConstraints.builder().minSize(ctx.unwrap().px(34), toggleH).prefSize(ctx.unwrap().px(40), toggleH).maxSize(ctx.unwrap().px(48), toggleH).shrinkAllowed(false).build());

        RowLayout toggle = new RowLayout("gambling_stats_toggle_" + (pnl ? "pnl" : "bal"), ctx.spacing().xs(), java.util.List.of(h1, d1, d7));
        toggle.withConstraints(LayoutConstraints.builder().grow(0f).minSize(-1, toggleH).prefSize(-1, toggleH).maxSize(-1, toggleH).shrinkAllowed(false).build());

        GuiComponent chart = pnl
                ? pnlChart(gambling, window)
                : balanceChart(gambling, window);
        chart.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, ctx.unwrap().px(72)).shrinkAllowed(true).build());

        LabelNode title = new LabelNode("gambling_stats_title_" + (pnl ? "pnl" : "bal"), Component.literal(pnl ? "PnL" : "Balance"), false, false);
        // The title height is the larger of 12 px and the font line height times the effective UI
        // scale, floored at 1×. At scale 2 with a 9 px line that gives 18 px, so the label is
        // never clipped at larger scales.
        title.withConstraints(LayoutConstraints.builder().grow(0f).minSize(-1, Math.max(
                        ctx.unwrap().px(12),
                        Math.round(ctx.unwrap().font().lineHeight * Math.max(1f, ctx.scale().effectiveScale()))))
                .prefSize(-1, Math.max(
                        ctx.unwrap().px(12),
                        Math.round(ctx.unwrap().font().lineHeight * Math.max(1f, ctx.scale().effectiveScale()))))
                .shrinkAllowed(false).build());
        ColumnLayout col = new ColumnLayout("gambling_stats_card_" + (pnl ? "pnl" : "bal") + "_col", ctx.spacing().xs(), java.util.List.of(title, toggle, chart));
        col.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode("gambling_stats_card_" + (pnl ? "pnl" : "bal"), col, true)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * Rebuilds the stats modal after a toggle. It prefers the current gambling tag from the screen
     * over the one captured when the buttons were made, so charts show data newer than the first
     * opening. The old modal is popped by id first.
     */
    private static void refreshWalletStatsModal(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling) {
        CompoundTag live = gambling;
        if (screen.uiState() != null) {
            live = screen.uiState().raw().getCompound("gambling");
        }
        screen.marketOverlay().popIfId("gambling_wallet_stats_modal");
        openWalletStatsModal(ctx, screen, live);
    }

    /**
     * Opens or replaces the Casino History modal. Every tab, filter or search change calls this
     * again, which pops the old modal by id and rebuilds from the screen's current gambling tag
     * when one exists.
     */
    private static void openCasinoHistoryModal(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling) {
        if (screen == null) {
            return;
        }
        CompoundTag live = gambling;
        if (screen.uiState() != null) {
            live = screen.uiState().raw().getCompound("gambling");
        }
        GuiComponent body = buildCasinoHistoryBody(ctx, screen, live);
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        ColumnLayout content = new ColumnLayout("gambling_history_modal_col", ctx.spacing().sm(), java.util.List.of(body));
        content.withConstraints(UtilityModalMetrics.constraints(ctx).grow(1f).build());
        screen.marketOverlay().popIfId("gambling_history_modal");
        screen.marketOverlay().showBlockingModal(
                "gambling_history_modal",
                content,
                screen.marketOverlay()::pop,
                true,
                null,
                LabelNode.centered("gambling_history_title", Component.literal("Casino History").withStyle(net.minecraft.ChatFormatting.GOLD).withStyle(s -> s.withBold(true)))
        );
    }

    /**
     * Stacks mode tabs, filters and the table, with only the table given the spare height.
     */
    private static GuiComponent buildCasinoHistoryBody(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling) {
        GuiComponent tabs = casinoHistoryModeTabs(ctx, screen, gambling);
        GuiComponent filters = casinoHistoryFilters(ctx, screen, gambling);
        GuiComponent table = casinoHistoryTable(ctx, gambling);
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        ColumnLayout col = new ColumnLayout("gambling_history_body", ctx.spacing().sm(), java.util.List.of(tabs, filters, table));
        col.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return col;
    }

    private static GuiComponent casinoHistoryModeTabs(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling) {
        java.util.List<GuiComponent> tabs = new java.util.ArrayList<>();
        tabs.add(casinoHistoryModeButton(ctx, screen, gambling, "all", "All Bets"));
        tabs.add(casinoHistoryModeButton(ctx, screen, gambling, "you", "My Bets"));
        tabs.add(casinoHistoryModeButton(ctx, screen, gambling, "high_rollers", "High Rollers"));
        tabs.add(casinoHistoryModeButton(ctx, screen, gambling, "rare", "Rare Wins"));
        RowLayout row = new RowLayout("gambling_history_mode_tabs", ctx.spacing().xs(), tabs);
        row.withConstraints(LayoutConstraints.builder().grow(0f).build());
        return row;
    }

    /**
     * Tab button for one history mode. The raw 64×20 minimum is not passed through px scaling,
     * unlike most sizes in this file.
     */
    private static GuiComponent casinoHistoryModeButton(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling, String mode, String label) {
        boolean selected = mode.equals(casinoHistoryMode);
        ButtonNode button = new ButtonNode(
                "gambling_history_mode_" + mode,
                Component.literal(label),
                () -> {
                    casinoHistoryMode = mode;
                    openCasinoHistoryModal(ctx, screen, gambling);
                },
                selected ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        button.withConstraints(LayoutConstraints.builder().grow(0f).minSize(64, 20).build());
        return button;
    }

    /**
     * Game dropdown plus search box. The dropdown's value array runs parallel to its labels, and a
     * filter value that matches none of the entries selects index 0, "All games".
     */
    private static GuiComponent casinoHistoryFilters(ModernScreenContext ctx, MarketShellScreen screen, CompoundTag gambling) {
        String[] gameLabels = {"All games", "Coin Toss", "Trader", "Minesweeper", "Crash", "Over-Under"};
        String[] gameValues = {"all", "coin_toss", "trader", "minesweeper", "to_the_moon", "over_under"};
        int gameIdx = 0;
        for (int i = 0; i < gameValues.length; i++) {
            if (gameValues[i].equals(casinoHistoryGameFilter)) {
                gameIdx = i;
                break;
            }
        }
        // Indices outside the array are ignored, so a stray callback cannot change the filter.
        SelectDropdownNode gameFilter = new SelectDropdownNode("gambling_history_game_filter", gameLabels, gameIdx, idx -> {
            if (idx >= 0 && idx < gameValues.length) {
                casinoHistoryGameFilter = gameValues[idx];
                openCasinoHistoryModal(ctx, screen, gambling);
            }
        });

        EditBoxNode search = new EditBoxNode("gambling_history_search", Component.literal("Search player/detail"));
        search.setValue(ctx.unwrap(), casinoHistorySearch);
        search.withConstraints(LayoutConstraints.builder().grow(1f).minSize(160, 24).build());
        // The search applies only when Apply is pressed. Typing alone changes nothing, and the raw
        // text is stored as entered, then trimmed and lower-cased when the table is built.
        ButtonNode apply = new ButtonNode("gambling_history_search_apply", Component.literal("Apply"), () -> {
            casinoHistorySearch = search.rawValue();
            openCasinoHistoryModal(ctx, screen, gambling);
        }, ActionDescriptor.ActionStyle.SECONDARY).compactChrome();

        RowLayout row = new RowLayout("gambling_history_filters", ctx.spacing().sm(), java.util.List.of(gameFilter, search, apply));
        row.withConstraints(LayoutConstraints.builder().grow(0f).build());
        return row;
    }

    /**
     * Loads the list for the current mode across all games, then filters on the client. A row is
     * kept if its game matches the dropdown (or the filter is "all") and, when a query is set, the
     * query is a substring of its searchable text.
     */
    private static GuiComponent casinoHistoryTable(ModernScreenContext ctx, CompoundTag gambling) {
        String listKey = historyListKey(casinoHistoryMode, "all");
        ListTag rows = casinoHistoryList(gambling, listKey);
        java.util.List<CompoundTag> filtered = new java.util.ArrayList<>();
        String filter = casinoHistoryGameFilter == null ? "all" : casinoHistoryGameFilter;
        String query = casinoHistorySearch == null ? "" : casinoHistorySearch.trim().toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            String game = row.getString("game");
            if (!"all".equals(filter) && !filter.equals(game)) {
                continue;
            }
            if (!query.isEmpty()) {
                // The searched text joins the player name, display game name, formatted detail and
                // the word win or loss. So "heads" finds coin rows whose detail ends in
                // outcome_heads, and "loss" finds every losing row.
                String hay = (row.getString("name") + " " + prettyGame(game) + " " + formatHistoryDetail(row.getString("detail")) + " " + (row.getBoolean("win") ? "win" : "loss")).toLowerCase(java.util.Locale.ROOT);
                if (!hay.contains(query)) {
                    continue;
                }
            }
            filtered.add(row);
        }
        return buildUnifiedHistoryTable(ctx, "casino_history_" + casinoHistoryMode, filtered, false);
    }

    /**
     * Maps a mode and game to the NBT list key. For example ("you", "coin_toss") gives
     * "history_coin_toss", and ("rare", null) gives "public_lucky_all". Unknown or null modes fall
     * back to the public history list, and "personal" and "lucky" are accepted as aliases.
     */
    private static String historyListKey(String mode, String game) {
        String g = game == null || game.isBlank() ? "all" : game;
        return switch (mode == null ? "all" : mode) {
            case "you", "personal" -> "history_" + g;
            case "high_rollers" -> "public_high_rollers_" + g;
            case "rare", "lucky" -> "public_lucky_" + g;
            default -> "public_history_" + g;
        };
    }

    /**
     * Prefers the list held in the active row-codec cache when there is one and it has this key.
     * Otherwise it reads the list from the gambling tag. Type 10 is the NBT compound id, so only
     * compound entries are returned.
     */
    private static ListTag casinoHistoryList(CompoundTag gambling, String listKey) {
        if (MarketUiRowCodec.activeCache() != null) {
            ListTag cached = MarketUiRowCodec.activeCache().casinoHistory(listKey);
            if (cached != null) {
                return cached;
            }
        }
        return gambling.getList(listKey, 10);
    }

    /**
     * Bar chart of net mills per bucket for the chosen window. Values are read as LongTag (id 4)
     * and labels as StringTag (id 8), and diverging bars split wins and losses around zero.
     */
    private static GuiComponent pnlChart(CompoundTag gambling, int window) {
        ListTag values;
        ListTag labels;
        String title;
        if (window == STATS_WINDOW_1H) {
            values = gambling.getList("minute_net_values", 4);
            labels = gambling.getList("minute_net_labels", 8);
            title = "1h PnL";
        } else if (window == STATS_WINDOW_1W) {
            values = gambling.getList("weekly_net_values", 4);
            labels = gambling.getList("weekly_net_labels", 8);
            title = "7-Day PnL";
        } else {
            values = gambling.getList("hourly_net_values", 4);
            labels = gambling.getList("hourly_net_labels", 8);
            title = "24h PnL";
        }
        // The arrays always hold at least one slot. An empty series becomes a single 0 bar
        // labelled "-" so the chart never gets empty arrays.
        float[] series = new float[Math.max(1, values.size())];
        String[] cats = new String[series.length];
        if (values.isEmpty()) {
            series[0] = 0f;
            cats[0] = "-";
        } else {
            for (int i = 0; i < values.size(); i++) {
                // A non-long entry counts as 0. Missing labels fall back to the 1-based bucket
                // number, so the fourth bucket without a label reads "4".
                long mills = values.get(i) instanceof LongTag lt ? lt.getAsLong() : 0L;
                series[i] = (float) SpurMoney.toSpur(mills);
                cats[i] = i < labels.size() ? labels.getString(i) : Integer.toString(i + 1);
            }
        }
        ChartOptions options = ChartOptions.builder()
                .legend(false)
                .rightYAxis(false)
                .horizontalGrid(false)
                .verticalGrid(false)
                .hoverGuide(true)
                .divergingBars(true)
                .valueFormatter(v -> String.format(java.util.Locale.ROOT, "%+.3f Spur", v))
                .xLabelFormatter(x -> {
                    // Hover x positions are rounded to the nearest bucket index, and anything
                    // outside the labels gives an empty string.
                    int i = (int) Math.round(x);
                    return i >= 0 && i < cats.length ? cats[i] : "";
                })
                .build();
        return Chart.bar("gambling_stats_pnl_chart", Component.literal(title), cats, series, options);
    }

    /**
     * Line chart of the balance series for the chosen window. When the series is empty it plots
     * the single current balance_mills value so the line still has a point.
     */
    private static GuiComponent balanceChart(CompoundTag gambling, int window) {
        ListTag values;
        String title;
        if (window == STATS_WINDOW_1H) {
            values = gambling.getList("balance_series_1h", 4);
            title = "1h Balance";
        } else if (window == STATS_WINDOW_1W) {
            values = gambling.getList("balance_series_7d", 4);
            title = "7-Day Balance";
        } else {
            values = gambling.getList("balance_series_1d", 4);
            title = "24h Balance";
        }
        float[] series = new float[Math.max(1, values.size())];
        if (values.isEmpty()) {
            series[0] = (float) com.melvatra.createauctionhouse.market.domain.SpurMoney.toSpur(gambling.getLong("balance_mills"));
        } else {
            for (int i = 0; i < values.size(); i++) {
                long mills = values.get(i) instanceof LongTag lt ? lt.getAsLong() : 0L;
                series[i] = (float) com.melvatra.createauctionhouse.market.domain.SpurMoney.toSpur(mills);
            }
        }
        // The 7-day balance chart takes its x labels from the weekly PnL label list. Indices past
        // that list get the literal "12" on odd positions and nothing on even ones.
        ListTag weekLabels = gambling.getList("weekly_net_labels", 8);
        ChartOptions options = ChartOptions.builder()
                .legend(false)
                .rightYAxis(false)
                .horizontalGrid(false)
                .verticalGrid(false)
                .hoverGuide(true)
                .showInternalTitle(true)
                .valueFormatter(v -> String.format(java.util.Locale.ROOT, "%.3f Spur", v))
                .xLabelFormatter(x -> {
                    int i = (int) Math.round(x);
                    if (window == STATS_WINDOW_1H) {
                        return minuteMarkerLabel(i, series.length);
                    }
                    if (window == STATS_WINDOW_1W) {
                        if (i >= 0 && i < weekLabels.size()) {
                            return weekLabels.getString(i);
                        }
                        return i >= 0 && i < series.length && (i % 2 == 1) ? "12" : "";
                    }
                    return "";
                })
                .build();
        return Chart.line("gambling_stats_bal_chart", title, series, options);
    }

    /**
     * Labels the 1 h balance chart every five minutes, counting back from the newest point. With
     * 60 points, index 59 gives "0m" and index 54 gives "-5m". Index 57 is -2 minutes, and
     * floorMod(-2, 5) = 3, so it stays blank. A series of one point or less gets no labels.
     */
    private static String minuteMarkerLabel(int index, int size) {
        if (size <= 1 || index < 0 || index >= size) {
            return "";
        }
        int minutesFromNow = index - (size - 1);
        if (Math.floorMod(minutesFromNow, 5) != 0) {
            return "";
        }
        return String.format(java.util.Locale.ROOT, "%dm", minutesFromNow);
    }

    /**
     * Spur amount with three decimals and thousands separators in the ROOT locale, so the output
     * is the same in every client language.
     */
    private static String formatSpur3(long mills) {
        return String.format(java.util.Locale.ROOT, "%,.3f Spur", SpurMoney.toSpur(mills));
    }

    /**
     * The sign comes from the mills value and the digits from its absolute value, so a loss shows
     * as "-2.000 Spur" rather than a sign before a negative number. Exactly zero gets no sign.
     */
    private static String signedSpur3(long mills) {
        double spur = SpurMoney.toSpur(mills);
        String body = String.format(java.util.Locale.ROOT, "%,.3f Spur", Math.abs(spur));
        if (mills > 0L) return "+" + body;
        if (mills < 0L) return "-" + body;
        return body;
    }

    private static GuiComponent compactWallet(long balance) {
        return new LabelNode("gambling_compact_balance", Component.literal("Balance: " + formatSpur3(balance)).withStyle(net.minecraft.ChatFormatting.GOLD), false, true);
    }

    /**
     * Lobby grid of the enabled games. A game counts as enabled when its settings flag is missing
     * or true, so new games appear before the admin settings carry a key for them.
     */
    private static GuiComponent gamePicker(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        CompoundTag settings = state.raw().getCompound("gambling_settings");
        CompoundTag gambling = state.raw().getCompound("gambling");
        CompoundTag lobbyStats = gambling.getCompound("lobby_stats");
        record GameDef(String id, String title, int accent, String enabledKey) {
        }
        java.util.List<GameDef> defs = new java.util.ArrayList<>();
        defs.add(new GameDef("coin_toss", "Coin Toss", COLOR_COIN, "coin_toss_enabled"));
        defs.add(new GameDef("trader", "Trader", COLOR_TRADER, "trader_enabled"));
        defs.add(new GameDef("minesweeper", "Minesweeper", COLOR_MINES, "minesweeper_enabled"));
        defs.add(new GameDef("to_the_moon", "Crash", COLOR_MOON, "to_the_moon_enabled"));
        defs.add(new GameDef("over_under", "Over-Under", COLOR_OVER_UNDER, "over_under_enabled"));

        java.util.List<GameDef> enabled = new java.util.ArrayList<>();
        for (GameDef def : defs) {
            if (!settings.contains(def.enabledKey()) || settings.getBoolean(def.enabledKey())) {
                enabled.add(def);
            }
        }
        // Busiest first by rounds in the last 24 h, with ties broken by title ignoring case. With
        // Crash 30, Coin Toss 12 and Trader 12 the order is Crash, Coin Toss, Trader.
        enabled.sort((a, b) -> {
            int ra = lobbyStats.getCompound(a.id()).getInt("rounds_24h");
            int rb = lobbyStats.getCompound(b.id()).getInt("rounds_24h");
            if (ra != rb) {
                return Integer.compare(rb, ra);
            }
            return a.title().compareToIgnoreCase(b.title());
        });
        java.util.List<GuiComponent> cards = new java.util.ArrayList<>();
        for (GameDef def : enabled) {
            CompoundTag stats = lobbyStats.getCompound(def.id());
            cards.add(gameCard(ctx, screen, state, actions, def.id(), def.title(), def.accent(), stats.getInt("rounds_24h"), stats.getInt("viewers")));
        }
        if (cards.isEmpty()) {
            cards.add(new LabelNode("gambling_no_games", Component.literal("No games are enabled by the admin."), true, false));
        }
        ResponsiveGridLayout grid = new ResponsiveGridLayout("gambling_picker_grid", ctx.spacing().sm(), 4, 4, 110, cards);
        // The grid's height is fixed in unscaled pixels (336 minimum, 376 preferred) and may not
        // shrink.
        int pickerH = 336;
        grid.withConstraints(LayoutConstraints.builder().grow(0f).minSize(-1, pickerH).prefSize(-1, 376).shrinkAllowed(false).build());
        return grid;
    }

    /**
     * One lobby card. Clicking it sets selectedGame first, so the rebuild in showModal takes the
     * game branch, and tells the server which game the player is viewing.
     */
    private static GuiComponent gameCard(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions, String gameId, String title, int accent, int rounds24h, int viewers) {
        return new GamblingGameCardNode(
                "gambling_pick_card_" + gameId,
                gameId,
                GamblingGameCardNode.textureForGame(gameId),
                title,
                accent,
                rounds24h,
                viewers,
                () -> {
                    selectedGame = gameId;
                    syncGamblingViewPresence(actions, gameId);
                    showModal(screen, state, actions);
                }
        );
    }

    /**
     * Reports the viewed game to the server with a PLAYER_GAMBLING_VIEW_GAME action. An empty
     * value marks leaving to the lobby or closing, and a null id is sent as empty.
     */
    private static void syncGamblingViewPresence(MarketActionFactory actions, String gameId) {
        if (actions == null) {
            return;
        }
        String value = gameId == null ? "" : gameId;
        actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_VIEW_GAME,
                "", value, 0L, false, new CompoundTag()
        ));
    }

    /**
     * Time from which coin history rows stay hidden, or 0 for none. The reveal comes at the later
     * of click + 2280 ms and landing + 2000 ms. For a click at 10,000 and landing known at 11,500
     * that is 13,500, and until then rows at or after 10,000 stay hidden.
     */
    private static long coinHistoryRevealCutoffMs() {
        if (lastCoinFlipClickAtMs <= 0L) {
            return 0L;
        }
        long revealAt = lastCoinFlipClickAtMs + 2280L;
        if (coinLandingKnownAtMs > 0L) {
            revealAt = Math.max(revealAt, coinLandingKnownAtMs + 2000L);
        }
        return System.currentTimeMillis() < revealAt ? lastCoinFlipClickAtMs : 0L;
    }

    /**
     * Over-under counterpart: rows from the roll time onward stay hidden for 1800 ms after Roll
     * was pressed.
     */
    private static long overUnderHistoryRevealCutoffMs() {
        if (overUnderRevealStartMs <= 0L) {
            return 0L;
        }
        long revealAt = overUnderRevealStartMs + OVER_UNDER_REVEAL_MS;
        return System.currentTimeMillis() < revealAt ? overUnderRevealStartMs : 0L;
    }

    /**
     * Merges a local cutoff with the reveal gate's. Zero means no cutoff. When both are set the
     * earlier time wins, because rows at or after the cutoff are hidden and an earlier cutoff
     * hides more. A local 10,000 and a gate 9,000 give 9,000.
     */
    private static long effectiveHistoryHideCutoffMs(long localCutoffMs) {
        long gate = GamblingRevealGate.historyHideCutoffMs();
        if (localCutoffMs <= 0L) {
            return gate;
        }
        if (gate <= 0L) {
            return localCutoffMs;
        }
        return Math.min(localCutoffMs, gate);
    }

    /**
     * Coin toss panel and its state machine. A flip goes through three stages: spinning while
     * waiting for a result newer than the click, a 2000 ms landing window after the result is
     * first seen, then the result. Clearing the click state ends the flip, and the resting face
     * then keeps showing what landed.
     */
    private static GuiComponent buildCoinToss(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions, CompoundTag gambling, CompoundTag lastResult) {
        CompoundTag streakTag = gambling.getCompound("coin_streak");
        boolean streakActive = streakTag.getBoolean("active") && streakTag.getInt("streak") > 0;
        int streak = streakTag.getInt("streak");
        // When the server gives no multiplier, the streak value is 2^streak, so streak 3 gives
        // 8.0. With no streak the value is 0.
        double streakMult = streakTag.contains("multiplier") ? streakTag.getDouble("multiplier") : (streak > 0 ? Math.pow(2.0, streak) : 0.0);
        boolean hasServerResult = "coin_toss".equals(lastResult.getString("game"))
                && coinExpectResultAfterMs > 0L
                && lastResult.getLong("at_ms") >= coinExpectResultAfterMs;
        long nowMs = System.currentTimeMillis();
        // The first rebuild that sees this flip's result stamps the landing time, which starts the
        // 2000 ms settle window.
        if (hasServerResult && lastCoinFlipClickAtMs > 0L && coinLandingKnownAtMs <= 0L) {
            coinLandingKnownAtMs = nowMs;
        }
        boolean landingSettle = hasServerResult
                && coinLandingKnownAtMs > 0L
                && (nowMs - coinLandingKnownAtMs) < 2000L;
        // While waiting for the server, the gate is re-armed for 250 ms on every rebuild, so it
        // stays armed as long as rebuilds keep coming.
        boolean awaitingOutcome = lastCoinFlipClickAtMs > 0L && !hasServerResult;
        if (awaitingOutcome) {
            GamblingRevealGate.arm(250L);
        }
        // Spinning also lasts at least 2280 ms after the click, so the animation plays in full
        // even when the result arrives quickly.
        boolean spinning = lastCoinFlipClickAtMs > 0L
                && (awaitingOutcome || landingSettle || (nowMs - lastCoinFlipClickAtMs) < 2280L);
        boolean showResult = hasServerResult && !spinning;

        boolean showHeads;
        boolean hasLandingTarget;
        // Face choice, in order: the server result (stored as the resting face), the resting face
        // during a spin, the resting face at rest, the newest strip entry, and otherwise heads.
        // hasLandingTarget is false only while spinning or when no face is known at all.
        if (hasServerResult) {
            showHeads = resolveCoinShowHeads(lastResult, true);
            coinRestingHeads = showHeads;
            coinHasRestingFace = true;
            hasLandingTarget = true;
        } else if (spinning) {
            showHeads = coinHasRestingFace ? coinRestingHeads : true;
            hasLandingTarget = false;
        } else if (coinHasRestingFace) {
            showHeads = coinRestingHeads;
            hasLandingTarget = true;
        } else if (!coinStreakOutcomeHeads.isEmpty()) {
            showHeads = coinStreakOutcomeHeads.getFirst();
            coinRestingHeads = showHeads;
            coinHasRestingFace = true;
            hasLandingTarget = true;
        } else {
            showHeads = true;
            hasLandingTarget = false;
        }
        // showResult is true only after the settle window, which is the same rebuild that clears
        // the click state below. So the strip gets the face exactly once per result, keyed by
        // at_ms, and only for details that contain "outcome_".
        if (showResult) {
            String detail = lastResult.getString("detail");
            boolean flipOutcome = detail != null && detail.contains("outcome_");
            long at = lastResult.getLong("at_ms");
            if (flipOutcome && at > 0L && at != coinStreakHistoryConsumedAtMs) {
                coinStreakHistoryConsumedAtMs = at;
                coinStreakOutcomeHeads.add(0, showHeads);
                while (coinStreakOutcomeHeads.size() > 10) {
                    coinStreakOutcomeHeads.remove(coinStreakOutcomeHeads.size() - 1);
                }
                coinStreakHistoryAnimMs = System.currentTimeMillis();
            }
        }

        // One-element holder so the button lambdas reach the same edit box built here. The field
        // is locked during a spin, and in streak mode while a streak is live, because the stake is
        // then fixed.
        EditBoxNode[] betField = {MarketFormFactory.spurEditBox(ctx, "gambling_cointoss_bet", draftCoinBet)};
        betField[0].enabled(!spinning && (!draftCoinStreakMode || !streakActive));

        // Older result tags may lack bet or payout. The bet then falls back to |net| and the
        // payout to bet + net, floored at 0. A net of -500 with no bet_mills gives bet 500 and
        // payout 0.
        long betMills = lastResult.contains("bet_mills") ? lastResult.getLong("bet_mills") : Math.abs(lastResult.getLong("net_mills"));
        long payout = lastResult.contains("payout_mills") ? lastResult.getLong("payout_mills") : Math.max(0L, betMills + lastResult.getLong("net_mills"));
        // A winning flip inside a live streak gets no banner, because the pot stays in play until
        // Pull out.
        boolean streakOpenWin = draftCoinStreakMode && streakActive
                && showResult
                && lastResult.getBoolean("win");
        if (showResult && !streakOpenWin) {
            long key = lastResult.getLong("at_ms");
            if (key > 0L && key != coinResultBannerKeyAtMs) {
                coinResultBannerKeyAtMs = key;
                coinResultBannerAppearMs = System.currentTimeMillis();
                coinResultBannerWin = lastResult.getBoolean("win");
                // A win shows the payout and a loss shows the stake. The text is stored once per
                // result key, so later rebuilds keep the same text while the 2000 ms window runs.
                long amount = coinResultBannerWin ? payout : betMills;
                String prefix = coinResultBannerWin ? "Won " : "Lost ";
                coinResultBannerText = prefix + formatSpur3(amount);
            }
        }
        boolean bannerVisible = coinResultBannerAppearMs > 0L
                && (System.currentTimeMillis() - coinResultBannerAppearMs) < 2000L
                && !coinResultBannerText.isBlank();
        String resultLine = bannerVisible ? coinResultBannerText : "";
        boolean resultWin = coinResultBannerWin;
        CoinFlipNode coin = new CoinFlipNode("gambling_cointoss_coin");
        // The landing target goes to the coin only when a face is known and either a server result
        // exists or the coin is at rest. The banner start time is -1 when no banner should show.
        coin.configure(lastCoinFlipClickAtMs, showHeads, hasLandingTarget && (hasServerResult || !spinning), resultLine, true, resultWin,
                bannerVisible ? coinResultBannerAppearMs : -1L, awaitingOutcome, coinLandingKnownAtMs);

        // Ends the flip once the settle window has passed. This runs after configure, so this
        // rebuild still used the old values. Without the 8000 ms timeout below, a lost server
        // reply would leave the coin spinning and the buttons locked forever.
        if (hasServerResult && !landingSettle) {
            if (lastCoinFlipClickAtMs > 0L) {
                lastCoinFlipClickAtMs = 0L;
                coinExpectResultAfterMs = 0L;
                coinLandingKnownAtMs = 0L;
            }
        } else if (awaitingOutcome && nowMs - lastCoinFlipClickAtMs > 8000L) {
            lastCoinFlipClickAtMs = 0L;
            coinExpectResultAfterMs = 0L;
            coinLandingKnownAtMs = 0L;
        }

        // Streak toggle. The label shows the live streak count in streak mode. Switching modes is
        // blocked while spinning or during a live streak, both in the enabled flag and again
        // inside the callback.
        ButtonNode streakToggle = new ButtonNode(
                "gambling_cointoss_apply_streak",
                Component.literal(draftCoinStreakMode ? ("Streak: " + (streakActive ? Integer.toString(streak) : "0")) : "Streak: Off"),
                () -> {
                    if (!spinning && !streakActive) {
                        draftCoinStreakMode = !draftCoinStreakMode;
                        showModal(screen, state, actions);
                    }
                },
                ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        streakToggle.enabled(!spinning && !streakActive);
        streakToggle.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(ctx.unwrap().px(57), ctx.unwrap().px(20))
                .prefSize(ctx.unwrap().px(70), ctx.unwrap().px(22))
                .maxSize(ctx.unwrap().px(90), ctx.unwrap().px(24))
                .shrinkAllowed(false)
                .build());

        // Live stake for the multiplier column: the edit box text, or the saved draft when the box
        // is blank. Text that does not parse counts as 0.
        long liveBetMills = parseDraftBetMills(betField[0].rawValue(), draftCoinBet);
        double displayMult;
        long displaySpurMills;
        // In a live streak the pot starts at the streak's stored bet and doubles once per win. A
        // 500-mill bet after 3 wins shows 4000 mills and 8x. Outside streaks the column shows 2x
        // and twice the typed bet.
        if (draftCoinStreakMode && streakActive) {
            long streakBet = streakTag.contains("bet_mills") ? streakTag.getLong("bet_mills") : liveBetMills;
            displayMult = Math.max(1.0, streak > 0 ? Math.pow(2.0, streak) : streakMult);
            long pot = streakBet;
            for (int i = 0; i < streak; i++) {
                // Doubling stops at Long.MAX_VALUE instead of wrapping negative. Any pot above
                // half the maximum is set to the maximum.
                if (pot > Long.MAX_VALUE / 2L) {
                    pot = Long.MAX_VALUE;
                    break;
                }
                pot *= 2L;
            }
            displaySpurMills = pot;
        } else {
            displayMult = 2.0;
            displaySpurMills = liveBetMills > 0L ? liveBetMills * 2L : 0L;
        }
        LabelNode multTitle = new LabelNode("gambling_cointoss_mult_title", Component.literal("Multiplier").withStyle(net.minecraft.ChatFormatting.GRAY), false, false);
        LabelNode multValue = new LabelNode("gambling_cointoss_mult", Component.literal(String.format(java.util.Locale.ROOT, "%.0fx", displayMult)).withStyle(net.minecraft.ChatFormatting.GOLD), false, false);
        LabelNode multSpur = new LabelNode("gambling_cointoss_mult_spur", Component.literal(displaySpurMills > 0L ? formatSpur3(displaySpurMills) : "—").withStyle(net.minecraft.ChatFormatting.GOLD), false, false);
        ColumnLayout multCol = new ColumnLayout("gambling_cointoss_mult_col", 2, java.util.List.of(multTitle, multValue, multSpur));
        multCol.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(ctx.unwrap().px(88), ctx.unwrap().px(52))
                .prefSize(ctx.unwrap().px(108), ctx.unwrap().px(60))
                .shrinkAllowed(false)
                .build());

        // Empty growing labels above and below each side column center the streak toggle and the
        // multiplier block vertically against the taller coin.
        GuiComponent sidePadT = new LabelNode("gambling_cointoss_side_pad_t", net.minecraft.network.chat.Component.empty(), false, false);
        sidePadT.withConstraints(LayoutConstraints.builder().grow(1f).minSize(0, 0).prefSize(0, 0).build());
        GuiComponent sidePadB = new LabelNode("gambling_cointoss_side_pad_b", net.minecraft.network.chat.Component.empty(), false, false);
        sidePadB.withConstraints(LayoutConstraints.builder().grow(1f).minSize(0, 0).prefSize(0, 0).build());
        GuiComponent sidePadT2 = new LabelNode("gambling_cointoss_side_pad_t2", net.minecraft.network.chat.Component.empty(), false, false);
        sidePadT2.withConstraints(LayoutConstraints.builder().grow(1f).minSize(0, 0).prefSize(0, 0).build());
        GuiComponent sidePadB2 = new LabelNode("gambling_cointoss_side_pad_b2", net.minecraft.network.chat.Component.empty(), false, false);
        sidePadB2.withConstraints(LayoutConstraints.builder().grow(1f).minSize(0, 0).prefSize(0, 0).build());

        int sideW = ctx.unwrap().px(120);
        ColumnLayout streakSide = new ColumnLayout("gambling_cointoss_streak_side", 0, java.util.List.of(sidePadT, streakToggle, sidePadB));
        streakSide.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(sideW, ctx.unwrap().px(112))
                .prefSize(sideW, ctx.unwrap().px(132))
                .maxSize(sideW, ctx.unwrap().px(148))
                .shrinkAllowed(false)
                .build());

        ColumnLayout multSide = new ColumnLayout("gambling_cointoss_mult_side", 0, java.util.List.of(sidePadT2, multCol, sidePadB2));
        multSide.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(sideW, ctx.unwrap().px(112))
                .prefSize(sideW, ctx.unwrap().px(132))
                .maxSize(sideW, ctx.unwrap().px(148))
                .shrinkAllowed(false)
                .build());

        RowLayout coinRow = new RowLayout("gambling_cointoss_coin_row", ctx.spacing().sm(), java.util.List.of(streakSide, coin, multSide));
        coinRow.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(-1, ctx.unwrap().px(148))
                .prefSize(-1, ctx.unwrap().px(168))
                .shrinkAllowed(false)
                .build());

        // The stepper saves every change to draftCoinBet, so the bet text survives the rebuilds
        // the coin animation causes.
        GuiComponent betRow = MarketFormFactory.centerHorizontally(ctx, "gambling_cointoss_bet_c",
                MarketFormFactory.spurBetStepper(ctx, "gambling_cointoss_bet", betField[0], v -> draftCoinBet = v));

        java.util.List<GuiComponent> actionButtons = new java.util.ArrayList<>();
        if (!draftCoinStreakMode) {
            // Plain flip. It needs a non-blank bet and no flip in progress, and always calls
            // heads. beginCoinSpin runs before the send, so the expected-after time is no later
            // than the server's result timestamp.
            ButtonNode flipButton = new ButtonNode("gambling_cointoss_flip", Component.literal("Flip"), () -> {
                String raw = betField[0].rawValue();
                if (raw == null || raw.isBlank() || spinning) {
                    return;
                }
                draftCoinBet = raw;
                lastCoinCallHeads = true;
                beginCoinSpin();
                actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                        com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                        com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_COINTOSS_PLAY,
                        "", raw, 0L, false, new CompoundTag()
                ));
            }, ActionDescriptor.ActionStyle.PRIMARY);
            flipButton.enabled(!spinning);
            actionButtons.add(flipButton);
        } else {
            // Streak flip calling heads. Without a live streak it needs a bet and saves it as the
            // draft. With a live streak it sends an empty betSpur and ignores the field, since the
            // stake is already fixed. The called face goes in call_heads.
            ButtonNode headsBtn = new ButtonNode("gambling_cointoss_heads", Component.literal("Heads"), () -> {
                draftCoinStreakMode = true;
                String raw = betField[0].rawValue();
                if ((streakActive || (raw != null && !raw.isBlank())) && !spinning) {
                    if (!streakActive) {
                        draftCoinBet = raw;
                    }
                    lastCoinCallHeads = true;
                    beginCoinSpin();
                    CompoundTag data = new CompoundTag();
                    data.putString("betSpur", streakActive ? "" : draftCoinBet);
                    data.putBoolean("call_heads", true);
                    actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                            com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                            com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_COINTOSS_STREAK_FLIP,
                            "", draftCoinBet, 0L, false, data
                    ));
                }
            }, ActionDescriptor.ActionStyle.PRIMARY).withChromeColors(0xFFD4A017, 0xFFC8D0D8);
            // Same as Heads but calls tails. lastCoinCallHeads = false lets resolveCoinShowHeads
            // infer the face from win or loss when the detail names none.
            ButtonNode tailsBtn = new ButtonNode("gambling_cointoss_tails", Component.literal("Tails"), () -> {
                draftCoinStreakMode = true;
                String raw = betField[0].rawValue();
                if ((streakActive || (raw != null && !raw.isBlank())) && !spinning) {
                    if (!streakActive) {
                        draftCoinBet = raw;
                    }
                    lastCoinCallHeads = false;
                    beginCoinSpin();
                    CompoundTag data = new CompoundTag();
                    data.putString("betSpur", streakActive ? "" : draftCoinBet);
                    data.putBoolean("call_heads", false);
                    actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                            com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                            com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_COINTOSS_STREAK_FLIP,
                            "", draftCoinBet, 0L, false, data
                    ));
                }
            }, ActionDescriptor.ActionStyle.SECONDARY).withChromeColors(0xFFB8C0C8, 0xFFD4A017);
            // Cashes out the live streak. Pressing it does nothing without an active streak or
            // while the coin is spinning.
            ButtonNode pullOut = new ButtonNode("gambling_cointoss_cashout", Component.literal("Pull out"), () -> {
                if (streakActive && !spinning) {
                    actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                            com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                            com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_COINTOSS_STREAK_CASHOUT,
                            "", "", 0L, false, new CompoundTag()
                    ));
                }
            }, ActionDescriptor.ActionStyle.PRIMARY);
            headsBtn.enabled(!spinning);
            tailsBtn.enabled(!spinning);
            pullOut.enabled(streakActive && !spinning);
            actionButtons.add(headsBtn);
            actionButtons.add(tailsBtn);
            actionButtons.add(pullOut);
        }

        RowLayout actionsRow = new RowLayout("gambling_cointoss_actions", ctx.spacing().sm(), actionButtons);
        actionsRow.withConstraints(LayoutConstraints.builder().grow(0f).build());

        CoinStreakHistoryNode history = new CoinStreakHistoryNode("gambling_cointoss_streak_hist");
        history.configure(coinStreakOutcomeHeads, coinStreakHistoryAnimMs);

        java.util.List<GuiComponent> children = new java.util.ArrayList<>();
        children.add(history);
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_cointoss_coin_c", coinRow));
        children.add(betRow);
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_cointoss_actions_c", actionsRow));
        return MarketFormFactory.card(ctx, "gambling_cointoss_card", "", children);
    }

    /**
     * Parses the bet text to mills, preferring the field over the saved draft. Blank input or text
     * that does not parse gives 0, and negative amounts are clamped to 0.
     */
    private static long parseDraftBetMills(String rawField, String draftFallback) {
        String raw = rawField != null && !rawField.isBlank() ? rawField : draftFallback;
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        var parsed = com.melvatra.createauctionhouse.market.domain.SpurInputParser.parseUserSpurToMills(raw.trim());
        return parsed.ok() ? Math.max(0L, parsed.mills()) : 0L;
    }

    /**
     * Starts a flip: the click time also becomes the earliest accepted result time, and the
     * landing, poll and banner state is cleared so the last result's banner does not reappear. The
     * gate is armed for 2280 ms, the minimum spin length.
     */
    private static void beginCoinSpin() {
        lastCoinFlipClickAtMs = System.currentTimeMillis();
        coinExpectResultAfterMs = lastCoinFlipClickAtMs;
        coinLandingKnownAtMs = 0L;
        coinFlipRefreshIssuedForStartMs = 0L;
        coinFlipLastPollRefreshMs = 0L;
        coinResultBannerAppearMs = 0L;
        coinResultBannerKeyAtMs = 0L;
        coinResultBannerText = "";
        GamblingRevealGate.arm(2_280L);
    }

    /**
     * Works out the landed face from a result. The text after the last "outcome_" is checked for
     * "heads", ignoring case, so "x_outcome_Heads" gives true. Otherwise the prefixes heads_ and
     * tails_ decide. Failing that, streak mode compares win with the called face: calling tails
     * and winning gives tails. Plain flips always call heads, so a win means heads.
     */
    private static boolean resolveCoinShowHeads(CompoundTag lastResult, boolean hasResult) {
        if (!hasResult) {
            return true;
        }
        String detail = lastResult.getString("detail");
        if (detail != null && !detail.isBlank()) {
            int outcomeIdx = detail.lastIndexOf("outcome_");
            if (outcomeIdx >= 0) {
                return detail.regionMatches(true, outcomeIdx + "outcome_".length(), "heads", 0, 5);
            }
            if (detail.startsWith("heads_")) {
                return true;
            }
            if (detail.startsWith("tails_")) {
                return false;
            }
        }
        if (draftCoinStreakMode) {
            return lastResult.getBoolean("win") == lastCoinCallHeads;
        }
        return lastResult.getBoolean("win");
    }

    /**
     * Trader panel. A BUY or SELL press locks the inputs until "Start next round". The chart shows
     * the result only when the server result is newer than the press, the round is still awaiting,
     * and the reveal gate is no longer active.
     */
    private static GuiComponent buildTrader(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions, CompoundTag lastResult) {
        boolean hasServerResult = "trader".equals(lastResult.getString("game"))
                && traderExpectResultAfterMs > 0L
                && lastResult.getLong("at_ms") >= traderExpectResultAfterMs;
        boolean hasResult = hasServerResult
                && traderAwaitingNextRound
                && !GamblingRevealGate.isActive();

        EditBoxNode[] betField = {MarketFormFactory.spurEditBox(ctx, "gambling_trader_bet", draftTraderBet)};
        betField[0].enabled(!traderAwaitingNextRound);

        // The chart is built from traderChartSeed. The seed changes only on "Start next round" or
        // when session drafts are cleared, so rebuilds during a round draw the same chart.
        TraderChartNode chart = new TraderChartNode("gambling_trader_chart", traderChartSeed);
        if (hasResult) {
            float movePct = parseMovePercent(lastResult.getString("detail"));
            boolean win = lastResult.getBoolean("win");
            long net = lastResult.getLong("net_mills");
            // Overlay text, for example "WIN +<amount>  (2.5%)": the absolute net amount followed
            // by the raw detail in brackets.
            String overlay = (win ? "WIN +" : "LOSS ") + MarketUiFormatters.formatSpur(Math.abs(net)) + "  (" + lastResult.getString("detail") + ")";
            chart.configureResult(true, win, movePct, overlay);
        } else {
            chart.configureResult(false, false, 0f, "");
        }

        // Shared play handler for both directions. It ignores presses during a round or with a
        // blank bet, stamps the expected-after time, arms the gate, and sends the bet and
        // direction in the data tag.
        java.util.function.Consumer<String> play = direction -> {
            if (traderAwaitingNextRound) {
                return;
            }
            String raw = betField[0].rawValue();
            if (raw == null || raw.isBlank()) {
                return;
            }
            draftTraderBet = raw;
            traderAwaitingNextRound = true;
            traderExpectResultAfterMs = System.currentTimeMillis();
            GamblingRevealGate.arm(TRADER_REVEAL_MS);
            CompoundTag data = new CompoundTag();
            data.putString("betSpur", raw);
            data.putString("direction", direction);
            actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                    com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                    com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_TRADER_PLAY,
                    "", "", 0L, false, data
            ));
        };

        ButtonNode up = new ButtonNode("gambling_trader_buy", Component.literal("▲ BUY"), () -> play.accept("BUY"), ActionDescriptor.ActionStyle.PRIMARY)
                .withChromeColors(0xFF55D75F, 0xFF101010);
        ButtonNode down = new ButtonNode("gambling_trader_sell", Component.literal("▼ SELL"), () -> play.accept("SELL"), ActionDescriptor.ActionStyle.DANGER)
                .withChromeColors(0xFFE05555, 0xFF101010);
        up.enabled(!traderAwaitingNextRound);
        down.enabled(!traderAwaitingNextRound);

        // Unlocks a new round with a fresh chart seed and rebuilds the modal. It does nothing
        // unless a round is awaiting.
        ButtonNode next = new ButtonNode("gambling_trader_next", Component.literal("Start next round"), () -> {
            if (!traderAwaitingNextRound) {
                return;
            }
            traderAwaitingNextRound = false;
            traderExpectResultAfterMs = 0L;
            traderChartSeed = System.currentTimeMillis();
            showModal(screen, state, actions);
        }, ActionDescriptor.ActionStyle.SECONDARY);
        next.enabled(traderAwaitingNextRound);

        RowLayout row = new RowLayout("gambling_trader_row", ctx.spacing().sm(), java.util.List.of(
                MarketFormFactory.spurBetStepper(ctx, "gambling_trader_bet", betField[0], v -> draftTraderBet = v), up, down, next));
        row.withConstraints(LayoutConstraints.builder().grow(0f).build());
        java.util.List<GuiComponent> children = new java.util.ArrayList<>();
        children.add(chart);
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_trader_center", row));
        children.add(resultLineSlot(ctx, hasResult ? lastResult : null));
        return MarketFormFactory.card(ctx, "gambling_trader_card", "", children);
    }

    /**
     * Reads the price move from the detail after removing "%" signs. "-2.5%" gives -2.5, and text
     * that does not parse gives 0.
     */
    private static float parseMovePercent(String detail) {
        if (detail == null || detail.isBlank()) {
            return 0f;
        }
        try {
            String cleaned = detail.replace("%", "").trim();
            return Float.parseFloat(cleaned);
        } catch (NumberFormatException ignored) {
            return 0f;
        }
    }

    /**
     * Minesweeper panel. An active session shows a clickable board with a cash-out button.
     * Otherwise a preview board is shown with the mine slider and Start, and it shows the last
     * board's mines when a round has finished.
     */
    private static GuiComponent buildMinesweeper(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions, CompoundTag gambling, CompoundTag lastResult) {
        CompoundTag session = gambling.getCompound("minesweeper");
        boolean active = !session.isEmpty() && session.getBoolean("active");
        boolean lost = !session.isEmpty() && session.getBoolean("lost");
        // The grid size comes from the session when there is one. Otherwise it is the server
        // setting, or 25 when unset, and never below 4.
        int gridSize = !session.isEmpty() ? session.getInt("grid_size") : Math.max(4, gambling.getInt("minesweeper_grid_size") > 0 ? gambling.getInt("minesweeper_grid_size") : 25);
        int oddsSlider = gambling.contains("minesweeper_odds_slider") ? gambling.getInt("minesweeper_odds_slider") : 50;
        int defaultMines = gambling.contains("minesweeper_mine_count")
                ? gambling.getInt("minesweeper_mine_count")
                : GamblingSettings.minesForGrid(gridSize);
        // The mine draft is re-clamped on each rebuild, so a grid size change cannot leave an
        // out-of-range count. The first rebuild seeds it from the server default or from
        // GamblingSettings.minesForGrid.
        if (draftMinesMineCount < 0) {
            draftMinesMineCount = GamblingSettings.clampPlayerMineCount(defaultMines, gridSize);
        } else {
            draftMinesMineCount = GamblingSettings.clampPlayerMineCount(draftMinesMineCount, gridSize);
        }
        int liveMines = active ? session.getInt("mine_count") : draftMinesMineCount;
        int safeGems = Math.max(0, gridSize - liveMines);

        // Type 3 is the NBT int id. intSet keeps only int entries, so duplicate cells count once
        // in currentGems.
        java.util.Set<Integer> revealed = !session.isEmpty() ? intSet(session.getList("revealed_cells", 3)) : java.util.Set.of();
        java.util.Set<Integer> mines = !session.isEmpty() ? intSet(session.getList("mine_cells", 3)) : java.util.Set.of();
        int currentGems = revealed.size();
        // A finished board is an inactive session that has mine cells, a loss flag or a
        // minesweeper last_result.
        boolean finishedBoard = !active && !session.isEmpty()
                && (!mines.isEmpty() || lost || "minesweeper".equals(lastResult.getString("game")));

        // A fresh active round with no reveals resets the grid's reveal animation.
        if (active && revealed.isEmpty()) {
            MinesweeperGridNode.resetRevealAnimation();
        }
        // The gate is armed only on the first rebuild after a losing round stops, because
        // minesRoundWasActive is updated straight after.
        if (lost && minesRoundWasActive) {
            GamblingRevealGate.arm(MINES_SETTLE_REVEAL_MS);
        }
        minesRoundWasActive = active;

        // The badges are recomputed by their suppliers and read the live mine draft. With 25 cells
        // and 5 mines they read "Gems 20" and "Mines 5".
        LiveTextNode gemBadge = new LiveTextNode("gambling_mines_gems",
                () -> {
                    int m = active ? liveMines : GamblingSettings.clampPlayerMineCount(draftMinesMineCount, gridSize);
                    return Component.literal("Gems " + (gridSize - m)).withStyle(net.minecraft.ChatFormatting.AQUA);
                },
                false);
        gemBadge.withConstraints(LayoutConstraints.builder().grow(0f).minSize(ctx.unwrap().px(64), ctx.unwrap().px(56)).prefSize(ctx.unwrap().px(76), ctx.unwrap().px(64)).shrinkAllowed(false).build());

        LiveTextNode mineBadge = new LiveTextNode("gambling_mines_mines",
                () -> {
                    int m = active ? liveMines : GamblingSettings.clampPlayerMineCount(draftMinesMineCount, gridSize);
                    return Component.literal("Mines " + m).withStyle(net.minecraft.ChatFormatting.RED);
                },
                false);
        mineBadge.withConstraints(LayoutConstraints.builder().grow(0f).minSize(ctx.unwrap().px(64), ctx.unwrap().px(56)).prefSize(ctx.unwrap().px(76), ctx.unwrap().px(64)).shrinkAllowed(false).build());

        // The live board sends each clicked cell index as the action's numeric argument. The
        // preview board's click handler does nothing.
        MinesweeperGridNode grid = active
                ? new MinesweeperGridNode("gambling_mines_live", gridSize, revealed, java.util.Set.of(), true, false,
                cell -> actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                        com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                        com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_MINESWEEPER_REVEAL,
                        "", "", cell, false, new CompoundTag())))
                : new MinesweeperGridNode("gambling_mines_preview", gridSize, revealed, mines, false, finishedBoard, cell -> {});
        RowLayout boardRow = new RowLayout("gambling_mines_board_row", ctx.spacing().sm(), java.util.List.of(gemBadge, grid, mineBadge));
        boardRow.withConstraints(LayoutConstraints.builder().grow(0f).build());

        MinesweeperOddsBarNode oddsBar = new MinesweeperOddsBarNode("gambling_mines_odds_bar");
        oddsBar.configure(gridSize, liveMines, oddsSlider, currentGems);

        java.util.List<GuiComponent> children = new java.util.ArrayList<>();
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_mines_board_c", boardRow));
        children.add(oddsBar);
        if (!active) {
            EditBoxNode[] betField = {MarketFormFactory.spurEditBox(ctx, "gambling_mines_bet", draftMinesBet)};
            // The slider maps to mine counts from 2 to gridSize − 2. With 25 cells (2..23), a
            // count of 5 sits at (5−2)/21 ≈ 0.143, and v = 0.5 gives 2 + round(10.5) = 13 before
            // clamping. When the range is empty the slider sits at 0.
            int minM = 2;
            int maxM = Math.max(minM, gridSize - 2);
            float mineNorm = maxM <= minM ? 0f : (float) (draftMinesMineCount - minM) / (float) (maxM - minM);
            SliderNode mineSlider = new SliderNode("gambling_mines_count_slider", v -> {
                draftMinesMineCount = GamblingSettings.clampPlayerMineCount(minM + Math.round(v * (maxM - minM)), gridSize);
                showModal(screen, state, actions);
            });
            mineSlider.setValue(mineNorm);
            mineSlider.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, 22).prefSize(-1, 24).build());
            // Start needs a bet text, then sends the clamped mine count in the data tag and the
            // bet as the value. The reveal animation is reset before the board arrives.
            ButtonNode start = new ButtonNode("gambling_mines_start", Component.literal("Start"), () -> {
                String raw = betField[0].rawValue();
                if (raw == null || raw.isBlank()) {
                    return;
                }
                draftMinesBet = raw;
                draftMinesMineCount = GamblingSettings.clampPlayerMineCount(draftMinesMineCount, gridSize);
                MinesweeperGridNode.resetRevealAnimation();
                CompoundTag data = new CompoundTag();
                data.putInt("mineCount", draftMinesMineCount);
                actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                        com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                        com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_MINESWEEPER_START,
                        "", raw, 0L, false, data
                ));
            }, ActionDescriptor.ActionStyle.PRIMARY);
            RowLayout startRow = new RowLayout("gambling_mines_start_row", ctx.spacing().sm(), java.util.List.of(
                    MarketFormFactory.spurBetStepper(ctx, "gambling_mines_bet", betField[0], v -> draftMinesBet = v), start));
            startRow.withConstraints(LayoutConstraints.builder().grow(0f).build());
            children.add(mineSlider);
            children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_mines_center", startRow));
            children.add(resultLineSlot(ctx, "minesweeper".equals(lastResult.getString("game")) ? lastResult : null));
        } else {
            long betMills = session.getLong("bet_mills");
            double multiplier = session.getDouble("multiplier");
            children.add(new LabelNode("gambling_mines_status",
                    Component.literal(String.format(java.util.Locale.ROOT, "Gems %d  ·  %s  ·  %.2fx", currentGems, MarketUiFormatters.formatSpur(betMills), multiplier))
                            .withStyle(net.minecraft.ChatFormatting.GOLD),
                    true, false));
            // The cash-out label shows the session multiplier. The button is enabled only after at
            // least one cell is revealed, and it arms the gate before sending.
            ButtonNode cashOut = new ButtonNode("gambling_mines_cashout", Component.literal(String.format(java.util.Locale.ROOT, "Cash Out · %.2fx", multiplier)), () -> {
                GamblingRevealGate.arm(MINES_SETTLE_REVEAL_MS);
                actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                        com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                        com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_MINESWEEPER_CASHOUT,
                        "", "", 0L, false, new CompoundTag()
                ));
            }, ActionDescriptor.ActionStyle.PRIMARY);
            cashOut.enabled(!revealed.isEmpty());
            children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_mines_cash_c", cashOut));
        }

        ColumnLayout col = new ColumnLayout("gambling_mines_col", ctx.spacing().sm(), children);
        col.withConstraints(LayoutConstraints.builder().grow(0f).shrinkAllowed(false).build());
        return MarketFormFactory.centerHorizontally(ctx, "gambling_mines_wrap", col);
    }

    /**
     * Crash panel. The flight widget reads the live state through suppliers, and the bet, join and
     * cash-out controls are enabled from the phase and from whether the player has a seat.
     */
    private static GuiComponent buildToTheMoon(ModernScreenContext ctx, MarketShellScreen screen, MarketActionFactory actions, CompoundTag gambling) {
        CompoundTag moon = gambling.getCompound("to_the_moon");
        String phase = moon.getString("phase");
        // A blank or IDLE phase is treated as WAITING here and in moonStatusLine.
        if (phase.isBlank() || "IDLE".equals(phase)) {
            phase = "WAITING";
        }
        ListTag seats = moon.getList("seats", 10);
        boolean selfJoined = false;
        boolean selfCashed = false;
        // Seats come from a compound list (type 10). The seat flagged self tells whether the
        // player has joined and cashed out.
        for (Tag raw : seats) {
            CompoundTag s = (CompoundTag) raw;
            if (s.getBoolean("self")) {
                selfJoined = true;
                selfCashed = s.getBoolean("cashed_out");
            }
        }
        java.util.List<GuiComponent> children = new java.util.ArrayList<>();
        // Both suppliers read the screen's current state instead of the captured tag, so the
        // flight and status line keep updating between rebuilds.
        children.add(new RocketFlightNode(
                "gambling_moon_flight",
                () -> screen.uiState() == null ? new CompoundTag() : screen.uiState().raw().getCompound("gambling").getCompound("to_the_moon"),
                () -> moonStatusLine(screen)
        ));

        // Joining is open in WAITING or CRASHED when the player has no seat. Cashing out needs
        // FLYING, a seat, and no cash-out yet.
        boolean canBet = ("WAITING".equals(phase) || "CRASHED".equals(phase)) && !selfJoined;
        boolean cashoutEnabled = "FLYING".equals(phase) && selfJoined && !selfCashed;
        EditBoxNode[] betField = {MarketFormFactory.spurEditBox(ctx, "gambling_moon_bet", draftMoonBet)};
        betField[0].enabled(canBet);
        ButtonNode join = new ButtonNode("gambling_moon_join", Component.literal("Join"), () -> {
            if (!canBet) return;
            String raw = betField[0].rawValue();
            if (raw == null || raw.isBlank()) return;
            draftMoonBet = raw;
            GamblingRevealGate.arm(MOON_SETTLE_REVEAL_MS);
            actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                    com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                    com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_MOON_JOIN,
                    "", raw, 0L, false, new CompoundTag()
            ));
        }, "CRASHED".equals(phase) || "WAITING".equals(phase) ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
        join.enabled(canBet);

        ButtonNode cashOut = new ButtonNode("gambling_moon_cashout", Component.literal("Pull out"), () -> {
            if (!cashoutEnabled) return;
            GamblingRevealGate.arm(MOON_SETTLE_REVEAL_MS);
            actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                    com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                    com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_MOON_CASHOUT,
                    "", "", 0L, false, new CompoundTag()
            ));
        }, "FLYING".equals(phase) ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
        cashOut.enabled(cashoutEnabled);

        java.util.List<GuiComponent> actionRow;
        actionRow = java.util.List.of(MarketFormFactory.spurBetStepper(ctx, "gambling_moon_bet", betField[0], v -> draftMoonBet = v), join, cashOut);
        RowLayout row = new RowLayout("gambling_moon_join_row", ctx.spacing().sm(), actionRow);
        row.withConstraints(LayoutConstraints.builder().grow(0f).build());
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_moon_center", row));

        GuiComponent card = MarketFormFactory.card(ctx, "gambling_moon_card", "", children);
        card.withConstraints(LayoutConstraints.builder().grow(0f).shrinkAllowed(false).build());
        return card;
    }

    /**
     * Over-under panel: choose a side and a threshold, then roll. The digits spin for 1800 ms
     * after Roll, then show the parsed roll, and the result line appears only when the reveal is
     * over.
     */
    private static GuiComponent buildOverUnder(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions, CompoundTag lastResult) {
        boolean hasResult = "over_under".equals(lastResult.getString("game"))
                && lastResult.getLong("at_ms") >= overUnderExpectResultAfterMs
                && overUnderExpectResultAfterMs > 0L;
        boolean revealing = overUnderRevealStartMs > 0L && System.currentTimeMillis() - overUnderRevealStartMs < OVER_UNDER_REVEAL_MS;
        // The roll is parsed once per round. Roll resets it to -1, and the first rebuild that sees
        // a newer result fills it in.
        if (hasResult && overUnderRevealRoll < 0) {
            overUnderRevealRoll = parseOverUnderRoll(lastResult.getString("detail"));
        }

        EditBoxNode[] betField = {MarketFormFactory.spurEditBox(ctx, "gambling_ou_bet", draftOverUnderBet)};
        betField[0].enabled(!revealing);

        // The digit supplier re-checks the reveal time and the result condition on every call, so
        // the digits change from spinning to the roll without a rebuild.
        LiveTextNode digits = new LiveTextNode("gambling_ou_digits",
                () -> Component.literal(overUnderDigitDisplay(
                        (overUnderRevealStartMs > 0L && System.currentTimeMillis() - overUnderRevealStartMs < OVER_UNDER_REVEAL_MS)
                                || ("over_under".equals(lastResult.getString("game")) && lastResult.getLong("at_ms") >= overUnderExpectResultAfterMs && overUnderExpectResultAfterMs > 0L),
                        overUnderRevealRoll,
                        overUnderRevealStartMs
                )).withStyle(s -> s.withBold(true)),
                false,
                4.0F,
                true);
        digits.withConstraints(LayoutConstraints.builder().grow(0f).minSize(-1, ctx.unwrap().px(72)).prefSize(-1, ctx.unwrap().px(80)).build());

        // Choosing a side rebuilds the modal so the selected button is drawn PRIMARY. Both buttons
        // are locked during the reveal.
        ButtonNode overBtn = new ButtonNode("gambling_ou_over", Component.literal("OVER"), () -> {
            draftOverUnderOver = true;
            showModal(screen, state, actions);
        }, draftOverUnderOver ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
        ButtonNode underBtn = new ButtonNode("gambling_ou_under", Component.literal("UNDER"), () -> {
            draftOverUnderOver = false;
            showModal(screen, state, actions);
        }, !draftOverUnderOver ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
        overBtn.enabled(!revealing);
        underBtn.enabled(!revealing);
        RowLayout sideRow = new RowLayout("gambling_ou_side", ctx.spacing().sm(), java.util.List.of(overBtn, underBtn));
        sideRow.withConstraints(LayoutConstraints.builder().grow(0f).build());

        // The slider covers thresholds 2 to 97: v = 0 gives 2 and v = 1 gives 97 before clamping.
        // A threshold of 50 sits at (50−2)/95 ≈ 0.505.
        SliderNode slider = new SliderNode("gambling_ou_slider", v -> draftOverUnderThreshold = GamblingSettings.clampOverUnderThreshold(2 + Math.round(v * 95f)));
        float sliderNorm = (GamblingSettings.clampOverUnderThreshold(draftOverUnderThreshold) - 2) / 95f;
        slider.setValue(sliderNorm);
        slider.enabled(!revealing);
        slider.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, 22).prefSize(-1, 24).build());

        // Recomputes the side, threshold, win chance and house-edged multiplier from the slider's
        // live value. It also writes the threshold draft, so dragging updates the label and draft
        // without a rebuild. The edge slider defaults to 50 when the server sends none.
        LiveTextNode odds = new LiveTextNode("gambling_ou_odds", () -> {
            int t = GamblingSettings.clampOverUnderThreshold(2 + Math.round(slider.value() * 95f));
            draftOverUnderThreshold = t;
            double liveChance = GamblingSettings.overUnderChance(draftOverUnderOver, t);
            CompoundTag gamblingTag = state.raw().getCompound("gambling");
            int edgeSlider = gamblingTag.contains("over_under_odds_slider") ? gamblingTag.getInt("over_under_odds_slider") : 50;
            double liveMult = GamblingSettings.edgedPayoutMultiplier(
                    GamblingSettings.overUnderMultiplier(draftOverUnderOver, t), edgeSlider);
            return Component.literal(String.format(java.util.Locale.ROOT, "%s %d  ·  %.0f%%  ·  %.2fx",
                            draftOverUnderOver ? "OVER" : "UNDER", t, liveChance * 100.0, liveMult))
                    .withStyle(net.minecraft.ChatFormatting.AQUA);
        }, false);

        // Roll reads the threshold from the slider again, because the slider callback may not have
        // fired yet. A blank bet aborts before any timer starts. The reveal clock is stamped
        // before the send so the result's timestamp is accepted.
        ButtonNode roll = new ButtonNode("gambling_ou_roll", Component.literal("Roll"), () -> {
            if (revealing) {
                return;
            }
            int t = GamblingSettings.clampOverUnderThreshold(2 + Math.round(slider.value() * 95f));
            draftOverUnderThreshold = t;
            String raw = betField[0].rawValue();
            if (raw == null || raw.isBlank()) {
                return;
            }
            draftOverUnderBet = raw;
            overUnderRevealStartMs = System.currentTimeMillis();
            overUnderExpectResultAfterMs = overUnderRevealStartMs;
            overUnderRevealRoll = -1;
            overUnderLastPollRefreshMs = 0L;
            GamblingRevealGate.arm(OVER_UNDER_REVEAL_MS);
            CompoundTag data = new CompoundTag();
            data.putString("betSpur", raw);
            data.putBoolean("over", draftOverUnderOver);
            data.putInt("threshold", draftOverUnderThreshold);
            actions.send(new com.melvatra.createauctionhouse.market.domain.AdminAction(
                    com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL,
                    com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_GAMBLING_OVER_UNDER_PLAY,
                    "", raw, 0L, false, data
            ));
        }, ActionDescriptor.ActionStyle.PRIMARY);
        roll.enabled(!revealing);

        RowLayout betRow = new RowLayout("gambling_ou_bet_row", ctx.spacing().sm(), java.util.List.of(
                MarketFormFactory.spurBetStepper(ctx, "gambling_ou_bet", betField[0], v -> draftOverUnderBet = v), roll));
        betRow.withConstraints(LayoutConstraints.builder().grow(0f).build());

        java.util.List<GuiComponent> children = new java.util.ArrayList<>();
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_ou_digits_c", digits));
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_ou_side_c", sideRow));
        children.add(slider);
        children.add(odds);
        children.add(MarketFormFactory.centerHorizontally(ctx, "gambling_ou_bet_c", betRow));
        children.add(resultLineSlot(ctx, hasResult && !revealing ? lastResult : null));

        // The column is held at half the utility modal's preferred width, but never narrower than
        // 360 px.
        int halfW = Math.max(ctx.unwrap().px(360), UtilityModalMetrics.constraints(ctx).build().prefWidth() / 2);
        ColumnLayout col = new ColumnLayout("gambling_ou_col", ctx.spacing().sm(), children);
        col.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(halfW, -1)
                .prefSize(halfW, -1)
                .maxSize(halfW, -1)
                .shrinkAllowed(false)
                .build());
        return MarketFormFactory.centerHorizontally(ctx, "gambling_ou_wrap", col);
    }

    /**
     * Reads the digits right after "roll=". "roll=42 over 50" gives 42. A missing marker gives -1,
     * and so does a non-digit such as "roll=x": the single character taken then fails to parse.
     */
    private static int parseOverUnderRoll(String detail) {
        if (detail == null || detail.isBlank()) {
            return -1;
        }
        int idx = detail.indexOf("roll=");
        if (idx < 0) {
            return -1;
        }
        try {
            String num = detail.substring(idx + 5).trim();
            int end = 0;
            while (end < num.length() && Character.isDigit(num.charAt(end))) {
                end++;
            }
            return Integer.parseInt(num.substring(0, Math.max(1, end)));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Shows "--" when nothing is active. Once the reveal time has passed and the roll is known it
     * shows the roll clamped to 0–99 with two digits, so 7 becomes "07". Before that it shows two
     * digits that change every 40 ms, taken from (t mod 10) and ((t+7) mod 10), where t is the
     * current time divided by 40.
     */
    private static String overUnderDigitDisplay(boolean active, int roll, long startMs) {
        if (!active) {
            return "--";
        }
        if (roll >= 0 && System.currentTimeMillis() - startMs >= OVER_UNDER_REVEAL_MS) {
            return String.format(java.util.Locale.ROOT, "%02d", Math.max(0, Math.min(99, roll)));
        }
        StringBuilder sb = new StringBuilder(2);
        long t = System.currentTimeMillis() / 40L;
        for (int i = 0; i < 2; i++) {
            sb.append((char) ('0' + (int) ((t + i * 7L) % 10L)));
        }
        return sb.toString();
    }

    /**
     * Status line under the rocket. FLYING shows the live multiplier and a distance of 10 km per
     * 1x, so 2.5x reads 25km. CRASHED shows the crash multiplier and the seconds left to join.
     * Waiting shows a countdown, or "Waiting" when no launch time is set.
     */
    private static net.minecraft.network.chat.Component moonStatusLine(MarketShellScreen screen) {
        if (screen == null || screen.uiState() == null) {
            return Component.literal("Waiting for next launch").withStyle(net.minecraft.ChatFormatting.GRAY);
        }
        CompoundTag moon = screen.uiState().raw().getCompound("gambling").getCompound("to_the_moon");
        String phase = moon.getString("phase");
        if (phase.isBlank() || "IDLE".equals(phase)) {
            phase = "WAITING";
        }
        double mult = ToTheMoonRound.liveClientMultiplier(moon, moonServerNow(moon));
        long launchAt = moon.getLong("launch_at_ms");
        long remain = launchAt - moonServerNow(moon);
        if ("FLYING".equals(phase)) {
            return Component.literal(String.format(java.util.Locale.ROOT, "In flight · %.1fx · %.0fkm", mult, Math.max(0.0, mult) * 10.0))
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
        }
        if ("CRASHED".equals(phase)) {
            if (remain <= 0L) {
                return Component.literal(String.format(java.util.Locale.ROOT, "Crashed @ %.1fx · launching...", mult))
                        .withStyle(net.minecraft.ChatFormatting.RED);
            }
            // Seconds are rounded up, so 1001 ms left shows 2s, 1000 ms shows 1s, and the text
            // reaches "launching" only at 0.
            long sec = (remain + 999L) / 1000L;
            return Component.literal(String.format(java.util.Locale.ROOT, "Crashed @ %.1fx · join open · %ds", mult, sec))
                    .withStyle(net.minecraft.ChatFormatting.RED);
        }
        if (launchAt <= 0L) {
            return Component.literal("Waiting for next launch").withStyle(net.minecraft.ChatFormatting.GRAY);
        }
        if (remain <= 0L) {
            return Component.literal("Launching now...").withStyle(net.minecraft.ChatFormatting.GOLD);
        }
        long totalSec = (remain + 999L) / 1000L;
        return Component.literal(String.format(java.util.Locale.ROOT, "Launch in %ds · join open", totalSec))
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Estimates server time without a clock sync. Whenever the XOR signature of the flight fields
     * changes, the pair (now_ms, local time) is recorded. After that, server time is the recorded
     * now_ms plus local time elapsed since: now_ms 50,000 recorded 300 ms ago gives 50,300.
     * Without now_ms, local time is used.
     */
    private static long moonServerNow(CompoundTag moon) {
        long sig = moon.getLong("flight_started_ms") ^ moon.getLong("launch_at_ms")
                ^ moon.getLong("crash_at_ms") ^ Double.doubleToLongBits(moon.getDouble("multiplier"))
                ^ moon.getString("phase").hashCode();
        if (sig != moonSyncSig) {
            moonSyncSig = sig;
            moonSyncClientMs = System.currentTimeMillis();
            moonSyncServerMs = moon.contains("now_ms") ? moon.getLong("now_ms") : moonSyncClientMs;
        }
        return moonSyncServerMs + (System.currentTimeMillis() - moonSyncClientMs);
    }

    /**
     * Text line for a result: Won or Lost, the absolute net amount, and the raw detail when there
     * is one, coloured green or red.
     */
    private static GuiComponent resultLine(CompoundTag lastResult) {
        boolean win = lastResult.getBoolean("win");
        String detail = lastResult.getString("detail");
        String text = (win ? "Won" : "Lost") + "  " + MarketUiFormatters.formatSpur(Math.abs(lastResult.getLong("net_mills"))) + (detail.isBlank() ? "" : "  ·  " + detail);
        return new LabelNode("gambling_last_result_line", Component.literal(text).withStyle(win ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED), false, false);
    }

    /**
     * Fixed-height slot that holds a blank label when there is no result, so the panel does not
     * shift when a result line appears. The height is the larger of 14 px and the font line plus 4
     * px.
     */
    private static GuiComponent resultLineSlot(ModernScreenContext ctx, CompoundTag lastResult) {
        GuiComponent line = lastResult == null
                ? new LabelNode("gambling_last_result_line_empty", Component.literal(" "), false, false)
                : resultLine(lastResult);
        int h = Math.max(ctx.unwrap().px(14), ctx.unwrap().font().lineHeight + ctx.unwrap().px(4));
        line.withConstraints(LayoutConstraints.builder().grow(0f).minSize(-1, h).prefSize(-1, h).maxSize(-1, h).shrinkAllowed(false).build());
        return line;
    }

    /**
     * History card under a game: mode tabs above the table for this game's list in the current
     * mode. Rows with at_ms at or after the hide cutoff are dropped, and a cutoff of 0 or below
     * shows every row.
     */
    private static GuiComponent historyPanes(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions, CompoundTag gambling, String game, long hideRowsAtOrAfterMs) {
        GuiComponent tabs = inGameHistoryTabs(ctx, screen, state, actions);
        tabs.withConstraints(LayoutConstraints.builder().grow(0f).shrinkAllowed(false).build());
        String listKey = historyListKey(publicHistoryMode, game);
        ListTag rows = casinoHistoryList(gambling, listKey);
        java.util.List<CompoundTag> visible = new java.util.ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (hideRowsAtOrAfterMs <= 0L || row.getLong("at_ms") < hideRowsAtOrAfterMs) {
                visible.add(row);
            }
        }
        GuiComponent table = buildUnifiedHistoryTable(
                ctx,
                "ingame_hist_" + game + "_" + publicHistoryMode,
                visible,
                true
        );
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());

        ColumnLayout stack = new ColumnLayout("gambling_hist_stack_" + game, ctx.spacing().xs(), java.util.List.of(tabs, table));
        stack.withConstraints(LayoutConstraints.builder().grow(1f).build());
        GuiComponent card = MarketFormFactory.card(ctx, "gambling_hist_card_" + game, "", java.util.List.of(stack));
        card.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, ctx.unwrap().px(140)).build());
        return card;
    }

    /**
     * These tabs set publicHistoryMode, which is separate from the Casino History modal's mode,
     * and rebuild the whole casino modal.
     */
    private static GuiComponent inGameHistoryTabs(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        java.util.List<GuiComponent> tabs = new java.util.ArrayList<>();
        tabs.add(publicHistoryTabButton("all", "All Bets", screen, state, actions));
        tabs.add(publicHistoryTabButton("you", "My Bets", screen, state, actions));
        tabs.add(publicHistoryTabButton("high_rollers", "High Rollers", screen, state, actions));
        tabs.add(publicHistoryTabButton("rare", "Rare Wins", screen, state, actions));
        RowLayout row = new RowLayout("gambling_history_public_tabs", ctx.spacing().xs(), tabs);
        row.withConstraints(LayoutConstraints.builder().grow(0f).build());
        return row;
    }

    private static GuiComponent publicHistoryTabButton(String id, String label, MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        boolean selected = id.equals(publicHistoryMode);
        ButtonNode button = new ButtonNode(
                "gambling_history_public_tab_" + id,
                Component.literal(label),
                () -> {
                    publicHistoryMode = id;
                    showModal(screen, state, actions);
                },
                selected ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY
        ).compactChrome();
        button.withConstraints(LayoutConstraints.builder().grow(0f).minSize(60, 20).build());
        return button;
    }

    /**
     * Header followed by one row per entry, or a grey "No rounds yet." line, inside a scroll area.
     * In-game tables get a bottom fade and a 140 px minimum height. The modal table gets no fade
     * and 320 px.
     */
    private static GuiComponent buildUnifiedHistoryTable(ModernScreenContext ctx, String idPrefix, java.util.List<CompoundTag> rows, boolean bottomFade) {
        java.util.List<GuiComponent> lines = new java.util.ArrayList<>();
        lines.add(historyHeaderRow(ctx, idPrefix));
        if (rows.isEmpty()) {
            lines.add(new LabelNode(idPrefix + "_empty", Component.literal("No rounds yet.").withStyle(net.minecraft.ChatFormatting.GRAY), true, false));
        } else {
            for (int i = 0; i < rows.size(); i++) {
                lines.add(historyDataRow(ctx, idPrefix, i, rows.get(i)));
            }
        }
        ColumnLayout col = new ColumnLayout(idPrefix + "_col", ctx.spacing().xs(), lines);
        col.withConstraints(LayoutConstraints.builder().grow(0f).build());
        ScrollLayout scroll = new ScrollLayout(idPrefix + "_scroll", col).withBottomFade(bottomFade);
        scroll.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, ctx.unwrap().px(bottomFade ? 140 : 320)).build());
        return scroll;
    }

    /**
     * Header labels with minimum widths that roughly match the data cells, so the columns line up.
     */
    private static GuiComponent historyHeaderRow(ModernScreenContext ctx, String idPrefix) {
        return stakeHistRow(
                ctx, idPrefix + "_hdr", false,
                cell(idPrefix + "_hdr_g", "GAME", net.minecraft.ChatFormatting.GRAY, true, 72),
                cell(idPrefix + "_hdr_t", "TIME", net.minecraft.ChatFormatting.GRAY, true, 72),
                cell(idPrefix + "_hdr_u", "USER", net.minecraft.ChatFormatting.GRAY, true, 88),
                cell(idPrefix + "_hdr_b", "BET AMOUNT", net.minecraft.ChatFormatting.GRAY, true, 72),
                cell(idPrefix + "_hdr_m", "MULTIPLIER", net.minecraft.ChatFormatting.GRAY, true, 56),
                cell(idPrefix + "_hdr_p", "PAYOUT", net.minecraft.ChatFormatting.GRAY, true, 72)
        );
    }

    private static GuiComponent historyDataRow(ModernScreenContext ctx, String idPrefix, int i, CompoundTag row) {
        boolean win = row.getBoolean("win");
        net.minecraft.ChatFormatting outcome = win ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.DARK_GRAY;
        net.minecraft.ChatFormatting neutral = net.minecraft.ChatFormatting.WHITE;
        long betMills = row.getLong("bet_mills");
        // When a row has no payout it is computed as bet + net, floored at 0. When it has no
        // multiplier that is payout/bet, so a 1000-mill bet paying 2500 shows x2.5. A zero bet
        // gives x0.0.
        long payoutMills = row.contains("payout_mills")
                ? row.getLong("payout_mills")
                : Math.max(0L, betMills + row.getLong("net_mills"));
        double mult = row.contains("multiplier")
                ? row.getDouble("multiplier")
                : (betMills > 0L ? (double) payoutMills / (double) betMills : 0.0);
        String id = idPrefix + "_row_" + i;
        return stakeHistRow(
                ctx, id, true,
                gameHistoryCell(ctx, id + "_g", row.getString("game")),
                cell(id + "_t", historyWhen(row.getLong("at_ms")), neutral, false, 72),
                playerHistoryCell(ctx, id + "_u", row.getString("player_id"), row.getString("name")),
                spurHistoryCell(ctx, id + "_b", betMills, neutral),
                cell(id + "_m", String.format(java.util.Locale.ROOT, "x%.1f", mult), outcome, false, 56),
                spurHistoryCell(ctx, id + "_p", payoutMills, outcome)
        );
    }

    /**
     * A missing or zero timestamp is shown as now. Rows more than a day old show "MM/dd", newer
     * rows a clock time like "3:04:05 PM".
     */
    private static String historyWhen(long epochMs) {
        long at = epochMs > 0L ? epochMs : System.currentTimeMillis();
        java.time.Instant instant = java.time.Instant.ofEpochMilli(at);
        long age = System.currentTimeMillis() - at;
        if (age > HISTORY_DATE_AFTER_MS) {
            return HISTORY_DAY_FMT.format(instant);
        }
        return HISTORY_CLOCK_FMT.format(instant);
    }

    private static GuiComponent gameHistoryCell(ModernScreenContext ctx, String id, String gameId) {
        TextureIconNode icon = new TextureIconNode(id + "_icon", GamblingGameCardNode.textureForGame(gameId), 14);
        LabelNode name = new LabelNode(id + "_lbl", Component.literal(prettyGame(gameId)).withStyle(net.minecraft.ChatFormatting.WHITE), true, false);
        name.withConstraints(LayoutConstraints.builder().grow(1f).minSize(40, -1).build());
        RowLayout row = new RowLayout(id, 4, java.util.List.of(icon, name));
        row.withConstraints(LayoutConstraints.builder().minSize(72, -1).prefSize(96, -1).grow(1f).build());
        return row;
    }

    /**
     * Row with the player's head icon and name. The head is left out when the lookup returns an
     * empty stack, so the name then starts at the left edge.
     */
    private static GuiComponent playerHistoryCell(ModernScreenContext ctx, String id, String playerId, String playerName) {
        String name = playerName == null ? "" : playerName;
        net.minecraft.world.item.ItemStack head = MarketUiCells.playerHeadStack(playerId, name);
        java.util.List<GuiComponent> parts = new java.util.ArrayList<>();
        if (!head.isEmpty()) {
            ItemIconNode icon = new ItemIconNode(id + "_head", head, 12);
            icon.withConstraints(LayoutConstraints.builder()
                    .prefSize(ctx.unwrap().px(14), ctx.unwrap().px(14))
                    .minSize(ctx.unwrap().px(14), ctx.unwrap().px(14))
                    .build());
            parts.add(icon);
        }
        LabelNode lbl = new LabelNode(id + "_name", Component.literal(name).withStyle(net.minecraft.ChatFormatting.WHITE), true, false);
        lbl.withConstraints(LayoutConstraints.builder().grow(1f).minSize(40, -1).build());
        parts.add(lbl);
        RowLayout row = new RowLayout(id, 4, parts);
        row.withConstraints(LayoutConstraints.builder().minSize(88, -1).prefSize(110, -1).grow(1f).build());
        return row;
    }

    /**
     * Spur amount with one decimal and separators, after a small Spur item icon. The colour is
     * passed in, so a payout can follow the win/loss colour while the bet stays white.
     */
    private static GuiComponent spurHistoryCell(ModernScreenContext ctx, String id, long mills, net.minecraft.ChatFormatting color) {
        String text = String.format(java.util.Locale.ROOT, "%,.1f", SpurMoney.toSpur(mills));
        ItemIconNode icon = new ItemIconNode(id + "_icon", MarketUiCells.spurStack(), 10);
        icon.withConstraints(LayoutConstraints.builder()
                .prefSize(ctx.unwrap().px(12), ctx.unwrap().px(14))
                .minSize(ctx.unwrap().px(12), ctx.unwrap().px(14))
                .build());
        LabelNode lbl = new LabelNode(id + "_lbl", Component.literal(text).withStyle(color), true, false);
        lbl.withConstraints(LayoutConstraints.builder().grow(1f).minSize(36, -1).prefSize(56, -1).build());
        RowLayout row = new RowLayout(id, 2, java.util.List.of(icon, lbl));
        row.withConstraints(LayoutConstraints.builder().minSize(72, -1).prefSize(88, -1).grow(1f).build());
        return row;
    }

    /**
     * Readable detail for search: "cashout_2.5x" becomes "2.5x", coin outcomes become "Heads" or
     * "Tails" from the text after the last "outcome_", anything starting with "crash" in any case
     * becomes "crash", and other text passes through.
     */
    private static String formatHistoryDetail(String detail) {
        if (detail == null || detail.isBlank()) {
            return "";
        }
        if (detail.startsWith("cashout_")) {
            return detail.substring("cashout_".length());
        }
        if ("outcome_heads".equals(detail) || "heads_win".equals(detail)) {
            return "Heads";
        }
        if ("outcome_tails".equals(detail) || "tails_loss".equals(detail)) {
            return "Tails";
        }
        if (detail.contains("outcome_")) {
            int idx = detail.lastIndexOf("outcome_");
            String outcome = detail.substring(idx + "outcome_".length());
            if (outcome.startsWith("heads")) {
                return "Heads";
            }
            if (outcome.startsWith("tails")) {
                return "Tails";
            }
            return detail;
        }
        if (detail.toLowerCase(java.util.Locale.ROOT).startsWith("crash")) {
            return "crash";
        }
        return detail;
    }

    /**
     * Lays the six column cells in a row. Data rows are wrapped in HoverRowNode for hover
     * highlighting. The header stays a plain row.
     */
    private static GuiComponent stakeHistRow(
            ModernScreenContext ctx,
            String id,
            boolean hoverable,
            GuiComponent game,
            GuiComponent time,
            GuiComponent user,
            GuiComponent bet,
            GuiComponent mult,
            GuiComponent payout
    ) {
        int gap = ctx.spacing().sm();
        RowLayout row = new RowLayout(id, gap, java.util.List.of(game, time, user, bet, mult, payout));
        row.withConstraints(LayoutConstraints.builder().grow(1f).build());
        if (!hoverable) {
            row.withConstraints(LayoutConstraints.builder().grow(0f).build());
            return row;
        }
        return new HoverRowNode(id + "_hover", row)
                .withConstraints(LayoutConstraints.builder().grow(0f).build());
    }

    /**
     * Label cell that wraps its text, with a fixed preferred width that may grow. Null text is
     * shown as empty.
     */
    private static LabelNode cell(String id, String text, net.minecraft.ChatFormatting color, boolean bold, int minW) {
        LabelNode node = new LabelNode(id, Component.literal(text == null ? "" : text).withStyle(color), true, bold);
        node.withConstraints(LayoutConstraints.builder().minSize(minW, -1).prefSize(minW, -1).grow(1f).build());
        return node;
    }

    /**
     * Display name for a game id. Unknown ids pass through as they are, so new games still show
     * their id in history rows.
     */
    private static String prettyGame(String game) {
        return switch (game) {
            case "coin_toss" -> "CoinFlip";
            case "trader" -> "Trader";
            case "minesweeper" -> "Minesweeper";
            case "to_the_moon" -> "Crash";
            case "over_under" -> "Over-Under";
            default -> game;
        };
    }

    /**
     * Collects the int entries of a list into a set. Entries of other types are skipped and
     * duplicates collapse.
     */
    private static java.util.Set<Integer> intSet(ListTag tag) {
        java.util.Set<Integer> set = new java.util.HashSet<>();
        for (Tag raw : tag) {
            if (raw instanceof IntTag intTag) {
                set.add(intTag.getAsInt());
            }
        }
        return set;
    }

    /**
     * Whether leaving should ask for confirmation. Minesweeper asks during an active session,
     * crash when the player has a seat in WAITING, FLYING or CRASHED, coin toss during a flip or a
     * live streak, trader until the next round is started, and over-under during the 1800 ms
     * reveal.
     */
    private static boolean isGameBusy(MarketUiState state) {
        if (selectedGame == null || selectedGame.isBlank()) {
            return false;
        }
        CompoundTag gambling = state.raw().getCompound("gambling");
        return switch (selectedGame) {
            case "minesweeper" -> {
                CompoundTag s = gambling.getCompound("minesweeper");
                yield !s.isEmpty() && s.getBoolean("active");
            }
            case "to_the_moon" -> {
                CompoundTag moon = gambling.getCompound("to_the_moon");
                String phase = moon.getString("phase");
                for (Tag raw : moon.getList("seats", 10)) {
                    CompoundTag s = (CompoundTag) raw;
                    if (!s.getBoolean("self")) continue;
                    yield "WAITING".equals(phase) || "FLYING".equals(phase) || "CRASHED".equals(phase);
                }
                yield false;
            }
            case "coin_toss" -> {
                if (lastCoinFlipClickAtMs > 0L) {
                    yield true;
                }
                CompoundTag streak = gambling.getCompound("coin_streak");
                yield streak.getBoolean("active") && streak.getInt("streak") > 0;
            }
            case "trader" -> traderAwaitingNextRound;
            case "over_under" -> overUnderRevealStartMs > 0L && System.currentTimeMillis() - overUnderRevealStartMs < OVER_UNDER_REVEAL_MS;
            default -> false;
        };
    }

    /**
     * Resets bet drafts, over-under choices, trader and coin round flags, the coin banner and the
     * moon poll signature. Called only when the modal is closed, not when going back to the lobby.
     * The trader chart gets a fresh seed.
     */
    private static void clearSessionDrafts() {
        draftCoinBet = "";
        draftTraderBet = "";
        draftMinesBet = "";
        minesRoundWasActive = false;
        draftMoonBet = "";
        draftOverUnderBet = "";
        draftOverUnderOver = true;
        draftOverUnderThreshold = 50;
        overUnderRevealStartMs = 0L;
        overUnderRevealRoll = -1;
        overUnderExpectResultAfterMs = 0L;
        traderAwaitingNextRound = false;
        traderExpectResultAfterMs = 0L;
        lastCoinFlipClickAtMs = 0L;
        coinExpectResultAfterMs = 0L;
        coinLandingKnownAtMs = 0L;
        coinFlipLastPollRefreshMs = 0L;
        coinFlipRefreshIssuedForStartMs = 0L;
        draftCoinStreakMode = false;
        lastCoinCallHeads = true;
        coinResultBannerKeyAtMs = 0L;
        coinResultBannerAppearMs = 0L;
        coinResultBannerText = "";
        coinResultBannerWin = false;
        lastMoonParticipationSig = Long.MIN_VALUE;
        traderChartSeed = System.currentTimeMillis();
    }

    /**
     * Asks for a rebuild at most every 200 ms while over-under is open and within 5 s of a roll,
     * so the result can arrive and the digits settle.
     */
    public static boolean pollOverUnderRefreshNeeded() {
        if (!"over_under".equals(selectedGame) || overUnderRevealStartMs <= 0L) {
            return false;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - overUnderRevealStartMs;
        if (elapsed > 5_000L) {
            return false;
        }
        if (now - overUnderLastPollRefreshMs >= 200L) {
            overUnderLastPollRefreshMs = now;
            return true;
        }
        return false;
    }

    /**
     * While a coin flip is pending, asks for a rebuild at most every 100 ms. It says no only when
     * the landing is known, the settle window is over and the minimum spin has not yet ended. In
     * every other state it keeps polling so the result, landing and cleanup are picked up.
     */
    public static boolean pollCoinFlipRefreshNeeded() {
        if (!"coin_toss".equals(selectedGame) || lastCoinFlipClickAtMs <= 0L) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean awaitingLand = coinLandingKnownAtMs <= 0L;
        boolean inLandWindow = coinLandingKnownAtMs > 0L && (now - coinLandingKnownAtMs) < 2000L;
        long spinEnd = lastCoinFlipClickAtMs + 2280L;
        if (!awaitingLand && !inLandWindow && now < spinEnd) {
            return false;
        }
        if (now - coinFlipLastPollRefreshMs >= 100L) {
            coinFlipLastPollRefreshMs = now;
            coinFlipRefreshIssuedForStartMs = lastCoinFlipClickAtMs;
            return true;
        }
        return false;
    }

    /**
     * Called for the crash game: updates the reveal gate from the phase, then asks for a rebuild
     * when the participation signature changes. The first call after a reset only primes the
     * signature and returns false.
     */
    public static boolean pollMoonRefreshNeeded(MarketUiState state) {
        if (!"to_the_moon".equals(selectedGame) || state == null) {
            return false;
        }
        CompoundTag moon = state.raw().getCompound("gambling").getCompound("to_the_moon");
        holdMoonRevealGate(moon);
        long sig = moonParticipationSig(moon);
        if (lastMoonParticipationSig == Long.MIN_VALUE) {
            lastMoonParticipationSig = sig;
            return false;
        }
        if (sig != lastMoonParticipationSig) {
            lastMoonParticipationSig = sig;
            return true;
        }
        return false;
    }

    /**
     * Last crash phase seen by holdMoonRevealGate. The settle arm fires only on a FLYING to
     * CRASHED change, not on every CRASHED poll.
     */
    private static String moonRevealGatePhase = "";

    /**
     * A player counts as joined through a self seat or the self_queued flag. While the player is
     * flying uninvested-out the gate is re-armed for 800 ms on every poll. The first poll that
     * sees CRASHED after FLYING arms the longer settle delay once.
     */
    private static void holdMoonRevealGate(CompoundTag moon) {
        String phase = moon.getString("phase");
        boolean selfJoined = moon.getBoolean("self_queued");
        boolean selfCashed = false;
        for (Tag raw : moon.getList("seats", 10)) {
            CompoundTag s = (CompoundTag) raw;
            if (s.getBoolean("self")) {
                selfJoined = true;
                selfCashed = s.getBoolean("cashed_out");
                break;
            }
        }
        if (!selfJoined) {
            moonRevealGatePhase = phase == null ? "" : phase;
            return;
        }
        if ("FLYING".equals(phase) && !selfCashed) {
            GamblingRevealGate.arm(800L);
            moonRevealGatePhase = "FLYING";
            return;
        }
        if ("CRASHED".equals(phase) && "FLYING".equals(moonRevealGatePhase)) {
            long settleMs = MOON_SETTLE_REVEAL_MS;
            GamblingRevealGate.arm(settleMs);
            moonRevealGatePhase = "CRASHED";
            return;
        }
        if (phase != null && !phase.equals(moonRevealGatePhase)) {
            moonRevealGatePhase = phase;
        }
    }

    /**
     * XOR mix of the fields that decide the crash controls: queue, phase, seat count, flight and
     * crash times, history tip, and each cashed-out seat's time and multiplier. Any change in them
     * shows up as a different value, which is all pollMoonRefreshNeeded compares.
     */
    private static long moonParticipationSig(CompoundTag moon) {
        long sig = moon.getBoolean("self_queued") ? 1L : 0L;
        sig ^= ((long) moon.getString("phase").hashCode()) << 1;
        sig ^= ((long) moon.getInt("queue_count")) << 2;
        sig ^= moon.getLong("flight_started_ms");
        sig ^= moon.getLong("crash_at_ms");
        sig ^= ((long) moon.getList("seats", 10).size()) << 8;
        sig ^= moon.getLong("history_tip_ms");
        sig ^= (long) moon.getInt("history_tip_count");
        for (Tag raw : moon.getList("seats", 10)) {
            CompoundTag s = (CompoundTag) raw;
            if (s.getBoolean("self")) {
                sig ^= 4L;
                sig ^= s.getBoolean("cashed_out") ? 8L : 0L;
                sig ^= Double.doubleToLongBits(s.getDouble("cashout_mult"));
            }
            if (s.getBoolean("cashed_out")) {
                sig ^= s.getLong("cashout_at_ms");
                sig ^= Double.doubleToLongBits(s.getDouble("cashout_mult")) * 31L;
            }
        }
        return sig;
    }

    /**
     * Rebuilds the casino modal only when the screen reports it as the open utility modal, so
     * pollers can call this without opening it.
     */
    public static void refreshOpenModal(MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        if (screen != null && screen.isUtilityModalGambling()) {
            showModal(screen, state, actions);
        }
    }

    private static long lastLobbyStatsSig = Long.MIN_VALUE;

    /**
     * Back to the lobby keeping the drafts, unlike closing the modal, and tells the server the
     * player no longer views a game.
     */
    private static void leaveToLobby(MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        selectedGame = null;
        syncGamblingViewPresence(actions, "");
        showModal(screen, state, actions);
    }

    /**
     * Lobby-only poll. It asks for a rebuild when the rounds or viewer counts of any game change.
     * The first call only primes the signature.
     */
    public static boolean pollLobbyRefreshNeeded(MarketUiState state) {
        if (selectedGame != null && !selectedGame.isBlank()) {
            return false;
        }
        if (state == null) {
            return false;
        }
        long sig = lobbyStatsSig(state.raw().getCompound("gambling").getCompound("lobby_stats"));
        if (lastLobbyStatsSig == Long.MIN_VALUE) {
            lastLobbyStatsSig = sig;
            return false;
        }
        if (sig != lastLobbyStatsSig) {
            lastLobbyStatsSig = sig;
            return true;
        }
        return false;
    }

    /**
     * Rolling base-31 hash over each game's 24 h rounds, viewer count and id hash, in a fixed game
     * order, so identical stats always give the same value.
     */
    private static long lobbyStatsSig(CompoundTag lobby) {
        long sig = 0L;
        for (String game : new String[]{"coin_toss", "trader", "minesweeper", "to_the_moon", "over_under"}) {
            CompoundTag row = lobby.getCompound(game);
            sig = sig * 31L + row.getInt("rounds_24h");
            sig = sig * 31L + row.getInt("viewers");
            sig = sig * 31L + game.hashCode();
        }
        return sig;
    }

    /**
     * Builds and mounts the casino modal. Crash gets a wider fixed-range box. The modal id is
     * popped first so rebuilds replace it. The moon and lobby signatures are re-primed here, so
     * pollers do not trigger an extra rebuild for data this build already shows.
     */
    public static void showModal(MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        ModernScreenContext ctx = screen.modernContext();
        GuiComponent body = build(ctx, screen, state, actions);
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        boolean inGame = selectedGame != null && !selectedGame.isBlank();
        String titleText = inGame ? prettyGame(selectedGame) : "Casino";
        ColumnLayout content = new ColumnLayout("gambling_modal_col", ctx.spacing().xs(), java.util.List.of(body));
        // The crash box is 860–1180 px wide (preferred 980), and its heights are 80% of
        // 420/560/720 px, giving 336/448/576.
        if ("to_the_moon".equals(selectedGame)) {
            int w = ctx.unwrap().px(980);
            content.withConstraints(LayoutConstraints.builder()
                    .minSize(ctx.unwrap().px(860), Math.round(ctx.unwrap().px(420) * 0.8f))
                    .prefSize(w, Math.round(ctx.unwrap().px(560) * 0.8f))
                    .maxSize(ctx.unwrap().px(1180), Math.round(ctx.unwrap().px(720) * 0.8f))
                    .grow(1f)
                    .shrinkAllowed(true)
                    .padding(ctx.unwrap().px(2))
                    .build());
        } else {
            content.withConstraints(UtilityModalMetrics.constraints(ctx).grow(1f).build());
        }
        screen.markUtilityModalGambling();
        screen.marketOverlay().popIfId(MODAL_ID);
        lastMoonParticipationSig = state == null ? Long.MIN_VALUE : moonParticipationSig(state.raw().getCompound("gambling").getCompound("to_the_moon"));
        if (!inGame && state != null) {
            lastLobbyStatsSig = lobbyStatsSig(state.raw().getCompound("gambling").getCompound("lobby_stats"));
        }
        GuiComponent leading = null;
        GuiComponent centerTitle = LabelNode.centered("gambling_modal_title",
                Component.literal(titleText).withStyle(net.minecraft.ChatFormatting.GOLD).withStyle(style -> style.withBold(true)));
        // In a game the title bar gets a back button. It asks for confirmation first when
        // isGameBusy reports a round in progress.
        if (inGame) {
            ButtonNode back = new ButtonNode(
                    "gambling_back_lobby",
                    Component.literal("← Games"),
                    () -> {
                        if (isGameBusy(state)) {
                            actions.confirmDestructive(
                                    ctx,
                                    "Leave game?",
                                    "You have an active round in progress. Leave anyway?",
                                    () -> leaveToLobby(screen, state, actions)
                            );
                        } else {
                            leaveToLobby(screen, state, actions);
                        }
                    },
                    ActionDescriptor.ActionStyle.PRIMARY
            ).compactChrome();
            back.withConstraints(LayoutConstraints.builder().minSize(88, 22).prefSize(100, 22).maxSize(120, 22).shrinkAllowed(false).build());
            leading = back;
        }
        screen.marketOverlay().showBlockingModal(
                MODAL_ID,
                content,
                () -> {
                    Runnable leave = () -> {
                        selectedGame = null;
                        clearSessionDrafts();
                        syncGamblingViewPresence(actions, "");
                        screen.clearUtilityModal();
                    };
                    if (isGameBusy(state)) {
                        actions.confirmDestructive(
                                ctx,
                                "Leave game?",
                                "You have an active round in progress. Leave anyway?",
                                leave
                        );
                        // Rebuilds the casino modal right after asking for confirmation, so the
                        // game stays on screen when the player declines to leave.
                        showModal(screen, state, actions);
                    } else {
                        leave.run();
                    }
                },
                true,
                leading,
                centerTitle
        );
    }
}
