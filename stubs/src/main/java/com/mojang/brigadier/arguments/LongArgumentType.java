// Stand-in for Brigadier's LongArgumentType: a long argument with an inclusive range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class LongArgumentType implements ArgumentType<Long> {
	/**
	 * One type serves both bounds here, whereas Brigadier throws separate built-in too-low and
	 * too-high types.
	 */
	private static final DynamicCommandExceptionType OUT_OF_RANGE = new DynamicCommandExceptionType(text -> new LiteralMessage(String.valueOf(text)));

	private final long minimum;
	private final long maximum;

	private LongArgumentType(long minimum, long maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static LongArgumentType longArg(long min) {
		return new LongArgumentType(min, Long.MAX_VALUE);
	}

	public static long getLong(CommandContext<?> context, String name) {
		return context.getArgument(name, Long.class);
	}

	@Override
	public Long parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		long result = reader.readLong();
		if (result < minimum || result > maximum) {
			reader.setCursor(start);
			throw OUT_OF_RANGE.createWithContext(reader, result < minimum
					? "Long must not be less than " + minimum + ", found " + result
					: "Long must not be more than " + maximum + ", found " + result);
		}
		return result;
	}
}
