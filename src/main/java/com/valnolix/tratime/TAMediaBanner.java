/*
 * Exposes the ad-package banner class under this root package unchanged.
 */
package com.valnolix.tratime;

public class TAMediaBanner extends com.valnolix.tratime.ad.TAMediaBanner {
}
