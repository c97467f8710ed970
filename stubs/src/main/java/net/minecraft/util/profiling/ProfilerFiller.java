// Stand-in for Minecraft's ProfilerFiller: a section stack that must stay balanced.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

public class ProfilerFiller {
	private final Deque<String> sections = new ArrayDeque<>();

	public void push(String name) {
		sections.push(name);
	}

	public void pop() {
		if (sections.isEmpty()) {
			// Minecraft's profiler only logs this, not throws.
			throw new IllegalStateException("Profiler pop without push");
		}
		sections.pop();
	}

	public void popPush(String name) {
		pop();
		push(name);
	}

	public int depth() {
		return sections.size();
	}
}
