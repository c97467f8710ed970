package com.melvatra.coreoptimizer.ai;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

/**
 * Shared passive-mob throttle gate used by the direct {@code Mob#serverAiStep}
 * hot-path replacement.
 *
 * <p>Mobs that are targeting, aggressive, riding or ridden, leashed, in love, or
 * (when {@code AI_PASSIVE_PLAYER_RANGE} is positive) near a non-spectator player
 * always use vanilla AI.</p>
 */
public final class PassiveAiThrottle {
	private PassiveAiThrottle() {
	}

	/**
	 * @return true when it is safe to consider a light passive step for this mob.
	 */
	public static boolean isEligible(Mob mob) {
		if (!CoreOptimizerConfig.AI_PASSIVE_GOAL_THROTTLE.get() || mob.level().isClientSide) {
			return false;
		}
		if (CoreOptimizerConfig.AI_PASSIVE_ANIMALS_ONLY.get() && !(mob instanceof Animal)) {
			return false;
		}
		if (mob.getTarget() != null || mob.isAggressive()) {
			return false;
		}
		if (mob.isPassenger() || mob.isVehicle()) {
			return false;
		}
		if (mob.isLeashed()) {
			return false;
		}
		if (mob instanceof Animal animal && animal.isInLove()) {
			return false;
		}
		double playerRange = CoreOptimizerConfig.AI_PASSIVE_PLAYER_RANGE.get();
		// A range of 0 skips the player lookup entirely, so players nearby never disable
		// throttling.
		if (playerRange > 0.0 && mob.level() instanceof ServerLevel) {
			Player nearest = mob.level().getNearestPlayer(mob, playerRange);
			if (nearest != null && !nearest.isSpectator()) {
				// Note: one player standing in a pen = NO throttle benefit at all.
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when vanilla full {@code serverAiStep} should be replaced with
	 * light integration on this tick.
	 */
	public static boolean shouldUseLightStep(Mob mob) {
		// Ineligible mobs always take the full vanilla step on every tick.
		if (!isEligible(mob)) {
			return false;
		}
		int interval = CoreOptimizerConfig.AI_PASSIVE_GOAL_INTERVAL.get();
		// Adding the entity id spreads full steps across ticks so a pen of mobs does not run them
		// all on the same tick.
		int offset = mob.tickCount + mob.getId();
		// The config floor of 2 keeps interval above zero; with interval 4, one tick in four runs
		// the full step. A negative sum from int overflow gives a negative remainder, which still
		// counts as skip unless it is zero.
		return (offset % interval) != 0;
	}
}
