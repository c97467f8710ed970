/*
 * Routes dashboard UI events to the view model and then rebuilds the screen so the new state is
 * drawn. The step methods treat a click on another mode's arrow as a mode switch only; the window
 * moves only when the arrow belongs to the mode already active.
 */
package com.rensalin.client.dashboard;

public final class AsmDashboardActions {

    private final AsmDashboardScreen screen;
    private final AsmDashboardViewModel vm;

    public AsmDashboardActions(AsmDashboardScreen screen, AsmDashboardViewModel vm) {
        this.screen = screen;
        this.vm = vm;
    }

    public void close() {
        screen.closeScreen();
    }

    public void setRangeMode(RangeMode mode) {
        vm.setRangeMode(mode);
        screen.rebuildUi();
    }

    public void stepPrevious(RangeMode mode) {
        if (vm.rangeState().mode() != mode) {
            vm.setRangeMode(mode);
        } else {
            vm.stepPrevious();
        }
        screen.rebuildUi();
    }

    public void stepNext(RangeMode mode) {
        if (vm.rangeState().mode() != mode) {
            vm.setRangeMode(mode);
        } else {
            vm.stepNext();
        }
        screen.rebuildUi();
    }

    public void setMainTab(int tab) {
        vm.setMainTab(tab);
        screen.rebuildUi();
    }

    public void refreshStructure() {
        screen.rebuildUi();
    }
}
