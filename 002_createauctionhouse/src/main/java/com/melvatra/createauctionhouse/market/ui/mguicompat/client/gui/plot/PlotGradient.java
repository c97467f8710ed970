/*
 * Holds an ordered colour ramp and samples it by blending linearly between neighbouring stops. The
 * constructor validates the stops and then keeps its own copies of both arrays, so copy() and the
 * two factories each produce an instance with its own arrays. sample() clamps its input, finds the
 * two stops around it and blends their colours channel by channel.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.plot;

import java.util.Objects;

import net.minecraft.util.Mth;

/**
 * 折线渐变停靠：{@code stops} 为 [0,1] 内严格递增的采样位置，{@code argb} 与之一一对应。
 * 沿折线 u 或数据 y 归一化后采样。
 */
public record PlotGradient(
        PlotGradientSpace space,
        float[] stops,
        int[] argb) {

    /**
     * @param stops       长度至少 2 且与 argb 相同，首尾需为 0 和 1，严格递增
     * @param argb        与 stops 一一对应的颜色
     */
    public PlotGradient {
        Objects.requireNonNull(space, "space");
        Objects.requireNonNull(stops, "stops");
        Objects.requireNonNull(argb, "argb");
        if (stops.length < 2 || stops.length != argb.length) {
            throw new IllegalArgumentException("need at least two stops and matching argb length");
        }
        if (stops[0] != 0f || stops[stops.length - 1] != 1f) {
            throw new IllegalArgumentException("stops must start at 0 and end at 1");
        }
        for (int i = 1; i < stops.length; i++) {
            // Written as a negated greater-than so that a NaN stop is also rejected, because every
            // comparison with NaN is false.
            if (!(stops[i] > stops[i - 1])) {
                throw new IllegalArgumentException("stops must be strictly increasing");
            }
        }
        // The copies are taken after validation, so later writes to the caller's arrays cannot
        // break the checked ordering.
        stops = stops.clone();
        argb = argb.clone();
    }

    /** 两点，自左向右线性 */
    public static PlotGradient polylineStops(int leftArgb, int rightArgb) {
        return new PlotGradient(
                PlotGradientSpace.POLYLINE_U,
                new float[] {0f, 1f},
                new int[] {leftArgb, rightArgb});
    }

    public static PlotGradient dataYStops(float[] stops, int[] argb) {
        return new PlotGradient(PlotGradientSpace.DATA_Y, stops, argb);
    }

    /**
     * @param t 归一化采样位置 0～1，越界时截断
     */
    public int sample(float t) {
        t = Mth.clamp(t, 0f, 1f);
        if (t <= stops[0]) {
            return argb[0];
        }
        int last = stops.length - 1;
        if (t >= stops[last]) {
            return argb[last];
        }
        // Finds the first segment whose upper stop reaches t. Example: with stops {0, 0.5, 1} and
        // t=0.75, the loop stops at i=1 with local 0.5, halfway between the second and third
        // colours.
        for (int i = 0; i < last; i++) {
            if (t <= stops[i + 1]) {
                float span = stops[i + 1] - stops[i];
                // The guard only matters for stops closer together than 1e-8, which a strict
                // increase still allows.
                float local = span <= 1e-8f ? 0f : (t - stops[i]) / span;
                return argbLerp(argb[i], argb[i + 1], local);
            }
        }
        return argb[last];
    }

    public PlotGradient copy() {
        return new PlotGradient(space, stops, argb);
    }

    private static int argbLerp(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Each channel is masked to 0..255 before blending, and each blended result is truncated
        // toward zero; for example, 0 to 255 at t=0.5 gives 127.
        int aa = (a >>> 24) & 0xff;
        int ar = (a >> 16) & 0xff;
        int ag = (a >> 8) & 0xff;
        int ab = a & 0xff;
        int ba = (b >>> 24) & 0xff;
        int br = (b >> 16) & 0xff;
        int bg = (b >> 8) & 0xff;
        int bb = b & 0xff;
        int oa = (int) Mth.lerp(t, aa, ba);
        int or = (int) Mth.lerp(t, ar, br);
        int og = (int) Mth.lerp(t, ag, bg);
        int ob = (int) Mth.lerp(t, ab, bb);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }
}
