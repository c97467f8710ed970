// Stand-in for Minecraft's LookControl: turns a mob's head towards a wanted point, with yaw and
// pitch from atan2.
package net.minecraft.world.entity.ai.control;

import java.util.Optional;

import net.minecraft.world.entity.Mob;

public class LookControl {
	protected final Mob mob;
	protected double wantedX;
	protected double wantedY;
	protected double wantedZ;
	protected int lookAtCooldown;

	public LookControl(Mob mob) {
		this.mob = mob;
	}

	public void setLookAt(double x, double y, double z) {
		this.wantedX = x;
		this.wantedY = y;
		this.wantedZ = z;
		this.lookAtCooldown = 2;
	}

	public void tick() {
		if (lookAtCooldown > 0) {
			lookAtCooldown--;
			// The head snaps straight to the angle, while vanilla turns it by at most a per-tick
			// speed.
			getYRotD().ifPresent(yaw -> mob.yHeadRot = yaw);
			getXRotD().ifPresent(mob::setXRot);
		}
	}

	protected Optional<Float> getXRotD() {
		double dx = wantedX - mob.getX();
		double dy = wantedY - mob.getEyeY();
		double dz = wantedZ - mob.getZ();
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		return Math.abs(dy) <= 1.0E-5 && horizontal <= 1.0E-5 ? Optional.empty()
				: Optional.of((float) -(Math.atan2(dy, horizontal) * 180.0 / Math.PI));
	}

	protected Optional<Float> getYRotD() {
		double dx = wantedX - mob.getX();
		double dz = wantedZ - mob.getZ();
		return Math.abs(dz) <= 1.0E-5 && Math.abs(dx) <= 1.0E-5 ? Optional.empty()
				: Optional.of((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f);
	}
}
