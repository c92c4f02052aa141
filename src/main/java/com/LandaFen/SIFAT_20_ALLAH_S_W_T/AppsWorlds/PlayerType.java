/*
 * Player types the app knows; streaming is the only one defined.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

public enum PlayerType { STREAM }
