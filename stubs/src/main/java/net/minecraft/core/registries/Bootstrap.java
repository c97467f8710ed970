// Stand-in for Minecraft's Bootstrap: touches the vanilla content classes so they register.
package net.minecraft.core.registries;

final class Bootstrap {
	private static boolean done;

	private Bootstrap() {
	}

	static void bootStrap() {
		if (done) {
			return;
		}
		done = true;
		for (String name : new String[] { "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
				"net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType", "net.minecraft.core.component.DataComponents",
				"net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.item.enchantment.Enchantments" }) {
			try {
				Class.forName(name, true, Bootstrap.class.getClassLoader());
			} catch (ClassNotFoundException ignored) {
				// content class not written yet: nothing of that kind to register
			}
		}
	}
}
