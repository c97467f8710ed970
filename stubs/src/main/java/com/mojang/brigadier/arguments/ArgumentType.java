// Stand-in for Brigadier's ArgumentType: reads one typed argument value from the command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Lacks Brigadier's suggestion and example methods.
 */
@FunctionalInterface
public interface ArgumentType<T> {
	/** Reads the value starting at the reader's cursor and leaves the cursor just after it. */
	T parse(StringReader reader) throws CommandSyntaxException;
}
