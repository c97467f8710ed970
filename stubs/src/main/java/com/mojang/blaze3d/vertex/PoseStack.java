// Stand-in for blaze3d's PoseStack: a stack of 2D transforms (translate and scale; z is ignored).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
	private final Deque<double[]> stack = new ArrayDeque<>();

	public PoseStack() {
		stack.push(new double[] { 0, 0, 1, 1 });
	}

	public void pushPose() {
		stack.push(stack.peek().clone());
	}

	public void popPose() {
		if (stack.size() == 1) {
			throw new IllegalStateException("PoseStack underflow");
		}
		stack.pop();
	}

	public void translate(double x, double y, double z) {
		double[] top = stack.peek();
		top[0] += x * top[2];
		top[1] += y * top[3];
	}

	public void translate(float x, float y, float z) {
		translate((double) x, (double) y, (double) z);
	}

	public void scale(float x, float y, float z) {
		double[] top = stack.peek();
		top[2] *= x;
		top[3] *= y;
	}

	public boolean clear() {
		return stack.size() == 1;
	}

	/** Maps a gui x coordinate through the current transform. */
	public double mapX(double x) {
		return stack.peek()[0] + x * stack.peek()[2];
	}

	public double mapY(double y) {
		return stack.peek()[1] + y * stack.peek()[3];
	}

	public double scaleX() {
		return stack.peek()[2];
	}

	public double scaleY() {
		return stack.peek()[3];
	}
}
