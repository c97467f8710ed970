package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.plot;

/**
 * Chooses what the normalized t passed to PlotGradient.sample is measured along.
 */
public enum PlotGradientSpace {
    /** 沿折线归一化 u ∈ [0,1]（0=左端点，1=右端点）。 */
    POLYLINE_U,
    /** 按数据 y 范围线性归一化。 */
    DATA_Y
}
