/*
 * Client entry point that only calls ResourcePackTrackSync.ensureSynced when the client starts.
 */
package com.example.menutunes;

import net.fabricmc.api.ClientModInitializer;

/**
 * 客户端 mod 初始化：同步资源包中的曲目。
 */
public class MenuTunesClientMod implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ResourcePackTrackSync.ensureSynced();
	}
}
