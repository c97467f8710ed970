/*
 * Writes the selected player's detail payload for the admin view into a given CompoundTag. The
 * payload holds a summary tag, ledger rows, per-day totals and a balance series over time. encode
 * finds the player's summary and up to 500 of their newest ledger entries, counting entries where
 * they are either party. Each private helper then works from that same list. A missing, blank,
 * unparsable or unknown player id returns early and leaves the tag untouched.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.PlayerSummary;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;

final class AdminPlayerAnalyticsEncoder {
    /**
     * Caps for the payload: the newest ledger rows kept, the newest days reported, and the most
     * recent points of the balance series.
     */
    private static final int MAX_LEDGER_ROWS = 500;
    private static final int MAX_DAILY_ROWS = 45;
    private static final int MAX_BALANCE_POINTS = 60;

    private AdminPlayerAnalyticsEncoder() {
    }

    static void encode(MarketRuntime ctx, CompoundTag tag, String selectedPlayerId, List<PlayerSummary> summaries) {
        if (selectedPlayerId == null || selectedPlayerId.isBlank()) {
            return;
        }
        final UUID playerId;
        try {
            playerId = UUID.fromString(selectedPlayerId);
        } catch (IllegalArgumentException ex) {
            return;
        }
        PlayerSummary summary = summaries.stream()
                .filter(s -> s.playerId().equals(playerId))
                .findFirst()
                .orElse(null);
        if (summary == null) {
            return;
        }

        // Entries are sorted newest first before the limit, so the cap keeps the most recent ones.
        // Day totals and the balance series are built only from this capped list.
        List<LedgerEntry> ledger = ctx.state.ledger().values().stream()
                .filter(e -> playerId.equals(e.primaryPlayerId()) || playerId.equals(e.secondaryPlayerId()))
                .sorted(Comparator.comparingLong(LedgerEntry::timestamp).reversed())
                .limit(MAX_LEDGER_ROWS)
                .toList();

        tag.put("player_detail", detailTag(ctx, summary));
        tag.put("player_ledger_rows", MarketUiPayloadEncoder.ledgerRows(ctx, ledger, playerId, summary.spurBalance()));
        tag.put("player_daily_rows", dailyRows(ledger));
        encodeBalanceSeries(tag, ledger, summary.spurBalance());
    }

    private static CompoundTag detailTag(MarketRuntime ctx, PlayerSummary s) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", s.playerId().toString());
        tag.putString("name", s.playerName());
        tag.putString("role", s.selectedRoleId() == null ? "" : s.selectedRoleId());
        tag.putLong("spur", s.spurBalance());
        tag.putLong("wallet", s.walletMills());
        tag.putLong("bank", s.bankMills());
        // The live wallet is read directly from the currency service in whole Spur and converted
        // to mills. It sits beside the summary's stored wallet value.
        long liveWalletMills = SpurMoney.toMills(
                ctx.currencyService.getSpurBalance(ctx.server, s.playerId()));
        tag.putLong("live_wallet", liveWalletMills);
        tag.putBoolean("wallet_stale", false);
        tag.putLong("listings", s.activeListings());
        tag.putLong("orders", s.activeOrders());
        tag.putLong("mailbox", s.mailboxEntries());
        tag.putLong("bought", s.totalBought());
        tag.putLong("sold", s.totalSold());
        tag.putLong("supplied", s.totalSupplied());
        tag.putLong("demanded", s.totalDemanded());
        tag.putLong("tax", s.totalTaxPaid());
        tag.putLong("last_tx", s.lastTransactionAt());
        tag.putInt("progression", s.unlockedProgressionCount());
        tag.putString("warnings", s.warnings() == null ? "" : s.warnings());
        return tag;
    }

    private static ListTag dailyRows(List<LedgerEntry> ledger) {
        // Days are formatted in the server's default time zone, so the day boundaries follow the
        // server's local time.
        DateTimeFormatter dayFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
        Map<String, DailyAccumulator> byDay = new LinkedHashMap<>();
        for (LedgerEntry e : ledger) {
            String day = dayFmt.format(Instant.ofEpochMilli(e.timestamp()));
            DailyAccumulator acc = byDay.computeIfAbsent(day, ignored -> new DailyAccumulator());
            // A positive net adds to revenue, a negative net adds its absolute value to spend, and
            // zero only counts. Example: nets of -30, +50 and 0 on one day give spend 30, revenue
            // 50, profit 20 and count 3.
            long net = e.netSpurValue();
            if (net < 0) {
                acc.spend += -net;
            } else if (net > 0) {
                acc.revenue += net;
            }
            acc.count++;
        }
        List<Map.Entry<String, DailyAccumulator>> sorted = new ArrayList<>(byDay.entrySet());
        // Keys are yyyy-MM-dd strings, so reverse string order puts the newest day first. The
        // post-increment check stops after MAX_DAILY_ROWS rows.
        sorted.sort(Map.Entry.comparingByKey(Comparator.reverseOrder()));
        ListTag tag = new ListTag();
        int added = 0;
        for (Map.Entry<String, DailyAccumulator> row : sorted) {
            if (added++ >= MAX_DAILY_ROWS) {
                break;
            }
            DailyAccumulator acc = row.getValue();
            CompoundTag e = new CompoundTag();
            e.putString("day", row.getKey());
            e.putLong("spend", acc.spend);
            e.putLong("revenue", acc.revenue);
            e.putLong("profit", acc.revenue - acc.spend);
            e.putInt("count", acc.count);
            tag.add(e);
        }
        return tag;
    }

    private static void encodeBalanceSeries(CompoundTag tag, List<LedgerEntry> ledgerNewestFirst, long currentBalance) {
        List<LedgerEntry> ascending = new ArrayList<>(ledgerNewestFirst);
        ascending.sort(Comparator.comparingLong(LedgerEntry::timestamp));
        // The balance before the oldest entry is found by subtracting every net from the current
        // balance; the series is then replayed forward. Example: a current balance of 100 with
        // nets +30 then -10 starts at 80, giving points 110 and 100.
        long running = currentBalance;
        for (LedgerEntry e : ascending) {
            running -= e.netSpurValue();
        }
        ListTag labels = new ListTag();
        ListTag values = new ListTag();
        List<BalancePoint> points = new ArrayList<>();
        for (LedgerEntry e : ascending) {
            running += e.netSpurValue();
            points.add(new BalancePoint(e.timestamp(), running));
        }
        // A final point at the current time carries the current balance, and only the last
        // MAX_BALANCE_POINTS points are kept. Labels are MM/dd, so points on the same day share a
        // label.
        points.add(new BalancePoint(System.currentTimeMillis(), currentBalance));
        int start = Math.max(0, points.size() - MAX_BALANCE_POINTS);
        DateTimeFormatter labelFmt = DateTimeFormatter.ofPattern("MM/dd").withZone(ZoneId.systemDefault());
        for (int i = start; i < points.size(); i++) {
            BalancePoint p = points.get(i);
            labels.add(StringTag.valueOf(labelFmt.format(Instant.ofEpochMilli(p.timestamp()))));
            values.add(LongTag.valueOf(p.balance()));
        }
        tag.put("player_balance_labels", labels);
        tag.put("player_balance_values", values);
    }

    private static final class DailyAccumulator {
        long spend;
        long revenue;
        int count;
    }

    private record BalancePoint(long timestamp, long balance) {
    }
}
