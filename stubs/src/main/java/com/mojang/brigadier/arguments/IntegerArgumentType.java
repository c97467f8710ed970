// Stand-in for Brigadier's IntegerArgumentType: an int argument with an inclusive range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
	/**
	 * One type serves both bounds here, whereas Brigadier throws separate built-in too-low and
	 * too-high types.
	 */
	private static final DynamicCommandExceptionType OUT_OF_RANGE = new DynamicCommandExceptionType(text -> new LiteralMessage(String.valueOf(text)));

	private final int minimum;
	private final int maximum;

	private IntegerArgumentType(int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static IntegerArgumentType integer(int min) {
		return integer(min, Integer.MAX_VALUE);
	}

	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		int result = reader.readInt();
		if (result < minimum || result > maximum) {
			reader.setCursor(start);
			throw OUT_OF_RANGE.createWithContext(reader, result < minimum
					? "Integer must not be less than " + minimum + ", found " + result
					: "Integer must not be more than " + maximum + ", found " + result);
		}
		return result;
	}
}
