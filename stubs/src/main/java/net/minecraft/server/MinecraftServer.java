// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written from the mod's callers.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.DataFixer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements CommandSource, Executor {
    private static final DataFixer DATA_FIXER = new DataFixer() {
    };

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private final Path worldPath;
    private final WorldGenSettings worldGenSettings;
    /**
     * The thread that constructs this object counts as the server thread, while the game runs the
     * server on a thread of its own.
     */
    private final Thread serverThread = Thread.currentThread();
    private RegistryAccess.Frozen registryAccess;
    private ResourceManager resourceManager;
    private StructureTemplateManager structureTemplateManager;
    private GameProfile singleplayerProfile;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldPath, long seed) {
        this.worldPath = worldPath;
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed));
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        // The game's own damage types and enchantments, which its data would put in these registries.
        net.minecraft.world.damagesource.DamageTypes.bootstrap(registryAccess.lookup(net.minecraft.core.registries.Registries.DAMAGE_TYPE).orElseThrow());
        net.minecraft.world.item.enchantment.Enchantments.bootstrap(registryAccess.lookup(net.minecraft.core.registries.Registries.ENCHANTMENT).orElseThrow());
        this.resourceManager = ResourceManager.of("data", dataPacks(worldPath.resolve("datapacks")));
    }

    /** The world's data packs, as the game enables them when the world opens: each folder in world/datapacks, by name. */
    private static List<Path> dataPacks(Path folder) {
        if (!java.nio.file.Files.isDirectory(folder)) return List.of();
        try (var packs = java.nio.file.Files.list(folder)) {
            return packs.filter(java.nio.file.Files::isDirectory).sorted().toList();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) { levels.put(dimension, level); }

    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void setRegistryAccess(RegistryAccess.Frozen registryAccess) { this.registryAccess = registryAccess; }

    public void setStructureTemplateManager(StructureTemplateManager manager) { this.structureTemplateManager = manager; }

    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return getLevel(dimension); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel m_129783_() { return overworld(); }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    public Set<ResourceKey<Level>> levelKeys() { return Collections.unmodifiableSet(levels.keySet()); }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }

    public PlayerList getPlayerList() { return playerList; }
    /** The world's game rules, shared by all its levels. */
    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return gameRules; }

    public PlayerList m_6846_() { return getPlayerList(); }

    public Commands getCommands() { return commands; }

    public Commands m_129892_() { return getCommands(); }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    /** The older getLootData: the loot tables of the registries. */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() { return new net.minecraft.world.level.storage.loot.LootDataManager(registryAccess); }

    public ResourceManager getResourceManager() { return resourceManager; }

    public StructureTemplateManager getStructureTemplateManager() { return structureTemplateManager; }

    public WorldGenSettings getWorldGenSettings() { return worldGenSettings; }

    public DataFixer getFixerUpper() { return DATA_FIXER; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }

    public Path m_129843_(LevelResource resource) { return getWorldPath(resource); }

    public Services services() {
        // Profiles are found only among players online now, while the game's resolver also looks
        // names and ids up in its profile cache and the account service.
        return new Services(new ProfileResolver() {
            @Override
            public Optional<GameProfile> fetchByName(String name) {
                ServerPlayer player = playerList.getPlayerByName(name);
                return Optional.ofNullable(player == null ? null : player.getGameProfile());
            }

            @Override
            public Optional<GameProfile> fetchById(UUID id) {
                ServerPlayer player = playerList.getPlayer(id);
                return Optional.ofNullable(player == null ? null : player.getGameProfile());
            }
        });
    }

    public int getTickCount() { return tickCount; }

    public boolean isDedicatedServer() { return false; }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerProfile != null && singleplayerProfile.name().equals(player.name());
    }

    public boolean isRunning() { return running; }

    /**
     * This only clears the running flag, while the game's halt stops the server thread and, when
     * asked, waits for it to end.
     */
    public void halt(boolean waitForShutdown) { running = false; }

    /**
     * Nothing is saved, and true is always returned, while the game writes its levels and players
     * here.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) { return true; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingTasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /** Before the start completes: the overworld's spawn area (the chunks within two of its spawn) is generated. */
    public void prepareLevels() {
        ServerLevel level = overworld();
        net.minecraft.core.BlockPos spawn = level.getRespawnData().pos();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) level.getChunk((spawn.getX() >> 4) + dx, (spawn.getZ() >> 4) + dz);
    }

    /**
     * One server tick: the packets its clients sent are handled, the queued tasks run, then each player's connection
     * ticks. The game's server spends 50 ms a tick, so work it hands to other threads gets that time; here a tick
     * waits only while such work (on the common pool) runs, and no longer than that.
     */
    public void tickServer() {
        java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        tickCount++;
        net.neoforged.neoforge.network.registration.NetworkRegistry.receive(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        runAllTasks();
        // No level ticks here, while the game's tick also ticks each level with its entities,
        // blocks and weather.
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) if (player.connection != null) player.connection.tick();
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // The source sits at the origin, while the game places it at the overworld's spawn
        // position.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    public CommandSourceStack m_129893_() { return createCommandSourceStack(); }

    @Override
    public void sendSystemMessage(Component message) { consoleMessages.add(message); }

    public List<Component> consoleMessages() { return consoleMessages; }
}
