/*
 * Static factories that build a layout widget tree from spacing tokens, so callers compose padding
 * boxes, columns, rows, splits, frames and tab panes without computing pixels. Each factory wraps
 * a SpacingToken in a GapSpec or InsetsSpec and passes it to the container's constructor, and the
 * container resolves that spec against a LayoutContext during its own layout. The cell helpers
 * wrap one widget with a minimum size and an optional flex weight for use in column or row. A pane
 * holds a subtree that can later be replaced through setChild.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.declarative;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.DelegatingLayoutPane;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.GapSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.HBox;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.InsetsSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutHCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.PaddingBox;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.PanelFrame;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SplitColumns;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.VBox;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.EmptyWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.TabPane;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * 佈局組合器門面。
 *
 * <p>所有 {@code gap} 參數接受 {@link SpacingToken}。
 * 本門面不接受色彩參數。</p>
 */
public final class DeclarativeUi {

    /** 對話框外緣預設 padding —— {@link SpacingToken#SM}。 */
    public static final InsetsSpec DEFAULT_SCREEN_INSETS = InsetsSpec.uniform(SpacingToken.SM);

    /**
     * Private constructor: the class only holds static factories and is never instantiated.
     */
    private DeclarativeUi() {
    }

    // -------- padding --------

    /**
     * 預設 padding(SM 四側)包裹 {@code content}。常用於 screen 級最外層。
     */
    public static Widget paddedScreen(Widget content) {
        return new PaddingBox(DEFAULT_SCREEN_INSETS, content);
    }

    public static Widget paddedScreen(InsetsSpec insets, Widget content) {
        return new PaddingBox(insets, content);
    }

    public static PaddingBox pad(SpacingToken token, Widget child) {
        return new PaddingBox(InsetsSpec.uniform(token), child);
    }

    public static PaddingBox pad(InsetsSpec insets, Widget child) {
        return new PaddingBox(insets, child);
    }

    // -------- VBox / HBox --------

    public static VBox column(SpacingToken gap, LayoutCell... cells) {
        // Delegates with InsetsSpec.none(), which is zero fixed pixels on each side, so only the
        // gap separates cells.
        return column(InsetsSpec.none(), gap, cells);
    }

    public static VBox column(InsetsSpec padding, SpacingToken gap, LayoutCell... cells) {
        // List.copyOf snapshots the varargs array into an unmodifiable list, so later writes to
        // the array do not reach the VBox; a null cell makes List.copyOf throw
        // NullPointerException.
        return new VBox(padding, GapSpec.spacing(gap), List.copyOf(Arrays.asList(cells)));
    }

    public static HBox row(SpacingToken gap, LayoutHCell... cells) {
        return row(InsetsSpec.none(), gap, cells);
    }

    public static HBox row(InsetsSpec padding, SpacingToken gap, LayoutHCell... cells) {
        // The varargs order is kept, and HBox places cells in list order from left to right.
        return new HBox(padding, GapSpec.spacing(gap), List.copyOf(Arrays.asList(cells)));
    }

    // -------- split / framed --------

    public static SplitColumns split(double leftRatio, SpacingToken betweenGap, Widget left, Widget right) {
        // leftRatio and both widgets are passed through unchanged; only the gap token is wrapped
        // in a GapSpec.
        return new SplitColumns(leftRatio, GapSpec.spacing(betweenGap), left, right);
    }

    public static PanelFrame framed(SpacingToken inset, Widget child) {
        return new PanelFrame(inset, child);
    }

    // -------- TabPane --------

    public static TabPane tabPane(InsetsSpec tabBarPadding, SpacingToken tabBarGap, SpacingToken bodyGap,
                                  List<TabPane.Tab> tabs, int initialSelected,
                                  IntConsumer onSelectedChange, Runnable requestLayout) {
        // Both gap tokens become GapSpec instances; tabs, initialSelected and the two callbacks go
        // to TabPane as given, and initialSelected is not range-checked here.
        return new TabPane(tabBarPadding, GapSpec.spacing(tabBarGap), GapSpec.spacing(bodyGap),
                tabs, initialSelected, onSelectedChange, requestLayout);
    }

