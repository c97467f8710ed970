/*
 * Parses a rollup JSON string and opens the dashboard screen with it; if parsing fails or the root
 * is not a JSON object, the screen gets an object holding only a parseError message.
 */
package com.rensalin.client;

import com.rensalin.client.dashboard.AsmDashboardScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

public final class ClientDashboard {

    private ClientDashboard() {
    }

    public static void open(String rollupJson) {
        JsonObject payload;
        try {
            payload = JsonParser.parseString(rollupJson).getAsJsonObject();
        } catch (Exception e) {
            payload = new JsonObject();
            payload.addProperty("parseError", e.getMessage());
        }
        Minecraft.getInstance().setScreen(new AsmDashboardScreen(payload));
    }
}
