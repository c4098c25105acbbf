// Stand-in for a part of the ads SDK: an ad service is not rebuilt here.
package com.google.ads;

/**
 * The ad's manager.
 */
public final class d {
    private final c loader;

    public d(c loader) {
        this.loader = loader;
    }

    /**
     * The ad loader, or null when there is none.
     */
    public c g() {
        return loader;
    }
}
