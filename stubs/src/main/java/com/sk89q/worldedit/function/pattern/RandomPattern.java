// Stand-in for WorldEdit's RandomPattern: each position gets one of its patterns, chosen at random
// with odds in proportion to the weights they were added with.
package com.sk89q.worldedit.function.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

public class RandomPattern implements Pattern {
	private final Random random = new Random();
	private final List<Pattern> patterns = new ArrayList<>();
	private final List<Double> cumulative = new ArrayList<>();
	private double total;

	/** Adds a pattern with a weight; weights need not add up to anything in particular. */
	public void add(Pattern pattern, double chance) {
		if (chance <= 0) {
			return;
		}
		total += chance;
		patterns.add(pattern);
		cumulative.add(total);
	}

	@Override
	public BlockState applyBlock(BlockVector3 position) {
		if (patterns.isEmpty()) {
			throw new IllegalStateException("RandomPattern has no patterns");
		}
		double roll = random.nextDouble() * total;
		for (int i = 0; i < patterns.size(); i++) {
			if (roll < cumulative.get(i)) {
				return patterns.get(i).applyBlock(position);
			}
		}
		return patterns.get(patterns.size() - 1).applyBlock(position);
	}
}
