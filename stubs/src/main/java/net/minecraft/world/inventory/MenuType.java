// Stand-in for Minecraft's MenuType: a kind of container menu.
package net.minecraft.world.inventory;

public class MenuType<T> implements net.neoforged.neoforge.common.extensions.IMenuTypeExtension<T> {
	private final MenuSupplier<T> constructor;

	public MenuType(MenuSupplier<T> constructor) {
		this.constructor = constructor;
	}

	public T create(int containerId, net.minecraft.world.entity.player.Inventory playerInventory) {
		return constructor.create(containerId, playerInventory);
	}

	/** The client's menu, built from the extra data the server wrote when it opened the menu. */
	@Override
	public T create(int containerId, net.minecraft.world.entity.player.Inventory playerInventory, net.minecraft.network.RegistryFriendlyByteBuf extraData) {
		return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> factory
				? factory.create(containerId, playerInventory, extraData) : create(containerId, playerInventory);
	}

	@FunctionalInterface
	public interface MenuSupplier<T> {
		T create(int containerId, net.minecraft.world.entity.player.Inventory playerInventory);
	}
}
