/*
 * Supplies the live data that descriptors refer to by id: chart series, metric values and deltas,
 * table rows and cells, and the actions for each card.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface DescriptorCatalog {
	/**
	 * A fallback catalog that answers every lookup with empty data: a zero-length series, a dash
	 * as the metric value, an empty delta, a table with no rows and no card actions.
	 */
	DescriptorCatalog EMPTY = new DescriptorCatalog() {
		@Override
		public float[] chartSeries(String chartId) {
			return new float[0];
		}

		@Override
		public String metricValue(String metricId) {
			return "—";
		}

		@Override
		public String metricDelta(String metricId) {
			return "";
		}

		@Override
		public <R> TableDataSource<R> table(String tableId) {
			// A new anonymous source is created on every call. Because it holds no rows, it can
			// take whatever row type the caller asks for.
			return new TableDataSource<>() {
				@Override
				public List<R> rows() {
					return List.of();
				}

				@Override
				public Component cell(ColumnDescriptor column, R row) {
					return Component.empty();
				}
			};
		}

		@Override
		public List<ActionDescriptor> cardActions(String cardId) {
			return List.of();
		}
	};

	float[] chartSeries(String chartId);

	String metricValue(String metricId);

	String metricDelta(String metricId);

	<R> TableDataSource<R> table(String tableId);

	List<ActionDescriptor> cardActions(String cardId);
}
