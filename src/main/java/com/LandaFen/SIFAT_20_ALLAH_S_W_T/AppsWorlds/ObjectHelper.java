package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

final class ObjectHelper {
    static boolean areEqual(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
