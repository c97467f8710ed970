/*
 * Builds the daily-rewards tab of the market screen from the "daily_rewards" compound in the UI
 * state: a claim-status banner, a month calendar of past rewards with month navigation, and a
 * nine-cell scratchoff modal. build reads today's epoch day, the claim flag, the balance basis and
 * the month offset, maps claimed days to amounts, and makes today's calendar cell open
 * openScratchoffModal when it can be claimed or reviewed. Picking a cell calls
 * requestDailyScratchoffReveal and sends a claim action; build later reopens the modal in revealed
 * form when consumeDailyScratchoffRevealPending returns true and the refreshed data holds a
 * scratchoff. Month buttons only send a draft update carrying the wanted offset, which is read
 * back from calendar_month_offset on the next build.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.DailyRewardTierGlow;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ResponsiveGridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.CalendarDayNode;
import com.melvatra.createauctionhouse.market.ui.widget.ScratchoffGridNode;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Stateless factory; every call rebuilds the whole node tree from the tag data it is given.
 */
public final class DailyRewardsPanelFactory {

    private DailyRewardsPanelFactory() {
    }

    /**
     * Assembles the panel as a column of banner, calendar card and hint, and may also push the
     * scratchoff modal onto the screen overlay as a side effect.
     */
    public static GuiComponent build(ModernScreenContext ctx,
                                     MarketShellScreen screen,
                                     MarketUiState state,
                                     MarketActionFactory actions) {
        // CompoundTag returns an empty compound, 0 or false for missing keys, so absent data
        // renders as an unclaimable calendar around epoch day 0 rather than failing.
        CompoundTag daily = state.raw().getCompound("daily_rewards");
        long epochDay = daily.getLong("epoch_day");
        boolean canClaim = daily.getBoolean("can_claim");
        long balanceBasis = daily.getLong("balance_basis_spur");
        LocalDate today = LocalDate.ofEpochDay(epochDay);
        int monthOffset = daily.getInt("calendar_month_offset");
        // A negative offset browses earlier months; -1 shows the month before today's.
        YearMonth month = YearMonth.from(today).plusMonths(monthOffset);
        Map<Long, Long> rewardByDay = rewardByEpochDay(daily, today, month);
        CompoundTag scratch = daily.getCompound("scratchoff");
        // A non-empty scratchoff compound is how the data signals that today's pick has already
        // been revealed.
        boolean hasTodayReveal = !scratch.isEmpty();
        boolean viewingCurrentMonth = monthOffset == 0;

        // The seven weekday headers come first so the following cells line up under them in a
        // seven-wide grid.
        List<GuiComponent> calendarCells = new ArrayList<>();
        for (String dow : List.of("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")) {
            calendarCells.add(new LabelNode("cal_dow_" + dow, Component.literal(dow), true, false));
        }
        LocalDate first = month.atDay(1);
        // Weeks start on Sunday, so Sunday (7) maps to column 0
        int startOffset = first.getDayOfWeek().getValue() % 7;
        // A month whose first day is a Wednesday (value 3) gets three blank pad cells before day
        // 1.
        for (int i = 0; i < startOffset; i++) {
            calendarCells.add(new CalendarDayNode("cal_pad_" + i, 0, false, false, "", false, null));
        }
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            LocalDate date = month.atDay(day);
            long dayEpoch = date.toEpochDay();
            boolean isToday = date.equals(today);
            Long reward = rewardByDay.get(dayEpoch);
            // Only positive amounts count as a reward; a zero or missing entry leaves the cell
            // unmarked and its text empty.
            String rewardText = reward != null && reward > 0 ? "+" + compactSpur(reward) : "";
            // Today opens the pick form while a claim is available, or the review form once
            // claimed with a scratchoff present; both use the same modal call, which is a no-op if
            // a modal is already showing.
            boolean openPick = viewingCurrentMonth && isToday && canClaim;
            boolean openReveal = viewingCurrentMonth && isToday && !canClaim && hasTodayReveal;
            boolean clickable = openPick || openReveal;
            calendarCells.add(new CalendarDayNode(
                    "cal_day_" + day,
                    day,
                    isToday,
                    reward != null && reward > 0,
                    rewardText,
                    clickable,
                    clickable ? () -> openScratchoffModal(ctx, screen, actions, daily, false) : null));
        }

        ResponsiveGridLayout calendar = new ResponsiveGridLayout(
                "daily_calendar",
                ctx.spacing().xs(),
                7,
                7,
                40,
                calendarCells);
        calendar.withConstraints(LayoutConstraints.builder().grow(0).build());

