/*
 * Declares the Forge mod entry point; constructing it registers a PossessionEvents instance on the
 * global Forge event bus.
 */
package net.drasano.tqhpossession;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(TQHAnimalPossession.MOD_ID)
public class TQHAnimalPossession {

    /**
     * Annotation above passes this ID to Forge to identify the mod.
     */
    public static final String MOD_ID = "tqhpossession";

    public TQHAnimalPossession() {
        MinecraftForge.EVENT_BUS.register(new PossessionEvents());
    }
}
