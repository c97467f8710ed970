// Stand-in for Minecraft's FoodData: a player's food level, 0 to 20 (full).
package net.minecraft.world.food;

public class FoodData {
	private int foodLevel = 20;

	public int getFoodLevel() {
		return foodLevel;
	}

	public void setFoodLevel(int foodLevel) {
		// This clamps to 0-20. Minecraft's stores the value as given.
		this.foodLevel = Math.max(0, Math.min(20, foodLevel));
	}

	public boolean needsFood() {
		return foodLevel < 20;
	}
}
