// Stand-in for Minecraft's ParticleTypes: the particle kinds the mods show.
package net.minecraft.core.particles;

public final class ParticleTypes {
	public static final SimpleParticleType SMOKE = new SimpleParticleType();
	public static final SimpleParticleType FLAME = new SimpleParticleType();

	private ParticleTypes() {
	}
}
