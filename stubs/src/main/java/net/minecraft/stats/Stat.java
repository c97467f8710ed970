// Stand-in for Minecraft's Stat: one statistic, e.g. items of a kind picked up.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
