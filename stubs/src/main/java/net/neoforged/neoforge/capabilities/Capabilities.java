// Stand-in for NeoForge's Capabilities: the built-in capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
	private Capabilities() {
	}

	public static final class ItemHandler {
		public static final BlockCapability<IItemHandler, Direction> BLOCK =
				BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);

		private ItemHandler() {
		}
	}

	public static final class FluidHandler {
		public static final BlockCapability<net.neoforged.neoforge.fluids.capability.IFluidHandler, Direction> BLOCK =
				BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"),
						net.neoforged.neoforge.fluids.capability.IFluidHandler.class);

		private FluidHandler() {
		}
	}
}
