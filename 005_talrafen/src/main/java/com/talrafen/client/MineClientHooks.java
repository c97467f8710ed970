/*
 * Applies a state payload on the client. If the menu screen is open, it refreshes that screen in
 * place; otherwise it opens a new menu only when the payload sets forceOpen.
 */
package com.talrafen.client;

import com.talrafen.client.screen.MineMenuScreen;
import com.talrafen.network.MineStatePayload;

import net.minecraft.client.Minecraft;

public final class MineClientHooks {
    private MineClientHooks() {}

    public static void applyState(MineStatePayload payload) {
        MineClientState.apply(payload.state());
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof MineMenuScreen screen) {
            screen.apply(MineClientState.state());
        } else if (payload.forceOpen()) {
            mc.setScreen(new MineMenuScreen(MineClientState.state()));
        }
    }
}
