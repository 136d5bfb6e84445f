package com.dortarex.mixin;

import com.dortarex.mixin.config.SPConfig;

/**
 * The app as Robolectric runs it in the tests and the start: before it starts, its stored settings "server_config"
 * point at this machine, so nothing reaches the server addresses built into config/ServerConfig
 * (the Links tab's pages are on the stand-in's one-way base).
 */
public class TestAppContext extends AppContext {

    @Override
    public void onCreate() {
        SPConfig.saveServerConfig(this, SPConfig.oneWayHostKey, "https://127.0.0.1:4429/");
        SPConfig.saveServerConfig(this, SPConfig.twoWayHostKey, "https://127.0.0.1:4430/");
        SPConfig.saveServerConfig(this, SPConfig.pushHostKey, "127.0.0.1");
        SPConfig.saveServerConfig(this, SPConfig.tpnHostKey, "127.0.0.1");
        SPConfig.saveServerConfig(this, SPConfig.taianHostKey, "https://127.0.0.1:4429/");
        super.onCreate();
    }
}
