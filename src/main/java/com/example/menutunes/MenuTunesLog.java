/*
 * Thin static wrapper around one SLF4J logger named after the mod id.
 */
package com.example.menutunes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MenuTunes 的日志入口，基于游戏提供给 mod 的 SLF4J。
 */
public final class MenuTunesLog {

    private static final Logger LOGGER = LoggerFactory.getLogger(MenuTunesMod.MOD_ID);

    private MenuTunesLog() {}

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }

    /** 以 {} 占位符记录调试信息 */
    public static void debug(String message, Object... args) {
        // SLF4J fills the {} placeholders from args in order, and it logs a Throwable given as the
        // last argument as the exception.
        LOGGER.debug(message, args);
    }

    public static boolean isDebugEnabled() {
        return LOGGER.isDebugEnabled();
    }
}
