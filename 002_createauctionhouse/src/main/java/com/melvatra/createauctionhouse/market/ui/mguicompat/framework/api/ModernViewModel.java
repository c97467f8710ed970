/*
 * ViewModel subtype for the modern API. simple builds an anonymous instance with no added state
 * that passes the dirty callback on to ViewModel.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

public abstract class ModernViewModel extends ViewModel {

    protected ModernViewModel(Runnable onDirty) {
        super(onDirty);
    }

    public static ModernViewModel simple(Runnable onDirty) {
        return new ModernViewModel(onDirty) {
        };
    }
}
