/*
 * Common contract for descriptor records: an id and a title, plus overridable suppliers for
 * visibility, enabled state, feature and permission gates, and a tooltip.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Declares screen structure at a high level. Interpreted by
 * {@link DescriptorComposer}.
 */
public interface Descriptor {
	String id();

	Component title();

	/**
	 * Each gate defaults to a supplier that always answers true.
	 */
	default BooleanSupplier visible() {
		return () -> true;
	}

	default BooleanSupplier enabled() {
		return () -> true;
	}

	default BooleanSupplier featureGate() {
		return () -> true;
	}

	default BooleanSupplier permissionGate() {
		return () -> true;
	}

	/**
	 * The default tooltip supplier returns null, so a consumer must handle a null Component.
	 */
	default Supplier<Component> tooltip() {
		return () -> null;
	}
}
