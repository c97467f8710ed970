// Stand-in for Minecraft's Mth: the maths helpers the mods call.
package net.minecraft.util;

/**
 * Minecraft's maths helpers rebuilt on java.lang.Math, mostly with the same results.
 */
public final class Mth {
	public static final float PI = (float) Math.PI;
	public static final float TWO_PI = (float) (Math.PI * 2);

	private Mth() {
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static int floor(float value) {
		return (int) Math.floor(value);
	}

	public static int ceil(double value) {
		return (int) Math.ceil(value);
	}

	public static int ceil(float value) {
		return (int) Math.ceil(value);
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static long clamp(long value, long min, long max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static float square(float value) {
		return value * value;
	}

	public static double square(double value) {
		return value * value;
	}

	public static int square(int value) {
		return value * value;
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	/**
	 * Exact Math.sin and Math.cos here, whereas Minecraft reads a precomputed sine table, so its
	 * values differ slightly.
	 */
	public static float sin(float value) {
		return (float) Math.sin(value);
	}

	public static float cos(float value) {
		return (float) Math.cos(value);
	}

	public static int positiveModulo(int value, int modulus) {
		return Math.floorMod(value, modulus);
	}

	public static float positiveModulo(float value, float modulus) {
		return (value % modulus + modulus) % modulus;
	}

	public static double positiveModulo(double value, double modulus) {
		return (value % modulus + modulus) % modulus;
	}

	public static double clampedMap(double value, double fromMin, double fromMax, double toMin, double toMax) {
		return clampedLerp(toMin, toMax, (value - fromMin) / (fromMax - fromMin));
	}

	public static float clampedMap(float value, float fromMin, float fromMax, float toMin, float toMax) {
		return (float) clampedMap((double) value, fromMin, fromMax, toMin, toMax);
	}

	public static double clampedLerp(double start, double end, double delta) {
		return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end);
	}
}
