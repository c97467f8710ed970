/*
 * Builds the colored daily, weekly and week-over-week balance change components for the history
 * view. valueComponent reads the live total and subtracts baselines that refreshFrozenBaselines
 * recaptures only when the chart window's signature (value count plus labels) changes, so renders
 * against the same window keep the same baselines and only the total moves. Baselines and the
 * stored signature are static, so every caller shares them. The live total passes through
 * GamblingRevealGate, so while a reveal is active the total, and therefore every delta, stays
 * frozen.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class HistoryLiveMetrics {
	enum Kind {
		DAILY, WEEKLY, WOW
	}

	/** Baselines kept while the chart window is unchanged, so only the live total moves. */
	private static String frozenWindowSig = "";
	private static long frozenYesterdayMills = 0L;
	private static long frozenWeekAgoMills = 0L;

	private HistoryLiveMetrics() {
	}

	static Component valueComponent(CompoundTag data, Kind kind) {
		refreshFrozenBaselines(data);
		long total = liveTotalMills(data);
		long daily = total - frozenYesterdayMills;
		long weekly = total - frozenWeekAgoMills;
		double wow = 0.0D;
		// Dividing by the absolute baseline keeps the sign of the change, e.g. total 1100 against
		// a week-ago 1000 gives weekly 100 and +10.0%; a zero baseline yields +100, -100 or 0.
		if (frozenWeekAgoMills != 0L)
			wow = weekly * 100.0D / Math.abs((double) frozenWeekAgoMills);
		else if (weekly != 0L)
			wow = weekly > 0L ? 100.0D : -100.0D;
		return switch (kind) {
		case DAILY -> Component.literal(signedSpur(daily))
				.withStyle(daily >= 0L ? ChatFormatting.GREEN : ChatFormatting.RED);
		case WEEKLY -> Component.literal(signedSpur(weekly))
				.withStyle(weekly >= 0L ? ChatFormatting.GREEN : ChatFormatting.RED);
		case WOW -> Component.literal(String.format(Locale.ROOT, "%+.1f%%", wow))
				.withStyle(wow >= 0.0D ? ChatFormatting.GREEN : ChatFormatting.RED);
		};
	}

	private static void refreshFrozenBaselines(CompoundTag data) {
		String[] labels = MarketUiRowCodec.historyDailyLabels(data);
		long[] values = MarketUiRowCodec.historyDailyValues(data);
		String sig = windowSignature(labels, values.length);
		// The signature always holds at least the count and '|', so the first call, while the
		// stored signature is still empty, always computes baselines.
		if (sig.equals(frozenWindowSig) && !frozenWindowSig.isEmpty())
			return;
		frozenWindowSig = sig;
		// An explicit tag wins; otherwise the second-to-last daily value is used; with fewer than
		// two values the live total is used, which makes the daily delta zero.
		if (data.contains("history_yesterday_end_mills"))
			frozenYesterdayMills = data.getLong("history_yesterday_end_mills");
		else if (values.length >= 2)
			frozenYesterdayMills = values[values.length - 2];
		else
			frozenYesterdayMills = liveTotalMills(data);
		if (data.contains("history_week_ago_end_mills"))
			frozenWeekAgoMills = data.getLong("history_week_ago_end_mills");
		else if (values.length > 0) {
			// Steps seven entries back from the last value, e.g. 10 values give index 2; with
			// eight or fewer values the oldest entry is used.
			int weekIdx = Math.max(0, values.length - 8);
			if (weekIdx == values.length - 1 && values.length >= 2)
				weekIdx = values.length - 2;
			frozenWeekAgoMills = values[weekIdx];
		} else
			frozenWeekAgoMills = frozenYesterdayMills;
	}

	/**
	 * Appends the count, then up to that many labels with null as empty, e.g. 2 values with labels
	 * Mon and Tue give "2|Mon;Tue;".
	 */
	private static String windowSignature(String[] labels, int valueCount) {
		StringBuilder sb = new StringBuilder(32 + valueCount * 8);
		sb.append(valueCount).append('|');
		if (labels != null) {
			for (int i = 0; i < Math.min(labels.length, valueCount); i++)
				sb.append(labels[i] == null ? "" : labels[i]).append(';');
		}
		return sb.toString();
	}

	/**
	 * Prefers the combined total tag; otherwise converts whole spur to mills and adds the bank
	 * mills.
	 */
	private static long liveTotalMills(CompoundTag data) {
		long live = data.contains("player_total_balance_mills")
				? data.getLong("player_total_balance_mills")
				: SpurMoney.toMills(data.getLong("player_spur_whole")) + data.getLong("player_bank_mills");
		return GamblingRevealGate.displayTrackedMills(live);
	}

	/**
	 * Formats the magnitude and prefixes the sign; zero gets no sign.
	 */
	private static String signedSpur(long mills) {
		String body = MarketUiFormatters.formatSpur(Math.abs(mills));
		if (mills > 0L)
			return "+" + body;
		if (mills < 0L)
			return "-" + body;
		return body;
	}
}
