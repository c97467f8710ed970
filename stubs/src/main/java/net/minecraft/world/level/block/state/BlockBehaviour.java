// Stand-in for Minecraft's BlockBehaviour: the block settings the mods pass in.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	public static class Properties {
		float destroyTime;
		float explosionResistance;
		boolean occlusion = true;
		boolean requiresCorrectTool;

		public static Properties of() {
			return new Properties();
		}

		public static Properties ofFullCopy(BlockBehaviour block) {
			Properties copy = new Properties();
			copy.destroyTime = block.properties.destroyTime;
			copy.explosionResistance = block.properties.explosionResistance;
			copy.occlusion = block.properties.occlusion;
			copy.requiresCorrectTool = block.properties.requiresCorrectTool;
			return copy;
		}

		public Properties strength(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		public Properties strength(float strength) {
			return strength(strength, strength);
		}

		public Properties noOcclusion() {
			this.occlusion = false;
			return this;
		}

		public Properties requiresCorrectToolForDrops() {
			this.requiresCorrectTool = true;
			return this;
		}

		public float destroyTime() {
			return destroyTime;
		}
	}
}
