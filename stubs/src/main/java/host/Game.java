// The launcher's play phase: an integrated server, one local player and a client that mirrors it.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Plays the game for one local player: the server with the overworld and the mod's dimensions
 * (read from data/&lt;ns&gt;/dimension/*.json), the player standing at (0.5, 64, 0.5), and a client
 * level and player that follow the server's. Time moves only on "tick N".
 */
public final class Game {
    public static final GameProfile PROFILE = new GameProfile(UUID.fromString("5d1f0c71-8a4d-4b33-9bb2-2d7a2b7c2f10"), "Player");
    private static final BooleanSupplier HAVE_TIME = () -> true;

    private final ModLoader loader;
    private final PrintStream out;
    private final Path gameDir;
    private final List<String> lines = new ArrayList<>();
    private final List<KeyMapping> pressed = new ArrayList<>();
    private final Map<Integer, Entity> mirrors = new HashMap<>();
    private final Map<ServerLevel, Integer> soundsSeen = new HashMap<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private Connection connection;
    private int packetsSeen;
    private Minecraft minecraft;
    private String lastScreen = "";

    public Game(ModLoader loader, PrintStream out, Path gameDir) {
        this.loader = loader;
        this.out = out;
        this.gameDir = gameDir;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Everything printed so far for the player. */
    public List<String> lines() {
        return lines;
    }

    // ---------------------------------------------------------------- start and stop

    public void start() {
        server = new MinecraftServer(gameDir.resolve("world"), 0L);
        server.setSingleplayerProfile(PROFILE);
        writeLevelDat(gameDir.resolve("world"));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        server.addLevel(Level.OVERWORLD, new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD, FlatGenerator.overworld(), 0L));
        DataRegistries.load(server, this::report);
        loadDimensions();
        loadLanguage();
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        HostCommands.register(server.getCommands().getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.prepareLevels();
        ServerLifecycleHooks.handleServerStarted(server);

        ServerLevel overworld = server.overworld();
        player = new ServerPlayer(server, overworld, PROFILE);
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        connection = new Connection(PacketFlow.SERVERBOUND);
        server.getPlayerList().placeNewPlayer(connection, player);
        overworld.addNewPlayer(player);
        // The world's "allow cheats" setting (-Dhost.cheats, on unless "false"): off, its owner is no operator.
        if (!Boolean.parseBoolean(System.getProperty("host.cheats", "true"))) player.setPermissions(net.minecraft.server.permissions.LevelBasedPermissionSet.ALL);

        minecraft = Minecraft.getInstance();
        // The client joins with no screen open, whatever an earlier game left.
        minecraft.gui.setScreen(null);
        minecraft.gui.bossEvents().clear();
        minecraft.options.keyUse.setDown(false);
        ClientLevel clientLevel = new ClientLevel(overworld.dimension());
        minecraft.setLevel(clientLevel);
        LocalPlayer local = new LocalPlayer(minecraft, clientLevel, null, PROFILE);
        minecraft.setPlayer(local);
        clientLevel.addEntity(local);
        minecraft.setInteractionActions(this::attackTarget, () -> useItem(InteractionHand.MAIN_HAND));
        // The client's game mode reaches the server as its packets would: a menu button, letting go of use.
        minecraft.gameMode.setServerBridge(new net.minecraft.client.multiplayer.MultiPlayerGameMode.ServerBridge() {
            @Override
            public void handleInventoryButtonClick(int containerId, int buttonId) {
                AbstractContainerMenu menu = player.containerMenu;
                if (menu.containerId == containerId && menu.stillValid(player) && menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
            }

            @Override
            public void releaseUsingItem() {
                player.releaseUsingItem();
            }

            @Override
            public void handlePlayerAction(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face) {
                if (action != net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND) {
                    player.gameMode.handleBlockBreakAction(pos, action, face, player.level().getMaxY() + 1, 0);
                } else if (!player.isSpectator()) {
                    ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
                    player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                    player.setItemInHand(InteractionHand.MAIN_HAND, off);
                    player.stopUsingItem();
                }
            }

            @Override
            public void handleContainerInput(int containerId, int slotId, int button, net.minecraft.world.inventory.ContainerInput input) {
                AbstractContainerMenu menu = player.containerMenu;
                if (menu.containerId != containerId || !menu.stillValid(player)) return;
                menu.clicked(slotId, button, input, player);
                menu.broadcastChanges();
            }

            @Override
            public void handleCreativeModeItemAdd(ItemStack stack, int hotbarSlot) {
                if (player.isCreative()) player.getInventory().setItem(hotbarSlot, stack);
            }
        });
        NetworkRegistry.connect(player, () -> minecraft.player);
        ClientPacketListener link = new ClientPacketListener();
        link.setLevel(clientLevel);
        link.addPlayer(PROFILE);
        link.setContainerCloser(id -> {
            if (player.containerMenu.containerId == id) player.closeContainer();
        });
        link.setTradeSelector(item -> {
            if (player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu menu && menu.stillValid(player)) {
                menu.setSelectionHint(item);
                menu.tryMoveItems(item);
            }
        });
        minecraft.setConnection(link);
        loader.buildCreativeTabs(server.registryAccess()); // the client fills its creative tabs on joining
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(clientCommands));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        mirror();
        report();
    }

    /** A world folder holds its level.dat, as a saved world does (mods check for it). */
    private static void writeLevelDat(Path world) {
        try {
            Files.createDirectories(world);
            Path dat = world.resolve("level.dat");
            if (!Files.exists(dat)) {
                net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
                data.putString("LevelName", "world");
                net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
                root.put("Data", data);
                net.minecraft.nbt.NbtIo.writeCompressed(root, dat);
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void stop() {
        for (ServerPlayer guest : joined) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(guest));
            server.getPlayerList().remove(guest);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The client leaves the world too, as NeoForge's ClientHooks.firePlayerLogout tells the mods.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, minecraft.player));
        NetworkRegistry.disconnect(player);
        minecraft.setConnection(null);
        server.getPlayerList().remove(player);
        ServerLifecycleHooks.handleServerStopping(server);
        for (ServerLevel level : server.getAllLevels()) level.save();
        server.halt(false);
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** Adds a level for each data/&lt;ns&gt;/dimension/&lt;path&gt;.json the mod ships. */
    private void loadDimensions() {
        Map<String, JsonObject> files;
        try {
            files = resources(modRoot(), "data/[^/]+/dimension/[^/]+\\.json");
        } catch (IOException | RuntimeException e) {
            report("dimensions: " + ModLoader.describe(e));
            return;
        }
        for (var file : files.entrySet()) {
            String[] parts = file.getKey().split("/");
            Identifier id = Identifier.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
            try {
                addDimension(id, file.getValue());
            } catch (RuntimeException e) {
                report("dimension " + id + " not loaded: " + ModLoader.describe(e));
            }
        }
    }

    /** The client's language: every assets/&lt;ns&gt;/lang/en_us.json the mod ships. */
    private void loadLanguage() {
        Map<String, String> entries = new HashMap<>();
        try {
            for (var file : resources(modRoot(), "assets/[^/]+/lang/en_us\\.json").values()) {
                file.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            report("language: " + ModLoader.describe(e));
        }
        net.minecraft.locale.Language.inject(new net.minecraft.locale.Language(entries));
    }

    private Path modRoot() {
        try {
            Class<?> modClass = loader.modInstance() != null ? loader.modInstance().getClass() : Class.forName(Launcher.MOD_CLASS);
            return Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON files under the mod's folder or jar whose paths match the pattern, by path. */
    private static Map<String, JsonObject> resources(Path root, String pattern) throws IOException {
        Map<String, JsonObject> files = new java.util.TreeMap<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> all = Files.walk(root)) {
                for (Path file : (Iterable<Path>) all::iterator) {
                    String rel = root.relativize(file).toString().replace('\\', '/');
                    if (rel.matches(pattern)) files.put(rel, read(Files.newInputStream(file)));
                }
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                    if (entry.getName().matches(pattern)) files.put(entry.getName(), read(jar.getInputStream(entry)));
                }
            }
        }
        return files;
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @SuppressWarnings("unchecked")
    private void addDimension(Identifier id, JsonObject json) {
        Identifier typeId = Identifier.parse(json.get("type").getAsString());
        DimensionType type = dimensionType(typeId);
        JsonObject generatorJson = json.getAsJsonObject("generator");
        Identifier generatorType = Identifier.parse(generatorJson.get("type").getAsString());
        ChunkGenerator generator;
        if (generatorType.equals(Identifier.withDefaultNamespace("flat"))) {
            generator = new FlatGenerator(generatorJson.getAsJsonObject("settings").get("biome").getAsString(), type.minY(), List.of());
        } else {
            Registry<MapCodec<? extends ChunkGenerator>> codecs = (Registry<MapCodec<? extends ChunkGenerator>>) (Registry<?>)
                    BuiltInRegistries.REGISTRY.getValue(Registries.CHUNK_GENERATOR.identifier());
            MapCodec<? extends ChunkGenerator> codec = codecs == null ? null : codecs.getValue(generatorType);
            if (codec == null) throw new IllegalStateException("unknown generator " + generatorType);
            generator = codec.decode(JsonOps.INSTANCE, JsonOps.INSTANCE.getMap(generatorJson).getOrThrow()).getOrThrow();
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        server.addLevel(key, new ServerLevel(server, key, type, generator, 0L));
    }

    /** Reads has_skylight, has_ceiling, min_y, height and effects of data/&lt;ns&gt;/dimension_type/&lt;path&gt;.json. */
    private static DimensionType dimensionType(Identifier id) {
        String path = "data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json";
        JsonObject json;
        try (InputStream in = Game.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("no " + path);
            json = read(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new DimensionType(json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(),
                json.get("min_y").getAsInt(), json.get("height").getAsInt(), Identifier.parse(json.get("effects").getAsString()));
    }

    // ---------------------------------------------------------------- actions

    /** Performs one action line; false on "quit". */
    public boolean perform(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "use" -> {
                    if (words.length >= 4) {
                        useOn(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                    } else {
                        minecraft.options.keyUse.setDown(true); // held until "release"
                        minecraft.startUseItem();
                    }
                }
                case "attack" -> minecraft.startAttack();
                case "mine" -> mine(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                case "join" -> join(words[1]);
                case "sneak" -> { // toggles sneaking; the left shift key (GLFW 340) is down while this game's player sneaks
                    player.setShiftKeyDown(!player.isShiftKeyDown());
                    com.mojang.blaze3d.platform.InputConstants.holdKey(com.mojang.blaze3d.platform.InputConstants.KEY_LSHIFT, () -> server.isRunning() && player.isShiftKeyDown());
                }
                case "release" -> { // lets go of the use key: a held item (bow, World Eater) is released
                    minecraft.options.keyUse.setDown(false);
                    minecraft.gameMode.releaseUsingItem(minecraft.player);
                }
                case "select" -> select(Integer.parseInt(words[1]));
                case "key" -> key(words[1]);
                case "click" -> {
                    if (words.length >= 3) clickAt(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    else click(Integer.parseInt(words[1]));
                }
                case "close" -> close();
                case "hover" -> hover(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                default -> {
                    if (line.startsWith("/")) {
                        if (!clientCommand(line.substring(1))) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
                    } else {
                        report("Unknown action: " + words[0]);
                    }
                }
            }
            NetworkRegistry.exchange(); // between two actions, what either side sent reaches the other
        } catch (RuntimeException e) {
            report("[error] " + line + ": " + ModLoader.describe(e));
        }
        mirror();
        report();
        return true;
    }

    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> clientCommands = new com.mojang.brigadier.CommandDispatcher<>();

    /**
     * NeoForge's client command handler: a command whose first word the client commands know runs
     * on the client (its replies go to the local player's chat); false sends it on to the server.
     */
    private boolean clientCommand(String command) {
        LocalPlayer local = minecraft.player;
        var source = new net.minecraft.commands.CommandSourceStack(local::sendSystemMessage, local.position(),
                net.minecraft.world.phys.Vec2.ZERO, null, player.permissions(), PROFILE.name(), local.getDisplayName(), null, local);
        var parse = clientCommands.parse(command, source);
        if (parse.getContext().getNodes().isEmpty()) return false;
        try {
            clientCommands.execute(parse);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            local.sendSystemMessage(Component.literal(e.getMessage()).withStyle(net.minecraft.ChatFormatting.RED));
        }
        return true;
    }

    /** N game ticks: each runs the server (its levels and their entities), then the client and one frame. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(HAVE_TIME, server));
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) level.tick(HAVE_TIME);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(HAVE_TIME, server));
            mirror();
            try {
                minecraft.tick();
                if (minecraft.level != null) minecraft.level.tickEntities();
                for (KeyMapping mapping : pressed) mapping.setDown(false);
                pressed.clear();
                minecraft.gameRenderer.render(1.0F);
                framed = true;
            } catch (RuntimeException e) {
                // The client's failure is shown once; the server keeps ticking as it would.
                String text = "[client error] " + ModLoader.describe(e);
                if (clientErrors.add(text)) report(text);
            }
            report();
        }
    }

    private final java.util.Set<String> clientErrors = new java.util.HashSet<>();
    /** Whether this game has drawn a frame: until then the GUI's last frame is an earlier game's. */
    private boolean framed;

    /** Right click with the held item, on both sides: the client's copy first, then the server's. */
    private void useItem(InteractionHand hand) {
        // As the use key does: an entity under the crosshair (within reach) is offered the click first.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(3.0));
        Entity target = null;
        Vec3 at = null;
        for (Entity e : player.level().getEntities(player, new AABB(eye, end).inflate(1.0), Entity::isPickable)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            var hit = box.contains(eye) ? java.util.Optional.of(eye) : box.clip(eye, end);
            if (hit.isPresent() && (at == null || hit.get().distanceTo(eye) < at.distanceTo(eye))) {
                target = e;
                at = hit.get();
            }
        }
        if (target != null && target.interact(player, hand, at.subtract(target.position())).consumesAction()) return;
        LocalPlayer local = minecraft.player;
        ItemStack clientStack = local.getItemInHand(hand);
        // An item on cooldown does nothing on the client; the server's game mode decides for itself.
        if (!clientStack.isEmpty() && !local.getCooldowns().isOnCooldown(clientStack)) clientStack.use(minecraft.level, local, hand);
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isEmpty()) player.gameMode.useItem(player, player.level(), stack, hand);
    }

    /**
     * Right click on a block: the player turns to look at it, then on each side (the client's copy
     * first, then the server's) the block's own use runs, then the held item's use on it.
     */
    private void useOn(BlockPos pos) {
        BlockHitResult hit = lookAt(pos);
        interact(minecraft.player, minecraft.level, hit);
        interact(player, player.level(), hit);
    }

    /** The player turns to look at the block; what the crosshair then hits, on the face toward the eye. */
    private BlockHitResult lookAt(BlockPos pos) {
        Vec3 eye = player.getEyePosition();
        Vec3 center = Vec3.atCenterOf(pos);
        Vec3 to = center.subtract(eye);
        player.setYRot((float) (Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
        player.setYHeadRot(player.getYRot());
        mirror();
        Direction face = Direction.getApproximateNearest(eye.x - center.x, eye.y - center.y, eye.z - center.z);
        BlockHitResult hit = new BlockHitResult(center.add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        // Where the look ray meets the block's outline (a slab's top, a stair's step) is the hit, as the game's ray gives it.
        BlockHitResult ray = player.level().clip(new net.minecraft.world.level.ClipContext(eye, eye.add(to.scale(2.0)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (ray.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && ray.getBlockPos().equals(pos)) hit = ray;
        return hit;
    }

    /**
     * Holds the attack key on the block until it breaks, a tick at a time, as the client's game
     * mode mines it (creative breaks it at once); a block that can't be mined is let go.
     */
    private void mine(BlockPos pos) {
        BlockHitResult hit = lookAt(pos);
        minecraft.hitResult = hit;
        if (!minecraft.gameMode.startDestroyBlock(pos, hit.getDirection())) {
            report("(can't mine that)");
            return;
        }
        while (minecraft.gameMode.isDestroying()) {
            tick(1);
            minecraft.gameMode.continueDestroyBlock(pos, hit.getDirection());
        }
    }

    private final List<ServerPlayer> joined = new ArrayList<>();

    /** A second client joins as player NAME and stands idle at the first one's side. */
    private void join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel level = (ServerLevel) player.level();
        ServerPlayer guest = new ServerPlayer(server, level, profile);
        guest.snapTo(player.getX() + 1.0, player.getY(), player.getZ(), player.getYRot(), 0.0F);
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), guest);
        level.addNewPlayer(guest);
        minecraft.getConnection().addPlayer(profile);
        joined.add(guest);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(guest));
        report("[chat] " + name + " joined the game");
    }

    private static void interact(net.minecraft.world.entity.player.Player who, Level level, BlockHitResult hit) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(who, hand, pos, hit);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        ItemStack stack = who.getItemInHand(hand);
        InteractionResult result = who.isShiftKeyDown() ? InteractionResult.PASS
                : level.getBlockState(pos).useItemOn(stack, level, who, hand, hit);
        if (!result.consumesAction() && !who.isShiftKeyDown()) {
            result = level.getBlockState(pos).useWithoutItem(level, who, hit);
        }
        if (!result.consumesAction() && !stack.isEmpty() && !who.getCooldowns().isOnCooldown(stack)) {
            result = stack.useOn(new UseOnContext(who, hand, hit));
            if (result == InteractionResult.PASS) stack.use(level, who, hand);
        }
    }

    /** Attacks the nearest entity within reach in front of the player; true if there was one. */
    private boolean attackTarget() {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity e : player.level().getEntities(player, new AABB(eye, eye).inflate(5.0), Entity::isPickable)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double distance = to.length();
            // A big hitbox counts where the look ray meets it (or when the eye is inside it).
            AABB box = e.getBoundingBox();
            var ray = box.contains(eye) ? java.util.Optional.of(eye) : box.clip(eye, eye.add(look.scale(4.5)));
            if (ray.isPresent()) distance = ray.get().distanceTo(eye);
            else if (distance > 4.5 || to.normalize().dot(look) < 0.5) continue;
            if (distance < bestDistance) {
                best = e;
                bestDistance = distance;
            }
        }
        if (best == null) {
            report("(nothing to attack)");
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, best)).isCanceled()) return true;
        player.attack(best);
        return true;
    }

    private void select(int slot) {
        player.getInventory().setSelectedSlot(slot);
        minecraft.player.getInventory().setSelectedSlot(slot);
    }

    /**
     * Presses a key mapping until the next tick. NAME is its full name ("key.x.skip_cinematic"),
     * the part after the last dot ("skip_cinematic"), or the start of that part ("skip"). A key no
     * mapping names is pressed by the game's name for it ("key.keyboard.right", "key.keyboard.enter").
     */
    private void key(String name) {
        com.mojang.blaze3d.platform.InputConstants.Key raw = com.mojang.blaze3d.platform.InputConstants.getKey(name);
        boolean named = raw != com.mojang.blaze3d.platform.InputConstants.UNKNOWN;
        KeyMapping mapping = named ? null : KeyMapping.get(name);
        for (int pass = 0; mapping == null && !named && pass < 2; pass++) {
            for (KeyMapping m : KeyMapping.all()) {
                String last = m.getName().substring(m.getName().lastIndexOf('.') + 1);
                if (pass == 0 ? last.equals(name) : last.startsWith(name)) {
                    mapping = m;
                    break;
                }
            }
        }
        if (mapping == null && !named) {
            List<String> names = new ArrayList<>();
            for (KeyMapping m : KeyMapping.all()) names.add(m.getName());
            report("No key " + name + " (keys: " + String.join(", ", names) + ")");
            return;
        }
        if (mapping != null) {
            mapping.setDown(true);
            mapping.click();
            pressed.add(mapping);
            raw = mapping.getKey();
        }
        // The keyboard handler also posts the raw key press, as NeoForge does for every key.
        if (raw.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.Key(
                    new net.minecraft.client.input.KeyEvent(raw.getValue(), 0, 0), 1));
        }
        // With a screen open, the key press reaches the screen as well, as the keyboard handler sends it
        // (the game's own keys, swap hands and inventory, then only there); else the client acts on it now.
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (mapping != null && minecraft.options.keyMappings().contains(mapping)) mapping.consumeClick();
            screen.keyPressed(new net.minecraft.client.input.KeyEvent(raw.getValue(), 0, 0));
        } else {
            if (named) KeyMapping.click(raw); // the key mappings bound to it
            minecraft.handleKeybinds();
        }
    }

    /** Presses button N (from 1) of the open screen, if it is active. */
    private void click(int index) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            report("No screen is open");
            return;
        }
        List<AbstractButton> buttons = buttons(screen);
        if (index < 1 || index > buttons.size()) {
            report("No button " + index);
            return;
        }
        AbstractButton button = buttons.get(index - 1);
        if (button.active) button.onPress();
        else report("(button " + index + " is inactive)");
    }

    /** A left click at GUI coordinates X Y of the open screen (a slot, or a screen drawn without buttons); sneaking, a shift-click. */
    private void clickAt(double x, double y) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            report("No screen is open");
            return;
        }
        var event = new net.minecraft.client.input.MouseButtonEvent(x, y, new net.minecraft.client.input.MouseButtonInfo(0, player.isShiftKeyDown() ? 1 : 0)); // GLFW numbers the left button 0 (1 is the right)
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    /** Draws the open screen with the mouse at GUI coordinates X Y and prints the tooltip that frame shows, a line each. */
    private void hover(int x, int y) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            report("No screen is open");
            return;
        }
        GuiGraphicsExtractor graphics = draw(screen, x, y);
        if (graphics.tooltip().isEmpty()) report("(no tooltip)");
        for (String line : graphics.tooltip()) report(("[tooltip] " + line).stripTrailing());
    }

    /** One frame of the screen, drawn with the mouse at GUI coordinates X Y. */
    private GuiGraphicsExtractor draw(Screen screen, int x, int y) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        screen.extractRenderState(graphics, x, y, 0.0F);
        return graphics;
    }

    private void close() {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.onClose();
    }

    private static List<AbstractButton> buttons(Screen screen) {
        List<AbstractButton> buttons = new ArrayList<>();
        for (AbstractWidget widget : screen.widgets()) {
            if (widget instanceof AbstractButton button && button.visible) buttons.add(button);
        }
        return buttons;
    }

    // ---------------------------------------------------------------- the client mirror

    /**
     * Brings the client up to date with the server: the client level follows the player's
     * dimension, and the local player takes the server player's place, look and inventory.
     */
    private void mirror() {
        ClientLevel clientLevel = minecraft.level;
        if (clientLevel == null || !clientLevel.dimension().equals(player.level().dimension())) {
            if (clientLevel != null) report("[dimension] " + player.level().dimension().identifier());
            clientLevel = new ClientLevel(player.level().dimension());
            minecraft.setLevel(clientLevel);
            if (minecraft.getConnection() != null) minecraft.getConnection().setLevel(clientLevel);
            LocalPlayer local = new LocalPlayer(minecraft, clientLevel, null, PROFILE);
            minecraft.setPlayer(local);
            clientLevel.addEntity(local);
            mirrors.clear();
        }
        LocalPlayer local = minecraft.player;
        local.setId(player.getId());
        local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        // The effect packets: the local player holds the server player's effects (before its health, which they may bound).
        for (var effect : local.getActiveEffects()) if (!player.hasEffect(effect.getEffect())) local.removeEffect(effect.getEffect());
        for (var effect : player.getActiveEffects()) local.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(effect), null);
        local.setHealth(player.getHealth());
        local.setShiftKeyDown(player.isShiftKeyDown());
        var from = player.getInventory();
        var to = local.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            if (!ItemStack.matches(from.getItem(slot), to.getItem(slot))) to.setItem(slot, from.getItem(slot).copy());
        }
        to.setSelectedSlot(from.getSelectedSlot());
        minecraft.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
        openMenu();
        bossAndCooldownPackets();
        watchChunks((ServerLevel) player.level());
        mirrorEntities((ServerLevel) player.level(), clientLevel);
    }

    private int packetsDelivered;

    /**
     * The boss bar packets sent to the player reach the client's boss overlay, and the cooldown packets the local
     * player's cooldowns.
     */
    private void bossAndCooldownPackets() {
        List<Packet<?>> sent = connection.sentPackets();
        for (; packetsDelivered < sent.size(); packetsDelivered++) {
            if (sent.get(packetsDelivered) instanceof net.minecraft.network.protocol.game.ClientboundCooldownPacket cooldown) {
                if (cooldown.duration() == 0) minecraft.player.getCooldowns().removeCooldown(cooldown.cooldownGroup());
                else minecraft.player.getCooldowns().addCooldown(cooldown.cooldownGroup(), cooldown.duration());
            }
            if (!(sent.get(packetsDelivered) instanceof net.minecraft.network.protocol.game.ClientboundBossEventPacket packet)) continue;
            var bars = minecraft.gui.bossEvents();
            switch (packet.operation()) {
                case ADD -> bars.put(packet.id(), new net.minecraft.world.BossEvent(packet.id(), packet.name(), packet.color(), packet.overlay()) { });
                case REMOVE -> bars.remove(packet.id());
                case UPDATE -> {
                    var bar = bars.get(packet.id());
                    if (bar != null) {
                        bar.setName(packet.name());
                        bar.setProgress(packet.progress());
                    }
                }
            }
        }
    }

    /** Chunks within this many of the player's are sent to its client. */
    private static final int SEND_RADIUS = 2;
    private ServerLevel watchedLevel;
    private final java.util.Set<Long> watched = new java.util.HashSet<>();

    /**
     * The server's chunk tracking: a chunk coming within SEND_RADIUS of the player is loaded and
     * sent to its client (ChunkWatchEvent.Watch, then Sent).
     */
    private void watchChunks(ServerLevel level) {
        if (level != watchedLevel) {
            watchedLevel = level;
            watched.clear();
        }
        var center = player.chunkPosition();
        for (int dx = -SEND_RADIUS; dx <= SEND_RADIUS; dx++) {
            for (int dz = -SEND_RADIUS; dz <= SEND_RADIUS; dz++) {
                var pos = new net.minecraft.world.level.ChunkPos(center.x + dx, center.z + dz);
                if (!watched.add(pos.pack())) continue;
                level.getChunk(pos.x, pos.z);
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.Watch(player, pos, level));
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.Sent(player, pos, level));
            }
        }
        watched.removeIf(packed -> Math.abs(net.minecraft.world.level.ChunkPos.getX(packed) - center.x) > SEND_RADIUS
                || Math.abs(net.minecraft.world.level.ChunkPos.getZ(packed) - center.z) > SEND_RADIUS);
    }

    /**
     * Gives the client level a copy of each server entity near the player: made from the same type,
     * with the same id and uuid, then kept at the server entity's place and look, with its synched
     * data copied across. Copies of entities gone from the server are removed.
     */
    private void mirrorEntities(ServerLevel level, ClientLevel clientLevel) {
        java.util.Set<Integer> live = new java.util.HashSet<>();
        for (Entity e : level.getAllEntities()) {
            if (e == player || e.isRemoved() || e.distanceToSqr(player) > 256 * 256) continue;
            live.add(e.getId());
            Entity copy = mirrors.get(e.getId());
            if (copy == null) {
                try {
                    copy = e.getType().create(clientLevel, EntitySpawnReason.LOAD);
                } catch (RuntimeException ex) {
                    copy = null;
                    report("[client] cannot show " + e.getType() + ": " + ex);
                }
                if (copy == null) {
                    mirrors.put(e.getId(), e);
                    continue;
                }
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                clientLevel.addEntity(copy);
                mirrors.put(e.getId(), copy);
            } else if (copy == e) {
                continue;
            } else {
                copy.setOldPosAndRot();
                copy.setPos(e.getX(), e.getY(), e.getZ());
                copy.setYRot(e.getYRot());
                copy.setXRot(e.getXRot());
            }
            if (e instanceof net.minecraft.world.entity.LivingEntity living) {
                copy.setYHeadRot(living.yHeadRot);
                copy.setYBodyRot(living.yBodyRot);
            }
            copyData(e, copy);
        }
        for (var it = mirrors.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!live.contains(entry.getKey())) {
                if (entry.getValue().level() == clientLevel) clientLevel.removeEntity(entry.getKey(), Entity.RemovalReason.DISCARDED);
                it.remove();
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyData(Entity from, Entity to) {
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        List<SynchedEntityData.DataValue<?>> changed = from.getEntityData().getNonDefaultValues();
        if (changed == null) return; // vanilla: null when every value is still its default
        for (SynchedEntityData.DataValue value : changed) {
            values.add(new SynchedEntityData.DataValue(value.id(), value.serializer(), value.serializer().copy(value.value())));
        }
        try {
            to.getEntityData().assignValues(values);
        } catch (RuntimeException ignored) {
            // A value the client copy doesn't define is left out, as the client would skip it.
        }
    }

    private int openedMenu;

    /**
     * A menu the server opened reaches the client as the client's own copy of it (made by its menu
     * type, as the open-screen packet does), shown by the screen registered for that type.
     */
    private void openMenu() {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu || menu == null) {
            // The server closed its menu: the client's screen for it closes too.
            if (openedMenu != 0 && minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?> access
                    && access.getMenu() == clientMenu) minecraft.gui.setScreen(null);
            openedMenu = 0;
            // The player's own inventory screen: what the server's inventory menu carries, the client's does.
            if (menu != null && !ItemStack.matches(menu.getCarried(), minecraft.player.inventoryMenu.getCarried())) {
                minecraft.player.inventoryMenu.setCarried(menu.getCarried().copy());
            }
            return;
        }
        if (menu.getType() == null) return;
        if (menu.containerId != openedMenu) {
            openedMenu = menu.containerId;
            showMenu(menu.getType(), menu.containerId, player.openMenuTitle());
        }
        syncMenu(menu);
    }

    private AbstractContainerMenu clientMenu;

    /** The menu's slots and data values reach the client's copy, as the container packets carry them. */
    private void syncMenu(AbstractContainerMenu menu) {
        AbstractContainerMenu copy = clientMenu;
        if (copy == null || copy.containerId != menu.containerId) return;
        for (int i = 0; i < Math.min(menu.slots.size(), copy.slots.size()); i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (!ItemStack.matches(stack, copy.getSlot(i).getItem())) copy.getSlot(i).set(stack.copy());
        }
        if (!ItemStack.matches(menu.getCarried(), copy.getCarried())) copy.setCarried(menu.getCarried().copy());
        for (int i = 0; ; i++) {
            int value;
            try {
                value = menu.getData(i);
                if (copy.getData(i) != value) copy.setData(i, value);
            } catch (IndexOutOfBoundsException end) {
                break;
            }
        }
    }

    private <T extends AbstractContainerMenu> void showMenu(MenuType<T> type, int id, Component title) {
        T copy = type.create(id, minecraft.player.getInventory());
        clientMenu = copy;
        if (!MenuScreens.create(type, minecraft, copy, title == null ? Component.empty() : title)) {
            report("(no screen for " + BuiltInRegistries.MENU.getKey(type) + ")");
        }
    }

    // ---------------------------------------------------------------- what the player sees

    private void report(String line) {
        lines.add(line);
        out.println(line);
    }

    /** Prints what reached the player since the last report: messages, titles, sounds, the screen. */
    private boolean disconnectShown;

    private void report() {
        for (Component message : player.drainMessages()) report("[chat] " + message.getString());
        for (Component message : player.drainOverlayMessages()) report("[action bar] " + message.getString());
        // A kick shows the disconnect screen with its reason (once).
        if (!connection.isConnected() && !disconnectShown) {
            disconnectShown = true;
            report("[disconnected] " + connection.getDisconnectedReason().getString());
        }
        if (minecraft.player != null) {
            for (Component message : minecraft.player.drainMessages()) report("[chat] " + message.getString());
            for (Component message : minecraft.player.drainOverlayMessages()) report("[action bar] " + message.getString());
        }
        String title = text(minecraft.gui.hud.title()), subtitle = text(minecraft.gui.hud.subtitle());
        if (!title.equals(lastTitle) || !subtitle.equals(lastSubtitle)) {
            if (!title.isEmpty()) report("[title] " + title);
            if (!subtitle.isEmpty()) report("[subtitle] " + subtitle);
            lastTitle = title;
            lastSubtitle = subtitle;
        }
        hud();
        for (Identifier sound : minecraft.getSoundManager().drainPlayed()) report("[sound] " + sound);
        List<Packet<?>> sent = connection.sentPackets();
        for (; packetsSeen < sent.size(); packetsSeen++) {
            if (sent.get(packetsSeen) instanceof ClientboundSoundPacket sound) {
                report("[sound] " + sound.getSound().value().location());
            } else if (sent.get(packetsSeen) instanceof net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket offers
                    && minecraft.player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu menu && menu.containerId == offers.containerId()) {
                menu.setOffers(offers.offers()); // as the client's packet listener does
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            int seen = soundsSeen.getOrDefault(level, 0);
            for (var sound : level.soundsSince(seen)) {
                if (level == player.level() && player.position().distanceTo(new Vec3(sound.x(), sound.y(), sound.z())) <= 64) {
                    report("[sound] " + sound.sound());
                }
            }
            soundsSeen.put(level, level.soundsPlayed());
        }
        String screen = describe(minecraft.gui.screen());
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            if (!screen.isEmpty()) report(screen);
            else report("[screen closed]");
        }
    }

    private String lastTitle = "", lastSubtitle = "";
    private List<String> lastHud = List.of();
    private String lastBars = "", lastHealth = "", lastEffects = "";
    private float lastFov = -1.0F;

    /**
     * The HUD, each part printed when it changed: the text the last frame's layers drew (row by row,
     * each left to right), the boss bars it showed with their fill, the player's hearts and effect icons,
     * and the field of view the frame used (when it moved 10 or more from the last one printed).
     */
    private void hud() {
        List<GuiGraphicsExtractor.Text> drawn = framed ? minecraft.gui.hudText() : List.of();
        List<net.minecraft.world.BossEvent> shown = framed ? minecraft.gui.bossBarsShown() : List.of();
        Map<Integer, List<GuiGraphicsExtractor.Text>> rows = new java.util.TreeMap<>();
        for (GuiGraphicsExtractor.Text t : drawn) {
            if (!t.text().isBlank()) rows.computeIfAbsent(t.y(), y -> new ArrayList<>()).add(t);
        }
        List<String> hud = new ArrayList<>();
        for (List<GuiGraphicsExtractor.Text> row : rows.values()) {
            row.sort(java.util.Comparator.comparingInt(GuiGraphicsExtractor.Text::x));
            hud.add(String.join("  ", row.stream().map(GuiGraphicsExtractor.Text::text).toList()));
        }
        if (!hud.equals(lastHud)) {
            lastHud = hud;
            report("[hud] " + (hud.isEmpty() ? "(no text)" : String.join(" | ", hud)));
        }
        List<String> bars = new ArrayList<>();
        for (var bar : shown) bars.add(bar.getName().getString() + " " + Math.round(bar.getProgress() * 100) + "%");
        if (!String.join(", ", bars).equals(lastBars)) {
            lastBars = String.join(", ", bars);
            report("[hud] boss bar: " + (bars.isEmpty() ? "none" : lastBars));
        }
        float fov = minecraft.gameRenderer.fov();
        if (framed && (lastFov < 0.0F || Math.abs(fov - lastFov) >= 10.0F)) report("[hud] fov " + Math.round(lastFov = fov));
        String health = "health " + (int) Math.ceil(player.getHealth()) + "/" + (int) Math.ceil(player.getMaxHealth());
        if (!health.equals(lastHealth)) report("[hud] " + (lastHealth = health));
        // Effects shown with an icon; a new line when one comes, goes or changes level (not as time runs).
        Map<String, String> effects = new java.util.TreeMap<>();
        for (var effect : player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            String name = Component.translatable(effect.getDescriptionId()).getString() + (effect.getAmplifier() > 0 ? " " + (effect.getAmplifier() + 1) : "");
            effects.put(name, effect.isInfiniteDuration() ? "" : String.format(" %d:%02d", effect.getDuration() / 1200, effect.getDuration() / 20 % 60));
        }
        if (!String.join(", ", effects.keySet()).equals(lastEffects)) {
            lastEffects = String.join(", ", effects.keySet());
            List<String> icons = new ArrayList<>();
            effects.forEach((name, time) -> icons.add(name + time));
            report("[hud] effects: " + (icons.isEmpty() ? "none" : String.join(", ", icons)));
        }
    }

    private static String text(Component component) {
        return component == null ? "" : component.getString();
    }

    /** The open screen as the player reads it: its title, its text, and its buttons numbered from 1. */
    private String describe(Screen screen) {
        if (screen == null) return "";
        StringBuilder text = new StringBuilder("[screen] ").append(screen.getTitle().getString());
        for (GuiGraphicsExtractor.Text t : draw(screen, 0, 0).texts()) {
            if (!t.text().isBlank()) text.append("\n  ").append(t.text());
        }
        int n = 1;
        for (AbstractButton button : buttons(screen)) {
            text.append("\n  [").append(n++).append("] ").append(button.getMessage().getString());
        }
        if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> container) slots(container, text);
        return text.toString();
    }

    /** The menu's slots a row at a time, each at the X Y that clicks it, then what the cursor carries. */
    private static void slots(net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen, StringBuilder text) {
        Map<Integer, StringBuilder> rows = new java.util.TreeMap<>();
        List<net.minecraft.world.inventory.Slot> shown = new ArrayList<>(screen.getMenu().slots);
        shown.removeIf(slot -> !slot.isActive());
        shown.sort(java.util.Comparator.comparingInt(slot -> slot.x));
        for (net.minecraft.world.inventory.Slot slot : shown) {
            int x = screen.getGuiLeft() + slot.x + 8, y = screen.getGuiTop() + slot.y + 8;
            StringBuilder row = rows.computeIfAbsent(y, k -> new StringBuilder("\n  slots at y " + k + ":"));
            row.append(" ").append(x).append(' ').append(stack(slot.getItem())).append(';');
        }
        rows.values().forEach(row -> text.append(row, 0, row.length() - 1));
        ItemStack carried = screen.getMenu().getCarried();
        if (!carried.isEmpty()) text.append("\n  carried: ").append(stack(carried));
    }

    private static String stack(ItemStack stack) {
        return stack.isEmpty() ? "-" : stack.getCount() == 1 ? stack.getHoverName().getString() : stack.getCount() + " " + stack.getHoverName().getString();
    }
}
