/*
 * Rebuilds the player's end-of-day balance history from ledger entries and writes it into a tag as
 * two index-aligned lists of chart labels and values. It works back from the current balance to
 * the balance before the first entry, replays the entries forward to record each day's last
 * balance, pins today to the current balance, and keeps the latest 90 days.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;

/** Daily ending-balance history for charts — one point per calendar day. */
final class PlayerLedgerAnalytics {
    private static final int MAX_DAILY_POINTS = 90;

    private PlayerLedgerAnalytics() {
    }

    static void encodeDailyEndingBalance(CompoundTag tag, List<LedgerEntry> entries, long currentBalanceMills) {
        // Sorts a copy, so the caller's list keeps its order.
        List<LedgerEntry> ascending = new ArrayList<>(entries);
        ascending.sort(Comparator.comparingLong(LedgerEntry::timestamp));
        // Subtracting every entry's net value gives the balance before the earliest entry.
        // Example: current 500 with entries +200 and +100 gives a start of 200.
        long running = currentBalanceMills;
        for (LedgerEntry entry : ascending) {
            running -= entry.netSpurValue();
        }

        DateTimeFormatter dayFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
        Map<String, Long> endingByDay = new LinkedHashMap<>();
        // Later entries overwrite the same day key, so each day ends with the balance after its
        // last entry. Continuing the example, the days get 400 and 500.
        for (LedgerEntry entry : ascending) {
            running += entry.netSpurValue();
            String day = dayFmt.format(Instant.ofEpochMilli(entry.timestamp()));
            endingByDay.put(day, running);
        }

        String today = dayFmt.format(Instant.ofEpochMilli(System.currentTimeMillis()));
        // Today always shows the current balance, even with no entries today.
        endingByDay.put(today, currentBalanceMills);

        List<Map.Entry<String, Long>> sorted = new ArrayList<>(endingByDay.entrySet());
        // yyyy-MM-dd keys sort alphabetically in date order.
        sorted.sort(Map.Entry.comparingByKey());
        // Example: 100 days gives start 10, so the 90 latest are kept.
        int start = Math.max(0, sorted.size() - MAX_DAILY_POINTS);

        ListTag labels = new ListTag();
        ListTag values = new ListTag();
        DateTimeFormatter chartLabel = DateTimeFormatter.ofPattern("MM/dd").withZone(ZoneId.systemDefault());
        for (int i = start; i < sorted.size(); i++) {
            Map.Entry<String, Long> point = sorted.get(i);
            // Each key is re-parsed to render it as a short MM/dd label.
            labels.add(StringTag.valueOf(chartLabel.format(LocalDate.parse(point.getKey())
                    .atStartOfDay(ZoneId.systemDefault()).toInstant())));
            values.add(LongTag.valueOf(point.getValue()));
        }
        tag.put("history_daily_labels", labels);
        tag.put("history_daily_values", values);
    }
}
