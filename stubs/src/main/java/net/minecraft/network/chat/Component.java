// Stand-in for Minecraft's Component: styled chat text made of contents plus sibling components.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends com.mojang.brigadier.Message {
	Style getStyle();

	ComponentContents getContents();

	List<Component> getSiblings();

	static MutableComponent literal(String text) {
		return MutableComponent.create(PlainTextContents.create(text));
	}

	static MutableComponent empty() {
		return MutableComponent.create(PlainTextContents.EMPTY);
	}

	static MutableComponent translatable(String key) {
		return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
	}

	static MutableComponent translatable(String key, Object... args) {
		return MutableComponent.create(new TranslatableContents(key, null, args));
	}

	static Component nullToEmpty(String text) {
		return text != null ? literal(text) : empty();
	}

	/** Walks contents then siblings, handing out each text piece with its effective style (own style over parent). */
	default void visit(Style parent, BiConsumer<Style, String> out) {
		Style style = getStyle().applyTo(parent);
		getContents().visit(style, out);
		for (Component sibling : getSiblings()) {
			sibling.visit(style, out);
		}
	}

	/** Hands each styled piece to the consumer until it returns a value, and returns that value. */
	default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
		List<Optional<T>> found = new ArrayList<>(List.of(Optional.empty()));
		visit(style, (pieceStyle, text) -> {
			if (found.get(0).isEmpty()) {
				found.set(0, consumer.accept(pieceStyle, text));
			}
		});
		return found.get(0);
	}

	/** Minecraft's FormattedText.StyledContentConsumer. */
	interface StyledContentConsumer<T> {
		Optional<T> accept(Style style, String text);
	}

	/** The plain text, translations and arguments resolved, styles dropped. */
	default String getString() {
		StringBuilder sb = new StringBuilder();
		visit(Style.EMPTY, (style, text) -> sb.append(text));
		return sb.toString();
	}

	/** A new component with the same contents, style and (shared) siblings. */
	default MutableComponent copy() {
		return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
	}

	default FormattedCharSequence getVisualOrderText() {
		return FormattedCharSequence.of(this);
	}
}
