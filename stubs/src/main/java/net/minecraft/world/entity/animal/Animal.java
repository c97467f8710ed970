// Stand-in for Minecraft's Animal: a passive mob that can be in love.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
	private int inLove;

	protected Animal(EntityType<? extends Animal> type, Level level) {
		super(type, level);
	}

	public boolean isInLove() {
		return inLove > 0;
	}

	public void setInLoveTime(int ticks) {
		this.inLove = ticks;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (inLove > 0) {
			inLove--;
		}
	}
}
