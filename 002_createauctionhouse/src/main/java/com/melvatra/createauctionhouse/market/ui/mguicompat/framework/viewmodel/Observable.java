/*
 * Holds one value and runs the registered callbacks when set replaces it with an unequal value.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel;

import java.util.ArrayList;
import java.util.List;

public final class Observable<T> {
    private T value;
    private final List<Runnable> listeners = new ArrayList<>();

    public Observable(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T next) {
        // Null-aware equality check: setting an equal value, including null over null, notifies no
        // one.
        if (value == null ? next == null : value.equals(next)) {
            return;
        }
        // The value is stored before listeners run, so get() inside a listener sees the new value.
        value = next;
        notifyListeners();
    }

    public void subscribe(Runnable onChange) {
        listeners.add(onChange);
    }

    private void notifyListeners() {
        for (Runnable r : listeners) {
            r.run();
        }
    }
}
