/*
 * Static mutable fields shared across the whole process; readers must treat 0 as not yet measured.
 */
package com.mivorio.dev137436.app246205;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout; 0 until then.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
