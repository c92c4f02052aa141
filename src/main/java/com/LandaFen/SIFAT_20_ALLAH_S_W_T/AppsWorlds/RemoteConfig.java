package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import java.util.HashMap;
import java.util.Map;

/** Settings that say which ad networks are on; a network missing from the map is on. */
final class RemoteConfig {
    private static final RemoteConfig INSTANCE = new RemoteConfig();
    final Map<String, Boolean> networks = new HashMap<>();

    static RemoteConfig getInstance() {
        return INSTANCE;
    }
}
