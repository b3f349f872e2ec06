// Plain stand-in of the Minecraft server, so that the mod runs here: loads mods as Forge does, ticks one world, plays typed words.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    /** The words the console understands. */
    public static final String VERBS = "summon, tp, tick, op, hold, feed, hit, place, breed, list or /command";
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    /** Ground friction: what is left of the horizontal movement after each tick. */
    private static final double FRICTION = 0.546;

    public final ServerLevel level = new ServerLevel();
    public final ServerPlayer player = new ServerPlayer(level);
    public final List<Animal> animals = new ArrayList<>();
    public final List<Object> mods = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final PlayerList playerList = new PlayerList(List.of(player));

    /** A new game: loads each mod named by a META-INF/mods.toml on the class path, then registers commands. */
    public MinecraftServer() throws Exception {
        MinecraftForge.EVENT_BUS.clear();
        ServerLifecycleHooks.handleServerAboutToStart(this);
        player.setPos(0.0, 64.0, 0.0);
        level.entities.add(player);
        ClassLoader loader = getClass().getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Path toml = Path.of(url.toURI());
            Matcher modId = MOD_ID.matcher(Files.readString(toml));
            while (modId.find()) {
                mods.add(constructMod(toml.getParent().getParent(), modId.group(1), loader));
            }
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** Constructs the class under that class path root annotated @Mod with that id. */
    private static Object constructMod(Path root, String modId, ClassLoader loader) throws Exception {
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                return type.getConstructor().newInstance();
            }
        }
        throw new IllegalStateException("mods.toml names mod " + modId + ", but no class is annotated @Mod(\"" + modId + "\")");
    }

    /** getLevel, or null when the server has no such level */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        // Only Level.f_46428_ gives a level here. Any other key gives null, including the game's
        // other default dimensions, which the real server has.
        return Level.f_46428_.equals(key) ? level : null;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** Runs a command (without its slash) through the dispatcher as the player. */
    public int command(String command) throws CommandSyntaxException {
        return dispatcher.execute(command, new CommandSourceStack(player, player.permissionLevel));
    }

    /**
     * Each living entity here moves only by its own motion, with horizontal motion multiplied by
     * FRICTION. Vertical motion is kept and no gravity or block collision applies, whereas in the
     * game entities fall and are stopped by blocks.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (Entity entity : List.copyOf(level.entities)) {
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                continue;
            }
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(living));
            if (living instanceof Mob mob) {
                mob.m_21573_().tick();
            }
            Vec3 motion = living.m_20184_();
            Vec3 next = living.m_20182_().m_82549_(motion);
            living.setPos(next.f_82479_, next.f_82480_, next.f_82481_);
            living.m_20334_(motion.f_82479_ * FRICTION, motion.f_82480_, motion.f_82481_ * FRICTION);
        }
        level.dayTime++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** One typed line of the console; answers what it prints besides the player's chat. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) {
                command(line.trim().substring(1));
                return "";
            }
            switch (words[0]) {
                case "summon": {
                    EntityType<?> type = BuiltInRegistries.f_256780_.get(new ResourceLocation(words[1]));
                    Entity entity = type == null ? null : type.create(level);
                    if (!(entity instanceof Animal animal)) {
                        return "Unknown animal: " + words[1];
                    }
                    animal.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    return "Summoned " + words[1] + " #" + join(animal);
                }
                case "tp":
                    player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                    return "Player at " + player.m_20182_();
                case "tick":
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        tick();
                    }
                    return "Day time " + level.dayTime;
                case "op":
                    player.permissionLevel = Integer.parseInt(words[1]);
                    return "Permission level " + player.permissionLevel;
                case "hold":
                    player.setItemInHand(InteractionHand.MAIN_HAND, words.length > 1 ? new ItemStack(words[1], 64) : ItemStack.EMPTY);
                    return words.length > 1 ? "Holding 64 " + words[1] : "Holding nothing";
                case "feed":
                    return feed(animal(words[1]));
                case "hit": {
                    Animal animal = animal(words[1]);
                    boolean hurt = animal.m_6469_(new DamageSource(player), 1.0F);
                    return (hurt ? "Hit #" : "Not hurt: #") + words[1] + " health " + animal.m_21223_() + "/" + animal.m_21233_();
                }
                case "place": {
                    BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player, pos))) {
                        return "Placing cancelled";
                    }
                    level.blocks.add(pos);
                    return "Placed a block at " + pos;
                }
                case "breed": {
                    Animal parent = animal(words[1]);
                    Animal baby = (Animal) parent.m_6095_().create(level);
                    baby.age = -24000;
                    baby.setPos(parent.m_20185_(), parent.m_20186_(), parent.m_20189_());
                    if (MinecraftForge.EVENT_BUS.post(new BabyEntitySpawnEvent(parent, animal(words[2]), baby))) {
                        return "Breeding cancelled";
                    }
                    return "Baby #" + join(baby);
                }
                case "list":
                    return list();
                default:
                    return "Unknown word: " + words[0] + " (" + VERBS + ")";
            }
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            return "Bad arguments for " + words[0] + ": " + e.getMessage();
        }
    }

    private int join(Animal animal) {
        level.entities.add(animal);
        animals.add(animal);
        return animals.size();
    }

    private Animal animal(String number) {
        return animals.get(Integer.parseInt(number) - 1);
    }

    /** The player uses the held item on the animal; it eats its food unless the event is cancelled. */
    private String feed(Animal animal) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, animal);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return "Cancelled: " + event.cancellationResult;
        }
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (held.m_41619_() || !animal.m_6898_(held)) {
            return "It does not eat that";
        }
        // Eating here only takes one item from the stack. In the game, feeding an adult animal its
        // food also puts it into love mode.
        held.count--;
        return "It eats " + held.id;
    }

    private String list() {
        StringBuilder out = new StringBuilder(String.format("Player at %s health %.1f/%.1f%n", player.m_20182_(), player.m_21223_(), player.m_21233_()));
        for (int i = 0; i < animals.size(); i++) {
            Animal animal = animals.get(i);
            out.append(String.format("#%d %s at %s health %.1f/%.1f looking at %s %s%n", i + 1,
                    BuiltInRegistries.f_256780_.m_7981_(animal.m_6095_()), animal.m_20182_(), animal.m_21223_(),
                    animal.m_21233_(), animal.m_21563_().wanted, animal.getPersistentData()));
        }
        return out.toString().trim();
    }
}
