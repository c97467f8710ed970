// Stand-in for the bootstrap NeoForge's loader registers with Mixin: it only names FMLMixinService.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class FMLMixinServiceBootstrap implements IMixinServiceBootstrap {
	@Override
	public String getName() {
		return FMLMixinService.NAME;
	}

	@Override
	public String getServiceClassName() {
		return "net.neoforged.fml.loading.mixin.FMLMixinService";
	}

	@Override
	public void bootstrap() {
	}
}
