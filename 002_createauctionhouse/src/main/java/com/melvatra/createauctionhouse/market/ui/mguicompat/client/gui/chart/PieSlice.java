/*
 * Immutable pie chart slice that pairs a label, a numeric value and a color.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.chart;

import net.minecraft.network.chat.Component;

public record PieSlice(Component label, double value, int color) {

}
