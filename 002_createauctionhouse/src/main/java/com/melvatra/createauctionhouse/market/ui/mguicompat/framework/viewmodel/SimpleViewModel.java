/*
 * Concrete ViewModel that adds nothing, for screens needing only the base behavior.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel;

public final class SimpleViewModel extends ViewModel {
    public SimpleViewModel(Runnable onDirty) {
        super(onDirty);
    }
}
