package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

/**
 * Semantic spacing tokens used instead of ad-hoc pixel constants.
 */
public enum SpacingToken {
	/**
	 * Several tokens share a base size, e.g. SM and MD are both 2.
	 */
	XS(1),
	SM(2),
	MD(2),
	LG(3),
	XL(3),
	XXL(3);

	private final int basePixels;

	SpacingToken(int basePixels) {
		this.basePixels = basePixels;
	}

	public int basePixels() {
		return basePixels;
	}
}
