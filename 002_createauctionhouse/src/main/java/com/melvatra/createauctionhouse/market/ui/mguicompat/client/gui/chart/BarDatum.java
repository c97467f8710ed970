package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.chart;

import net.minecraft.network.chat.Component;

/**
 * 圖表資料點。
 *
 * <p>資料、標籤、顏色作為一個整體傳遞。</p>
 */
public record BarDatum(Component label, double value, int color) {
}
