// Stand-in for Create's KineticNetwork: the members of one rotation network (per level and id)
// with the stress capacity and load each contributes, summed on update.
package com.simibubi.create.content.kinetics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.Level;

public class KineticNetwork {
	private static final Map<Level, Map<Long, KineticNetwork>> NETWORKS = new WeakHashMap<>();

	public final Long id;
	private final Map<KineticBlockEntity, Float> capacities = new LinkedHashMap<>();
	private final Map<KineticBlockEntity, Float> stresses = new LinkedHashMap<>();
	private float currentCapacity;
	private float currentStress;

	public KineticNetwork(Long id) {
		this.id = id;
	}

	public static KineticNetwork getOrCreate(Level level, Long id) {
		return NETWORKS.computeIfAbsent(level, l -> new LinkedHashMap<>()).computeIfAbsent(id, KineticNetwork::new);
	}

	public void add(KineticBlockEntity be) {
		capacities.put(be, be.calculateAddedStressCapacity());
		stresses.put(be, be.calculateStressApplied());
	}

	public void remove(KineticBlockEntity be) {
		capacities.remove(be);
		stresses.remove(be);
		updateNetwork();
	}

	public void updateCapacityFor(KineticBlockEntity be, float capacity) {
		capacities.put(be, capacity);
	}

	public void updateStressFor(KineticBlockEntity be, float stress) {
		stresses.put(be, stress);
	}

	/** Sums capacity and load and tells every member. */
	public void updateNetwork() {
		// These are plain sums in this stub, whereas Create scales each member's stress and each
		// source's capacity by its speed.
		currentCapacity = (float) capacities.values().stream().mapToDouble(Float::doubleValue).sum();
		currentStress = (float) stresses.values().stream().mapToDouble(Float::doubleValue).sum();
		for (KineticBlockEntity be : capacities.keySet()) {
			be.updateFromNetwork(currentCapacity, currentStress, capacities.size());
		}
	}

	public float getCapacity() {
		return currentCapacity;
	}
}
