/*
 * Describes an action: its id, its title, the Runnable to invoke and one of four visual styles.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

public record ActionDescriptor(String id, Component title, Runnable onRun, ActionDescriptor.ActionStyle style)
		implements Descriptor {
	public enum ActionStyle {
		PRIMARY, SECONDARY, DANGER, GHOST
	}
}