        // The calendar card holds the navigator above the grid, and the hint text switches to
        // browsing guidance outside the current month.
        ColumnLayout body = new ColumnLayout("daily_rewards_body", ctx.spacing().sm(), List.of(
                claimStatusBanner(ctx, daily, canClaim, viewingCurrentMonth, balanceBasis),
                MarketFormFactory.card(ctx, "daily_calendar_card", monthLabel(month), List.of(
                        buildMonthNavigator(ctx, monthOffset, actions),
                        calendar)),
                new LabelNode("daily_hint", Component.literal(viewingCurrentMonth
                    ? "Select today (\u00e2\u02dc\u2026) to claim. Reward is a % of balance ("
                        + balanceBasis + " Spur)." : "Browsing past claims. Use Today to return to the current month."), true, false)));
        body.withConstraints(LayoutConstraints.builder().grow(1).build());

        // The pending check runs first on every build; the modal is reopened in revealed form,
        // replacing any open one, only once the data carries today's scratchoff.
        if (screen.consumeDailyScratchoffRevealPending() && hasTodayReveal) {
            openScratchoffModal(ctx, screen, actions, daily, true);
        }

        return new PanelNode("daily_rewards_panel", body, false)
                .withConstraints(LayoutConstraints.builder().grow(1).build());
    }

    /**
     * Shows the scratchoff either as a pick grid (no reveal yet) or as a review of the revealed
     * outcome; with replaceExisting false an existing modal wins and nothing happens, with true it
     * is closed first.
     */
    public static void openScratchoffModal(ModernScreenContext ctx,
                                            MarketShellScreen screen,
                                            MarketActionFactory actions,
                                            CompoundTag daily,
                                            boolean replaceExisting) {
        if (screen.marketOverlay().hasModal()) {
            if (!replaceExisting) {
                return;
            }
            screen.closeScratchoffModalForClaim();
        }

        CompoundTag scratch = daily.getCompound("scratchoff");
        boolean revealed = !scratch.isEmpty();
        // -1 means no cell is highlighted in the unrevealed form.
        int picked = revealed ? scratch.getInt("picked_cell") : -1;
        ScratchGridView gridView = buildGridView(daily, scratch, revealed, daily.getLong("balance_basis_spur"));

        // Clicks after the reveal are ignored; otherwise the reveal is requested and the modal
        // closed before the claim is sent, with the cell index passed both as the numeric argument
        // and under "cell" in the data.
        ScratchoffGridNode grid = new ScratchoffGridNode("daily_scratchoff_grid", cell -> {
            if (revealed) {
                return;
            }
            screen.requestDailyScratchoffReveal();
            screen.closeScratchoffModalForClaim();
            CompoundTag data = new CompoundTag();
            data.putInt("cell", cell);
            actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.PLAYER_DAILY_REWARD_CLAIM,
                    "", "", cell, false, data));
        });
        // picked stays -1 and the last flag is true only in the unrevealed form.
        grid.configure(gridView.labels(), gridView.colors(), gridView.revealed(), picked, !revealed);
        grid.withConstraints(LayoutConstraints.builder().grow(0).prefSize(300, 0).build());

        // Pops only when a modal is present, so running close after the overlay has already
        // emptied does not pop anything.
        Runnable close = () -> {
            screen.markDailyScratchoffModalClosed();
            if (screen.marketOverlay().hasModal()) {
                screen.marketOverlay().pop();
            }
        };
        ButtonNode closeButton = new ButtonNode("daily_scratchoff_close",
                Component.literal(revealed ? "Done" : "Cancel"),
                close,
                revealed ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);

        // Mutable copy so the win label can be inserted at index 0, left of the close button.
        List<GuiComponent> footer = new ArrayList<>(List.of(closeButton));
        if (revealed) {
            // An unknown or missing tier id falls back to 0% with the gray glow.
            TierInfo won = tierInfo(daily, scratch.getString("won_tier_id"));
            footer.add(0, new LabelNode("daily_scratchoff_win",
                    tierBoostComponent(won, scratch.getLong("reward_spur")), false, false));
        }

        ColumnLayout modalBody = new ColumnLayout("daily_scratchoff_body", ctx.spacing().sm(), List.of(
                new LabelNode("daily_scratchoff_title",
                        Component.literal(revealed ? "Your pick is highlighted (\u00e2\u02dc\u2026)" : "Pick a square"), false, false),
                new LabelNode("daily_scratchoff_sub",
                        Component.literal(revealed
                                ? "Other squares show weighted outcomes you could have rolled."
                                : "One square holds today's weighted reward."), true, false),
                grid,
                new RowLayout("daily_scratchoff_footer", ctx.spacing().sm(), footer)));
        modalBody.withConstraints(LayoutConstraints.builder().grow(0).build());

        // The open mark is set before showing, and the dismiss callback clears it even when the
        // modal is closed without the close button.
        screen.markDailyScratchoffModalOpen();
        screen.marketOverlay().showBlockingModal("daily_scratchoff_modal",
                MarketFormFactory.wideModalCard(ctx, "daily_scratchoff_card", "Daily scratchoff", List.of(modalBody)),
                () -> screen.markDailyScratchoffModalClosed());
    }

    /**
     * Returns an empty label when browsing another month, a green ready card when a claim is
     * available, and otherwise a gray countdown card that also points to the review when a
     * scratchoff exists.
     */
    private static GuiComponent claimStatusBanner(ModernScreenContext ctx,
                                                   CompoundTag daily,
                                                   boolean canClaim,
                                                   boolean viewingCurrentMonth,
                                                   long balanceBasis) {
        if (!viewingCurrentMonth) {
            return new LabelNode("daily_claim_status", Component.empty(), true, false);
        }
        if (canClaim) {
            return MarketFormFactory.card(ctx, "daily_claim_status_card", "Today", List.of(
                    new LabelNode("daily_claim_ready",
                            Component.literal("You can claim today's reward \u00e2\u20ac\u201d select today (\u00e2\u02dc\u2026) on the calendar.")
                                    .withStyle(ChatFormatting.GREEN),
                            true, false)));
        }
        long countdownMs = daily.getLong("claim_countdown_ms");
        boolean hasTodayReveal = !daily.getCompound("scratchoff").isEmpty();
        String countdown = formatClaimCountdown(countdownMs);
        Component message = hasTodayReveal
                ? Component.literal("Already claimed \u00e2\u20ac\u201d next claim in " + countdown
                        + ". Tap today to review your scratchoff.").withStyle(ChatFormatting.GRAY)
                : Component.literal("Already claimed \u00e2\u20ac\u201d next claim in " + countdown + ".")
                        .withStyle(ChatFormatting.GRAY);
        return MarketFormFactory.card(ctx, "daily_claim_status_card", "Today", List.of(
                new LabelNode("daily_claim_countdown", message, true, false)));
    }

    /**
     * Examples: 3,725,000 ms is 1h 2m 5s and renders "1h 2m"; 65,000 ms renders "1m 5s"; 9,000 ms
     * renders "9s"; zero or negative renders "soon". toHours is not capped, so 90,000,000 ms
     * renders "25h 0m".
     */
    private static String formatClaimCountdown(long ms) {
        if (ms <= 0L) {
            return "soon";
        }
        Duration duration = Duration.ofMillis(ms);
        long hours = duration.toHours();
        long minutes = duration.toMinutesPart();
        long seconds = duration.toSecondsPart();
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * Previous is offered while the offset is above -24, so -24 is the earliest month reachable by
     * the buttons; Today appears whenever off the current month; Next appears only in the past, so
     * the buttons never produce a positive offset. At offset 0 only Previous shows.
     */
    private static GuiComponent buildMonthNavigator(ModernScreenContext ctx,
                                                    int monthOffset,
                                                    MarketActionFactory actions) {
        List<GuiComponent> row = new ArrayList<>();
        if (monthOffset > -24) {
            row.add(monthNavButton(ctx, actions, "daily_cal_prev", "\u00e2\u2014\u20ac", monthOffset - 1));
        }
        if (monthOffset != 0) {
            row.add(monthNavButton(ctx, actions, "daily_cal_today", "Today", 0));
        }
        if (monthOffset < 0) {
            row.add(monthNavButton(ctx, actions, "daily_cal_next", "\u00e2\u2013\u00b6", monthOffset + 1));
        }
        if (row.isEmpty()) {
            return new LabelNode("daily_cal_nav_spacer", Component.literal(""), true, false);
        }
        RowLayout layout = new RowLayout("daily_cal_nav", ctx.spacing().xs(), row);
        layout.withConstraints(LayoutConstraints.builder().grow(0).build());
        return layout;
    }

    /**
     * The action carries the target offset as a string, as the numeric argument and under
     * "dailyCalendarMonthOffset" in the data; the panel itself keeps no offset and waits for the
     * next state to rebuild.
     */
    private static ButtonNode monthNavButton(ModernScreenContext ctx,
                                             MarketActionFactory actions,
                                             String id,
                                             String label,
                                             int offset) {
        CompoundTag data = new CompoundTag();
        data.putInt("dailyCalendarMonthOffset", offset);
        return new ButtonNode(id,
                Component.literal(label),
                () -> actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.PLAYER_UPDATE_DRAFT,
                        "dailyCalendarMonthOffset", Integer.toString(offset), offset, false, data)),
                ActionDescriptor.ActionStyle.SECONDARY);
    }

    /**
     * Month name comes from the JVM default locale, followed by the year, for example "March 2025"
     * in an English locale.
     */
    private static String monthLabel(YearMonth month) {
        return month.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault())
                + " " + month.getYear();
    }

    /**
     * Starts with nine white "?" cells; when revealed, each cell takes its tier from "cells" and
     * its amount from "cell_rewards", estimating from the balance basis when that index is missing
     * or not a long.
     */
    private static ScratchGridView buildGridView(CompoundTag daily,
                                                 CompoundTag scratch,
                                                 boolean revealed,
                                                 long balanceBasis) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        boolean[] revealedCells = new boolean[9];
        for (int i = 0; i < 9; i++) {
            labels.add("?");
            colors.add(0xFFFFFF);
            revealedCells[i] = false;
        }
        if (revealed) {
            var cells = scratch.getList("cells", Tag.TAG_STRING);
            var cellRewards = scratch.getList("cell_rewards", Tag.TAG_LONG);
            for (int i = 0; i < 9; i++) {
                // A short or missing cells list yields an empty id, which tierInfo maps to the 0%
                // gray fallback.
                String tierId = i < cells.size() ? cells.getString(i) : "";
                TierInfo tier = tierInfo(daily, tierId);
                long reward = i < cellRewards.size() && cellRewards.get(i) instanceof LongTag lt
                        ? lt.getAsLong()
                        : estimateReward(balanceBasis, tier.percent());
                labels.set(i, cellLineText(tier, reward));
                colors.set(i, tier.colorRgb());
                revealedCells[i] = true;
            }
        }
        return new ScratchGridView(labels, colors, revealedCells);
    }

    /**
     * Maps epoch day to reward from calendar_claims; a later row for the same day overwrites an
     * earlier one.
     */
    private static Map<Long, Long> rewardByEpochDay(CompoundTag daily, LocalDate today, YearMonth viewMonth) {
        Map<Long, Long> rewards = new HashMap<>();
        ListTag claims = daily.getList("calendar_claims", Tag.TAG_COMPOUND);
        for (Tag raw : claims) {
            // The cast holds because getList was asked for compound elements only.
            CompoundTag row = (CompoundTag) raw;
            rewards.put(row.getLong("epoch_day"), row.getLong("reward_spur"));
        }
        CompoundTag scratch = daily.getCompound("scratchoff");
        // Today's scratchoff amount overrides any claims row for today, but only while the view
        // shows today's month.
        if (!scratch.isEmpty() && YearMonth.from(today).equals(viewMonth)) {
            rewards.put(daily.getLong("epoch_day"), scratch.getLong("reward_spur"));
        }
        return rewards;
    }

    private static long estimateReward(long balanceBasis, int percent) {
        // Rounds the percentage up: basis 1,234 at 5% gives (6,170 + 99) / 100 = 62, where plain
        // division gives 61; negative results are clamped to 0.
        return Math.max(0L, (balanceBasis * percent + 99L) / 100L);
    }

    /**
     * Same percent-and-amount text as the grid cells, tinted with the tier's RGB colour.
     */
    private static Component tierBoostComponent(TierInfo tier, long rewardSpur) {
        return Component.literal(tier.percent() + "% boost: " + compactSpur(rewardSpur))
                .withStyle(Style.EMPTY.withColor(tier.colorRgb()));
    }

    /**
     * Percent and amount are joined by "|" into one string per grid cell.
     */
    private static String cellLineText(TierInfo tier, long rewardSpur) {
        return tier.percent() + "% boost|" + compactSpur(rewardSpur);
    }

    /**
     * Negative amounts display as zero; the value is converted to mills before the shared
     * formatter runs.
     */
    private static String compactSpur(long spur) {
        return MarketUiFormatters.formatSpur(SpurMoney.toMills(Math.max(0L, spur)));
    }

    /**
     * Linear scan of the tier list; the first row whose id matches wins.
     */
    private static TierInfo tierInfo(CompoundTag daily, String tierId) {
        ListTag tiers = daily.getList("tiers", Tag.TAG_COMPOUND);
        for (Tag raw : tiers) {
            CompoundTag row = (CompoundTag) raw;
            if (tierId.equals(row.getString("id"))) {
                return new TierInfo(row.getInt("balance_percent"), glowRgb(row.getString("glow")));
            }
        }
        // Masking with 0xFFFFFF drops the alpha byte and keeps only RGB.
        return new TierInfo(0, DailyRewardTierGlow.GRAY.argb() & 0xFFFFFF);
    }

    /**
     * Resolves a glow name through DailyRewardTierGlow.fromString and keeps only the RGB bits.
     */
    private static int glowRgb(String glowName) {
        return DailyRewardTierGlow.fromString(glowName).argb() & 0xFFFFFF;
    }

    /**
     * Tier data reduced to what the panel displays: the balance percent and its RGB colour.
     */
    private record TierInfo(int percent, int colorRgb) {
    }

    /**
     * Parallel per-cell values for the nine grid cells, indexed 0 to 8.
     */
    private record ScratchGridView(List<String> labels, List<Integer> colors, boolean[] revealed) {
    }
}
