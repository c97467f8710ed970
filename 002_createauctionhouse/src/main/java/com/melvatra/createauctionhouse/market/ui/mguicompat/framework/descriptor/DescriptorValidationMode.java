package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

/**
 * How descriptor validation behaves at runtime.
 */
public enum DescriptorValidationMode {
    /** Development: validation errors are logged as errors. */
    STRICT_DEV,
    /** Production: validation errors are logged as warnings. */
    WARN_PROD,
    /** Validation errors are not logged. */
    OFF;

    /**
     * The off property wins over all dev switches; dev is chosen by any dev or strict property or
     * a non-blank MODERN_GUI_DEV variable; otherwise warnings.
     */
    public static DescriptorValidationMode current() {
        if (Boolean.getBoolean("moderngui.descriptor.validation.off")) {
            return OFF;
        }
        if (Boolean.getBoolean("moderngui.dev")
                || Boolean.getBoolean("moderngui.descriptor.strict")
                || isDevRuntime()) {
            return STRICT_DEV;
        }
        return WARN_PROD;
    }

    private static boolean isDevRuntime() {
        String env = System.getenv("MODERN_GUI_DEV");
        return env != null && !env.isBlank();
    }
}
