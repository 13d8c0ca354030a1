// Stand-in for Minecraft's net.minecraft.client.Minecraft, written from the mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client: the local player and level the host mirrors from its server, the options, the GUI
 * with its open screen, and the managers the mod asks for. Nothing here draws to a window.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final MouseHandler mouseHandler;
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public boolean smartCull = true;
    /** The open screen under its older name; Gui.setScreen keeps it current. */
    public Screen f_91080_;
    /** options, font, player and level under their older names; setPlayer/setLevel keep the last two current. */
    public final Options f_91066_ = options;
    public final Font f_91062_ = font;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;

    private final Window window = new Window(1708, 960);
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this::entityRendererContext);
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderers =
        new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher(
            () -> new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context(getEntityModels(), font));
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.server.packs.resources.PreparableReloadListener>
        reloadListeners = new java.util.LinkedHashMap<>();
    private final SkinManager skinManager = new SkinManager();
    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers(1);
    private final Thread gameThread = Thread.currentThread();
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean paused, localServer = true, windowActive = true;
    private InputType lastInputType = InputType.NONE;

    public Minecraft() {
        instance = this;
        gui = new Gui(this);
        gameRenderer = new GameRenderer(this);
        levelRenderer = new LevelRenderer(this);
        mouseHandler = new MouseHandler(this);
    }

    /** Sets the local player (also under its older name) and points the camera at it. */
    public void setPlayer(LocalPlayer player) {
        this.player = player;
        this.f_91074_ = player;
        if (player != null) {
            // In a world the client always has its connection, and knows its own player.
            if (connection == null) connection = new ClientPacketListener();
            if (gameMode == null) gameMode = new MultiPlayerGameMode(this, connection);
            connection.addPlayer(player.getGameProfile());
            if (level != null) connection.setLevel(level);
            player.input = new net.minecraft.client.player.KeyboardInput(options); // as the game's login does
        }
        gameRenderer.mainCamera().setEntity(cameraEntity != null ? cameraEntity : player);
    }
    /** Sets the client level (also under its older name). */
    public void setLevel(ClientLevel level) {
        this.level = level;
        this.f_91073_ = level;
        particleEngine.setLevel(level);
        if (connection != null) connection.setLevel(level);
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }
    /** getInstance */
    public static Minecraft m_91087_() { return getInstance(); }

    public Window getWindow() { return window; }
    /** getWindow */
    public Window m_91268_() { return getWindow(); }
    public DeltaTracker.Timer getDeltaTracker() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderers() { return blockEntityRenderers; }

    /** A client reload listener (from AddClientReloadListenersEvent); reloadResources runs them. */
    public void addReloadListener(net.minecraft.resources.Identifier id, net.minecraft.server.packs.resources.PreparableReloadListener listener) {
        reloadListeners.put(id, listener);
    }
    /** Reloads the models, then runs the reload listeners that reload from the resource manager, in the order added. */
    public void reloadResources() {
        if (resourceManager != null) modelManager.reload(resourceManager);
        for (var listener : reloadListeners.values())
            if (listener instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener simple)
                simple.onResourceManagerReload(resourceManager != null ? resourceManager
                    : net.minecraft.server.packs.resources.ResourceManager.EMPTY);
    }
    public java.util.Map<net.minecraft.resources.Identifier, net.minecraft.server.packs.resources.PreparableReloadListener> reloadListeners() {
        return java.util.Collections.unmodifiableMap(reloadListeners);
    }
    public SkinManager getSkinManager() { return skinManager; }
    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }
    /** The context entity renderers are made with. */
    public net.minecraft.client.renderer.entity.EntityRendererProvider.Context entityRendererContext() {
        return new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(entityRenderDispatcher, entityModels,
            itemModelResolver, font, resourceManager);
    }
    /** getSkinManager */
    public SkinManager m_91109_() { return getSkinManager(); }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers(); }

    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager manager) { this.resourceManager = manager; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** The entity the main camera follows (the mod moves it with mainCamera().setEntity); the player by default. */
    public Entity getCameraEntity() {
        Entity camera = gameRenderer.mainCamera().entity();
        return camera != null ? camera : cameraEntity != null ? cameraEntity : player;
    }
    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
        gameRenderer.mainCamera().setEntity(entity != null ? entity : player);
    }

    public InputType getLastInputType() { return lastInputType; }
    public void setLastInputType(InputType type) { this.lastInputType = type; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isLocalServer() { return localServer; }
    public boolean hasSingleplayerServer() { return localServer; }
    public boolean isSameThread() { return Thread.currentThread() == gameThread; }
    public boolean isWindowActive() { return windowActive; }
    public void execute(Runnable task) { task.run(); }

    /** Opens a screen (null closes it); the same as gui.setScreen. */
    public void setScreen(Screen screen) { gui.setScreen(screen); }
    /** setScreen */
    public void m_91152_(Screen screen) { setScreen(screen); }

    private java.util.function.BooleanSupplier attackAction = () -> false;
    private Runnable useAction = () -> {};

    /** What the host's server does when the player attacks or uses the held item. */
    public void setInteractionActions(java.util.function.BooleanSupplier attack, Runnable use) {
        this.attackAction = attack;
        this.useAction = use;
    }

    /** The attack key: listeners to InteractionKeyMappingTriggered may cancel it first. */
    public boolean startAttack() {
        if (player == null) return false;
        var event = new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack,
            net.minecraft.world.InteractionHand.MAIN_HAND);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        return attackAction.getAsBoolean();
    }
    public void continueAttack(boolean held) {}

    /** The use key, for the main hand; listeners may cancel it first. */
    public void startUseItem() {
        if (player == null) return;
        var event = new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(1, options.keyUse,
            net.minecraft.world.InteractionHand.MAIN_HAND);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) useAction.run();
    }

    /**
     * The game's own keys, pressed while no screen is open: the swap-hands key asks the server to
     * swap, the inventory key opens the player's inventory (the creative inventory in creative).
     */
    public void handleKeybinds() {
        if (player == null || gameMode == null) return;
        while (options.keySwapOffhand.consumeClick()) gameMode.swapHands();
        while (options.keyInventory.consumeClick()) {
            if (gameMode.hasInfiniteItems()) setScreen(new net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen(player));
            else setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
        }
    }

    /** One client tick: the packets the server sent are handled, the open screen ticks, then the pause state follows it. */
    public void tick() {
        net.neoforged.neoforge.network.registration.NetworkRegistry.receive(net.minecraft.network.protocol.PacketFlow.CLIENTBOUND);
        if (f_91074_ != player) f_91074_ = player;
        if (f_91073_ != level) f_91073_ = level;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        else handleKeybinds();
        paused = localServer && screen != null && screen.isPauseScreen();
        gui.tick();
        gameRenderer.tick();
        if (!paused && level != null && particleEngine.level() == level) particleEngine.tick();
        soundManager.tick(paused);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
    }
}
