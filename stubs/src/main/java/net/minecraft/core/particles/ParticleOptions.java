// Stand-in for Minecraft's ParticleOptions: what a particle to show is (particles show nothing here).
package net.minecraft.core.particles;

/**
 * Unlike the game's interface, this declares no getType().
 */
public interface ParticleOptions {
}
