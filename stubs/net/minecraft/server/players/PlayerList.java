// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.server.players;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players;

    public PlayerList(List<ServerPlayer> players) {
        this.players = players;
    }

    /** getPlayers: the online players */
    public List<ServerPlayer> m_11314_() {
        return players;
    }
}
