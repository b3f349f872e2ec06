// Plain stand-in of the Minecraft class of this name, so that the mod runs here.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public int permissionLevel = 4;
    /** Every message the player receives. */
    public final List<String> chat = new ArrayList<>();

    public ServerPlayer(ServerLevel level) {
        super(BuiltInRegistries.f_256780_.get(new ResourceLocation("minecraft:player")), level);
    }
}
