// Stand-in for the ads SDK's AdRequest: an ad service is not rebuilt here.
package com.google.ads;

/**
 * A request for one ad.
 */
public final class AdRequest {
}
