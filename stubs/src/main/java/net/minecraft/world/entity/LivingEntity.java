// Stand-in for Minecraft's LivingEntity: health, an idle counter and the per-tick AI step.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
	protected int noActionTime;
	private float health = 20.0f;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	public boolean isDeadOrDying() {
		return health <= 0;
	}

	@Override
	public boolean isAlive() {
		return super.isAlive() && !isDeadOrDying();
	}

	@Override
	public void tick() {
		super.tick();
		aiStep();
	}

	/**
	 * Unlike vanilla, this only runs serverAiStep, with no travel or jumping.
	 */
	public void aiStep() {
		if (!level().isClientSide) {
			serverAiStep();
		}
	}

	protected void serverAiStep() {
	}
}
