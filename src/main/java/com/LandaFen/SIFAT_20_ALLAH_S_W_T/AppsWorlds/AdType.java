/*
 * Holds the numeric code used for the Facebook ad network.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

final class AdType {
    static final int FACEBOOK = 1;
}
