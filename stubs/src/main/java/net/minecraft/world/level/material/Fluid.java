// Stand-in for Minecraft's Fluid: a fluid kind.
package net.minecraft.world.level.material;

public class Fluid {
	public net.minecraft.core.Holder<Fluid> builtInRegistryHolder() {
		return net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(this);
	}
}
