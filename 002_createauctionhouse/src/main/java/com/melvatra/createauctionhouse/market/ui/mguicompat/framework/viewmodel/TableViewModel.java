/*
 * Tracks one table's UI state (filter text, load state, sort column and direction, and selected
 * row keys) and calls onChange after mutations. Most setters compare with the current value first
 * and stay silent when nothing changes. Selection is kept by string row key in insertion order;
 * the deprecated index methods map an index to its decimal string key.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableLoadState;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TableViewModel {
    private String filter = "";
    private final Set<String> selectedRowKeys = new LinkedHashSet<>();
    private TableLoadState loadState = TableLoadState.READY;
    /**
     * -1 means no column is sorted.
     */
    private int sortColumn = -1;
    private boolean sortAscending = true;
    private final Runnable onChange;

    public TableViewModel(Runnable onChange) {
        this.onChange = onChange;
    }

    public String filter() {
        return filter;
    }

    public void setFilter(String filter) {
        // Null is stored as the empty string, so setFilter(null) after setFilter("") fires
        // nothing.
        String next = filter == null ? "" : filter;
        if (!next.equals(this.filter)) {
            this.filter = next;
            onChange.run();
        }
    }

    public TableLoadState loadState() {
        return loadState;
    }

    public void setLoadState(TableLoadState state) {
        if (loadState != state) {
            loadState = state;
            onChange.run();
        }
    }

    public int sortColumn() {
        return sortColumn;
    }

    public boolean sortAscending() {
        return sortAscending;
    }

    public void setSort(int column, boolean ascending) {
        // Fires only when column or direction differs; clearSort on an already cleared table does
        // nothing.
        if (sortColumn != column || sortAscending != ascending) {
            sortColumn = column;
            sortAscending = ascending;
            onChange.run();
        }
    }

    /**
     * Basiszustand: keine aktive Sortierspalte, Richtung aufsteigend.
     */
    public void clearSort() {
        setSort(-1, true);
    }

    public Set<String> selectedRowKeys() {
        return Collections.unmodifiableSet(selectedRowKeys);
    }

    public boolean isSelected(String rowKey) {
        // Null or blank keys are never selected, matching the guard in selectRowKey.
        return rowKey != null && !rowKey.isBlank() && selectedRowKeys.contains(rowKey);
    }

    public void selectRowKey(String rowKey, boolean additive) {
        if (rowKey == null || rowKey.isBlank()) {
            return;
        }
        // Non-additive selection replaces the set and additive selection adds to it; onChange runs
        // on every accepted call, even if the key was already selected.
        if (!additive) {
            selectedRowKeys.clear();
        }
        selectedRowKeys.add(rowKey);
        onChange.run();
    }

    @Deprecated
    public void selectRow(int index, boolean additive) {
        // Row index 3 becomes key "3", which selectedRows later parses back.
        selectRowKey(String.valueOf(index), additive);
    }

    @Deprecated
    public Set<Integer> selectedRows() {
        Set<Integer> legacy = new java.util.LinkedHashSet<>();
        for (String key : selectedRowKeys) {
            try {
                // E.g. keys "3" and "a7" give {3}.
                legacy.add(Integer.parseInt(key));
            } catch (NumberFormatException ignored) {
                // stable non-index keys are intentionally not visible in the deprecated API
            }
        }
        return Collections.unmodifiableSet(legacy);
    }

    public void clearSelection() {
        if (!selectedRowKeys.isEmpty()) {
            selectedRowKeys.clear();
            onChange.run();
        }
    }

    public int selectionCount() {
        return selectedRowKeys.size();
    }

    public void retainKeys(Set<String> validKeys) {
        // retainAll returns true only when something was removed, so keeping all keys fires
        // nothing.
        if (selectedRowKeys.retainAll(validKeys)) {
            onChange.run();
        }
    }
}
