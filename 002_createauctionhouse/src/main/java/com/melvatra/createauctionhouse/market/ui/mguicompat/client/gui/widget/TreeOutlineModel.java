/*
 * Stores tree nodes by id with ordered child lists, built once through the Builder, and flattens
 * them into visible rows. visibleRows walks each root depth-first. It emits a node, and then emits
 * that node's children one level deeper only when it has children and its id is in the expanded
 * set.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Builder-based tree outline model. Each node keeps its label and data cells;
 * {@link TreeOutlineRows#visibleRows(java.util.Set)} walks roots and expanded children in insertion order.
 */
public final class TreeOutlineModel implements TreeOutlineRows {

	private final Map<String, Node> nodes = new LinkedHashMap<>();

	private final List<String> rootOrder = new ArrayList<>();

	private TreeOutlineModel() {}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public List<TreeOutlineRowView> visibleRows(Set<String> expandedIds) {
		List<TreeOutlineRowView> out = new ArrayList<>();
		for (String rid : rootOrder) {
			walk(rid, 0, expandedIds, out);
		}
		return out;
	}

	private void walk(String id, int depth, Set<String> expanded, List<TreeOutlineRowView> out) {
		Node n = nodes.get(id);
		// An id with no node produces no row.
		if (n == null) {
			return;
		}
		boolean hasKids = !n.childOrder.isEmpty();
		boolean exp = expanded.contains(id);
		// For example, with root A and child B, the expanded set {A} yields A at depth 0 and then
		// B at depth 1, while an empty set yields only A.
		out.add(new TreeOutlineRowView(id, depth, hasKids, exp, n.label, n.dataCells));
		if (hasKids && exp) {
			for (String cid : n.childOrder) {
				walk(cid, depth + 1, expanded, out);
			}
		}
	}

	private static final class Node {
		private final String id;
		private final Component label;
		private final Object[] dataCells;
		private final List<String> childOrder = new ArrayList<>();

		private Node(String id, Component label, Object[] dataCells) {
			this.id = id;
			this.label = label;
			this.dataCells = dataCells;
		}
	}

	public static final class Builder {
		private final Map<String, Node> nodes = new HashMap<>();
		private final List<String> roots = new ArrayList<>();

		public Builder addRoot(String id, Component treeLabel, Object... dataCells) {
			// Ids must be unique across roots and children, so each id maps to exactly one node.
			if (nodes.containsKey(id)) {
				throw new IllegalArgumentException("duplicate id: " + id);
			}
			Node n = new Node(id, treeLabel, dataCells);
			nodes.put(id, n);
			roots.add(id);
			return this;
		}

		public Builder addChild(String parentId, String id, Component treeLabel, Object... dataCells) {
			if (nodes.containsKey(id)) {
				throw new IllegalArgumentException("duplicate id: " + id);
			}
			// The parent must already be added, so nodes have to be added top-down.
			Node parent = nodes.get(parentId);
			if (parent == null) {
				throw new IllegalArgumentException("unknown parent: " + parentId);
			}
			Node n = new Node(id, treeLabel, dataCells);
			nodes.put(id, n);
			parent.childOrder.add(id);
			return this;
		}

		public TreeOutlineModel build() {
			TreeOutlineModel m = new TreeOutlineModel();
			// Copies the id map and the root order into a new model; the Node objects are the same
			// instances the builder holds.
			m.nodes.putAll(nodes);
			m.rootOrder.addAll(roots);
			return m;
		}
	}
}
