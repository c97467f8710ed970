// Stand-in for Create's KineticBlockEntity: a rotating block entity holding its speed, its network
// id and source, and the stress values its network last reported; no rotation physics.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
	protected float speed;
	protected Long network;
	protected BlockPos source;
	protected float capacity;
	protected float stress;
	protected boolean overStressed;
	protected float lastStressApplied;
	protected float lastCapacityProvided;

	public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public float getSpeed() {
		return overStressed ? 0 : speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/** The speed this block drives its network with; 0 for blocks that only pass rotation on. */
	public float getGeneratedSpeed() {
		return 0;
	}

	public boolean isSource() {
		return getGeneratedSpeed() != 0;
	}

	public boolean hasSource() {
		return source != null;
	}

	public boolean hasNetwork() {
		return network != null;
	}

	public void setNetwork(Long network) {
		this.network = network;
	}

	/** The network this block belongs to, or null when it has none. */
	public KineticNetwork getOrCreateNetwork() {
		return network == null || level == null ? null : KineticNetwork.getOrCreate(level, network);
	}

	/** Joins the network it names (the stand-in does not propagate rotation to neighbours). */
	public void attachKinetics() {
		KineticNetwork net = getOrCreateNetwork();
		if (net != null) {
			net.add(this);
			net.updateNetwork();
		}
	}

	public void detachKinetics() {
		KineticNetwork net = getOrCreateNetwork();
		if (net != null) {
			net.remove(this);
		}
	}

	/**
	 * This and the capacity below return stored values, where Create looks them up from the
	 * block's stress config.
	 */
	public float calculateStressApplied() {
		return lastStressApplied;
	}

	public float calculateAddedStressCapacity() {
		return lastCapacityProvided;
	}

	/** What the network last reported: its capacity and the stress on it. */
	public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
		this.capacity = maxStress;
		this.stress = currentStress;
		this.overStressed = maxStress < currentStress;
	}

	public boolean isCustomConnection(KineticBlockEntity other, BlockState state, BlockState otherState) {
		return false;
	}

	public void onSpeedChanged(float previousSpeed) {
		setChanged();
	}

	public void sendData() {
		if (level != null) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}
}