    /** 便利簽章(tab bar padding = {@link InsetsSpec#uniform(SpacingToken)} {@link SpacingToken#SM})。 */
    public static TabPane tabPane(SpacingToken tabBarGap, SpacingToken bodyGap,
                                  List<TabPane.Tab> tabs, int initialSelected,
                                  IntConsumer onSelectedChange, Runnable requestLayout) {
        return tabPane(InsetsSpec.uniform(SpacingToken.SM), tabBarGap, bodyGap,
                tabs, initialSelected, onSelectedChange, requestLayout);
    }

    // -------- 動態子樹替換 --------

    /**
     * 透明容器,用於 hot-swap 內部樹(layout / render / 互動 / tick / hover 委派)。
     * 呼叫端透過 {@link DelegatingLayoutPane#setChild(Widget)} 替換子樹。
     *
     * <p>{@code child == null} 時改用 {@link EmptyWidget#INSTANCE}。</p>
     */
    public static DelegatingLayoutPane pane(Widget child) {
        // Null is replaced here because the DelegatingLayoutPane constructor stores its argument
        // as given.
        return new DelegatingLayoutPane(child == null ? EmptyWidget.INSTANCE : child);
    }

    public static DelegatingLayoutPane emptyPane() {
        // Starts with EmptyWidget.INSTANCE; the real subtree is supplied later through setChild.
        return new DelegatingLayoutPane(EmptyWidget.INSTANCE);
    }

    // -------- 單格方法 --------
    //
    // 固定尺寸用 `vFixed`/`hFixed`,彈性格用 `vGrow`/`vFill` & `hGrow`/`hFill`。

    /** 垂直單格,固定 {@code designMinHeight}(design px,依縮放係數縮放)。 */
    public static LayoutCell vFixed(Widget widget, int designMinHeight) {
        // LayoutCell.of sets flex to 0, so by LayoutCell's contract the cell keeps its minimum
        // height and takes no share of leftover space.
        return LayoutCell.of(widget, LayoutDim.scaledDesign(designMinHeight));
    }

    /** 垂直單格,彈性權重 {@code flex},最小高 {@code designMinHeight}。 */
    public static LayoutCell vGrow(Widget widget, int designMinHeight, double flex) {
        // LayoutCell.flex throws IllegalArgumentException when flex is zero or negative, so
        // callers must pass a positive weight.
        return LayoutCell.flex(widget, LayoutDim.scaledDesign(designMinHeight), flex);
    }

    /** 垂直單格,flex=1,最小高 {@code SpacingToken.SM}。 */
    public static LayoutCell vFill(Widget widget) {
        // The minimum comes from the SM spacing token rather than a design-pixel count passed
        // through scaledDesign.
        return LayoutCell.flex(widget, LayoutDim.spacing(SpacingToken.SM), 1.0);
    }

    /** 水平單格,固定 {@code designMinWidth}(design px,依縮放係數縮放)。 */
    public static LayoutHCell hFixed(Widget widget, int designMinWidth) {
        // The design width goes through LayoutDim.scaledDesign, just as vFixed does for heights.
        return LayoutHCell.of(widget, LayoutDim.scaledDesign(designMinWidth));
    }

    /** 水平單格,彈性權重 {@code flex},最小寬 {@code designMinWidth}。 */
    public static LayoutHCell hGrow(Widget widget, int designMinWidth, double flex) {
        // Weights are relative: in HBox a cell with flex 2 beside one with flex 1 gets two thirds
        // of the slack, floored.
        return LayoutHCell.flex(widget, LayoutDim.scaledDesign(designMinWidth), flex);
    }

    /** 水平單格,flex=1,最小寬 {@code SpacingToken.SM}。 */
    public static LayoutHCell hFill(Widget widget) {
        // Same as hGrow with flex 1, except that the minimum is taken from the SM spacing token
        // instead of design pixels.
        return LayoutHCell.flex(widget, LayoutDim.spacing(SpacingToken.SM), 1.0);
    }
}
