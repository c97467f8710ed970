// Stand-in for Brigadier's ArgumentBuilder: fluent builder for a command node's children, command and requirement.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * No redirect or fork, unlike Brigadier.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<CommandNode<S>> arguments = new ArrayList<>();
	private Command<S> command;
	private Predicate<S> requirement = source -> true;

	protected abstract T getThis();

	/** Adds a child; it is built now, so later changes to {@code argument} are not seen. */
	public T then(ArgumentBuilder<S, ?> argument) {
		arguments.add(argument.build());
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public Command<S> getCommand() {
		return command;
	}

	public Predicate<S> getRequirement() {
		return requirement;
	}

	/** Adds the children collected by {@link #then} to a freshly made node. */
	protected <N extends CommandNode<S>> N withChildren(N node) {
		for (CommandNode<S> child : arguments) {
			node.addChild(child);
		}
		return node;
	}

	public abstract CommandNode<S> build();
}
