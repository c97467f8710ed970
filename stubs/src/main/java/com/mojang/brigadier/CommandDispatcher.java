// Stand-in for Brigadier's CommandDispatcher: parses a command line against the registered tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	public static final char ARGUMENT_SEPARATOR = ' ';

	private static final SimpleCommandExceptionType UNKNOWN_COMMAND = error("Unknown command");
	private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = error("Incorrect argument for command");
	private static final SimpleCommandExceptionType INCOMPLETE = error("Unknown or incomplete command");
	private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = error("Expected whitespace to end one argument, but found trailing data");

	private final RootCommandNode<S> root = new RootCommandNode<>();

	private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {
	}

	private static SimpleCommandExceptionType error(String message) {
		return new SimpleCommandExceptionType(new LiteralMessage(message));
	}

	public RootCommandNode<S> getRoot() {
		return root;
	}

	/** Adds the command to the tree, merging it into an existing literal of the same name; returns the node in the tree. */
	@SuppressWarnings("unchecked")
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return (LiteralCommandNode<S>) root.getChild(node.getName());
	}

	/**
	 * Parses {@code input} (no leading slash) and runs the command it ends on, returning its result.
	 * Nodes whose requirement fails for {@code source} are treated as absent.
	 */
	public int execute(String input, S source) throws CommandSyntaxException {
		Parsed<S> parsed = parseChildren(root, new StringReader(input), source, Map.of());
		// Only the final node's own command runs here. Redirects and forks, which Brigadier
		// follows while parsing, are not handled.
		return parsed.command().run(new CommandContext<>(source, input, parsed.arguments()));
	}

	/** Tries the usable children of {@code node} at the cursor: a matching literal alone, else the arguments in order. */
	private Parsed<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
		int start = reader.getCursor();
		CommandSyntaxException best = null;
		for (CommandNode<S> child : relevantChildren(node, reader, source)) {
			reader.setCursor(start);
			Map<String, Object> childArguments = new HashMap<>(arguments);
			try {
				if (child instanceof ArgumentCommandNode<S, ?> argument) {
					childArguments.put(argument.getName(), argument.getType().parse(reader));
				} else {
					reader.setCursor(start + child.getName().length());
				}
				return parseAfter(child, reader, source, childArguments);
			} catch (CommandSyntaxException e) {
				// The error that read furthest wins. Brigadier throws a branch's own error only
				// when exactly one branch failed; otherwise it throws a generic unknown-command or
				// unknown-argument error.
				if (best == null || e.getCursor() > best.getCursor()) {
					best = e;
				}
			}
		}
		reader.setCursor(start);
		if (best != null) {
			throw best;
		}
		throw (node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
	}

	/** Continues after {@code node} was read: either the input ends here or a separator leads to its children. */
	private Parsed<S> parseAfter(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
		if (!reader.canRead()) {
			if (node.getCommand() == null) {
				throw INCOMPLETE.createWithContext(reader);
			}
			return new Parsed<>(node.getCommand(), arguments);
		}
		if (reader.peek() != ARGUMENT_SEPARATOR) {
			throw EXPECTED_SEPARATOR.createWithContext(reader);
		}
		reader.skip();
		if (!reader.canRead()) {
			throw UNKNOWN_ARGUMENT.createWithContext(reader);
		}
		return parseChildren(node, reader, source, arguments);
	}

	private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader, S source) {
		String remaining = reader.getRemaining();
		List<CommandNode<S>> arguments = new ArrayList<>();
		for (CommandNode<S> child : node.getChildren()) {
			if (!child.canUse(source)) {
				continue;
			}
			if (child instanceof LiteralCommandNode<S> literal) {
				String word = literal.getLiteral();
				if (remaining.startsWith(word) && (remaining.length() == word.length() || remaining.charAt(word.length()) == ARGUMENT_SEPARATOR)) {
					return List.of(child);
				}
			} else if (child instanceof ArgumentCommandNode) {
				arguments.add(child);
			}
		}
		return arguments;
	}
}
