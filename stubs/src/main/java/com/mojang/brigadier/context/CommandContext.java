// Stand-in for Brigadier's CommandContext: the source, input and parsed argument values handed to a running command.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

public class CommandContext<S> {
	private final S source;
	private final String input;
	/**
	 * Holds plain values, unlike Brigadier, which keeps a ParsedArgument with its range.
	 */
	private final Map<String, Object> arguments;

	public CommandContext(S source, String input, Map<String, Object> arguments) {
		this.source = source;
		this.input = input;
		this.arguments = new HashMap<>(arguments);
	}

	public S getSource() {
		return source;
	}

	/** The parsed value of argument {@code name}; IllegalArgumentException if it is absent or not a {@code clazz}. */
	public <V> V getArgument(String name, Class<V> clazz) {
		Object value = arguments.get(name);
		if (value == null) {
			throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		}
		Class<?> boxed = MethodType.methodType(clazz).wrap().returnType();
		if (!boxed.isInstance(value)) {
			throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
					+ ", not " + clazz);
		}
		@SuppressWarnings("unchecked")
		V result = (V) value;
		return result;
	}
}
