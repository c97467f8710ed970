// Stand-in for Minecraft's MouseHandler: where the pointer is and whether a button is held.
package net.minecraft.client;

public class MouseHandler {
	double xpos;
	double ypos;
	boolean leftPressed;

	public double xpos() {
		return xpos;
	}

	public double ypos() {
		return ypos;
	}

	public boolean isLeftPressed() {
		return leftPressed;
	}
}
