// Stand-in for Minecraft's Mob: goal selectors, navigation, look/move/jump controls and sensing,
// all run by the full serverAiStep; the controls themselves are plain. The one goal is looking at
// a nearby player.
package net.minecraft.world.entity;

import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
	public final GoalSelector goalSelector = new GoalSelector();
	public final GoalSelector targetSelector = new GoalSelector();
	protected PathNavigation navigation = new PathNavigation();
	protected LookControl lookControl;
	protected MoveControl moveControl = new MoveControl();
	protected JumpControl jumpControl = new JumpControl();
	private final Sensing sensing = new Sensing();
	private LivingEntity target;
	private boolean aggressive;
	private boolean noAi;

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		this.lookControl = new LookControl(this);
	}

	public void setNoAi(boolean noAi) {
		this.noAi = noAi;
	}

	public LookControl getLookControl() {
		return lookControl;
	}

	public LivingEntity getTarget() {
		return target;
	}

	public void setTarget(LivingEntity target) {
		this.target = target;
	}

	public boolean isAggressive() {
		return aggressive;
	}

	/** No leads here: a mob is never leashed. */
	public boolean isLeashed() {
		return false;
	}

	@Override
	protected void serverAiStep() {
		noActionTime++;
		ProfilerFiller profiler = level().getProfiler();
		profiler.push("sensing");
		sensing.tick();
		profiler.pop();
		profiler.push("targetSelector");
		targetSelector.tick();
		profiler.pop();
		profiler.push("goalSelector");
		goalSelector.tick();
		// This runs every tick for every mob. In Minecraft, looking at a player is a goal that a
		// mob may lack.
		lookAtNearbyPlayer();
		profiler.pop();
		profiler.push("navigation");
		navigation.tick();
		profiler.pop();
		profiler.push("mob tick");
		customServerAiStep();
		profiler.pop();
		profiler.push("controls");
		moveControl.tick();
		lookControl.tick();
		jumpControl.tick();
		profiler.pop();
		sendDebugPackets();
	}

	/** What vanilla mobs' LookAtPlayerGoal does: the head turns to a player within 8 blocks. */
	private void lookAtNearbyPlayer() {
		net.minecraft.world.entity.player.Player player = level().getNearestPlayer(this, 8.0);
		if (player != null) {
			lookControl.setLookAt(player.getX(), player.getEyeY(), player.getZ());
		}
	}

	protected void customServerAiStep() {
	}

	protected void sendDebugPackets() {
	}
}
