// Stand-in for NeoForge's FluidUtil: moving fluid from one handler to another.
package net.neoforged.neoforge.fluids;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

public final class FluidUtil {
	private FluidUtil() {
	}

	/**
	 * Moves up to maxAmount from source to destination (or, without doTransfer, only reports it):
	 * what the source can give and the destination can take. Returns what moved.
	 */
	public static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, int maxAmount, boolean doTransfer) {
		FluidStack offered = source.drain(maxAmount, FluidAction.SIMULATE);
		if (offered.isEmpty()) {
			return FluidStack.EMPTY;
		}
		int accepted = destination.fill(offered, FluidAction.SIMULATE);
		if (accepted <= 0) {
			return FluidStack.EMPTY;
		}
		FluidStack wanted = offered.copyWithAmount(accepted);
		if (!doTransfer) {
			return wanted;
		}
		FluidStack drained = source.drain(wanted, FluidAction.EXECUTE);
		if (drained.isEmpty()) {
			return FluidStack.EMPTY;
		}
		drained.setAmount(destination.fill(drained, FluidAction.EXECUTE));
		return drained;
	}
}
