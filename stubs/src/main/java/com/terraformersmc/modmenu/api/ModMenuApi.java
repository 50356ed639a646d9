package com.terraformersmc.modmenu.api;

/** Stand-in for Mod Menu's ModMenuApi: a "modmenu" entrypoint that may give a config screen. */
public interface ModMenuApi {

    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
