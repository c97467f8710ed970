// Stand-in for Minecraft's ComponentContents: the own text of a component (literal or translated).
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface ComponentContents {
	/** Hands each piece of text this content shows to out, with the style it is drawn in. */
	void visit(Style style, BiConsumer<Style, String> out);
}
