// Stand-in for Minecraft's GoalSelector: the stand-in mobs have no goals, so it only counts how
// often it was ticked in full and how often only its running goals were.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
	private int fullTicks;
	private int runningTicks;

	public void tick() {
		fullTicks++;
	}

	public void tickRunningGoals(boolean tickAllRunning) {
		runningTicks++;
	}

	public int fullTicks() {
		return fullTicks;
	}

	public int runningTicks() {
		return runningTicks;
	}
}
