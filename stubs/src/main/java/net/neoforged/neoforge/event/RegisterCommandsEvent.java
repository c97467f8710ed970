// Stand-in for NeoForge's RegisterCommandsEvent: fired on the game bus when the command tree is built.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.Event;

public class RegisterCommandsEvent extends Event {
	private final CommandDispatcher<CommandSourceStack> dispatcher;
	/**
	 * This field and buildContext are only stored here, with no getters, unlike NeoForge's event,
	 * which offers getCommandSelection and getBuildContext.
	 */
	private final Commands.CommandSelection selection;
	private final CommandBuildContext buildContext;

	public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher, Commands.CommandSelection selection, CommandBuildContext buildContext) {
		this.dispatcher = dispatcher;
		this.selection = selection;
		this.buildContext = buildContext;
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}
}
