// Plain stand-in of the Minecraft server's console, so that the mod runs here: one typed line at a time.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Main {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        System.out.println("Loaded " + server.mods.size() + " mod(s). Type " + MinecraftServer.VERBS + ".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int shown = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            String printed = server.run(line);
            for (; shown < server.player.chat.size(); shown++) {
                System.out.println(server.player.chat.get(shown));
            }
            if (!printed.isEmpty()) {
                System.out.println(printed);
            }
        }
    }
}
