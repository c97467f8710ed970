// Stand-in for NeoForge's FluidStack: an amount (millibuckets) of one fluid; saved to NBT as
// {id, amount}.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
	public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

	private final Fluid fluid;
	private int amount;

	public FluidStack(Fluid fluid, int amount) {
		this.fluid = fluid;
		this.amount = amount;
	}

	public boolean isEmpty() {
		return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
	}

	public Fluid getFluid() {
		return isEmpty() ? Fluids.EMPTY : fluid;
	}

	public int getAmount() {
		return isEmpty() ? 0 : amount;
	}

	public void setAmount(int amount) {
		if (this == EMPTY) {
			throw new IllegalStateException("Cannot modify the empty fluid stack");
		}
		this.amount = amount;
	}

	public void grow(int added) {
		setAmount(amount + added);
	}

	public void shrink(int removed) {
		setAmount(amount - removed);
	}

	public FluidStack copy() {
		return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
	}

	public FluidStack copyWithAmount(int amount) {
		return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
	}

	public static boolean isSameFluid(FluidStack first, FluidStack second) {
		return first.getFluid() == second.getFluid();
	}

	/** Same fluid (the stand-in's stacks carry no data components). */
	public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
		return isSameFluid(first, second);
	}

	public Tag save(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		// This stub writes an empty stack as the empty fluid with amount 0 and writes no data
		// components, whereas NeoForge's save throws on an empty stack.
		tag.putString("id", BuiltInRegistries.FLUID.getKey(getFluid()).toString());
		tag.putInt("amount", getAmount());
		return tag;
	}

	public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
		if (!tag.contains("id")) {
			return EMPTY;
		}
		// In this stub a malformed id makes ResourceLocation.parse throw, whereas NeoForge's
		// parseOptional logs the error and returns EMPTY.
		Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.parse(tag.getString("id")));
		return fluid == null || fluid == Fluids.EMPTY ? EMPTY : new FluidStack(fluid, tag.getInt("amount"));
	}

	@Override
	public String toString() {
		return getAmount() + " mB " + BuiltInRegistries.FLUID.getKey(getFluid());
	}
}
