// Stand-in for Minecraft's GoalSelector: the stand-in mobs have no goals, so ticking it, in full or
// only its running goals, does nothing.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
	public void tick() {
	}

	public void tickRunningGoals(boolean tickAllRunning) {
	}
}
