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
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public boolean smartCull = true;
    /** The open screen under its older name; Gui.setScreen keeps it current. */
    public Screen f_91080_;

    private final Window window = new Window(1708, 960);
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final SkinManager skinManager = new SkinManager();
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
    public SkinManager getSkinManager() { return skinManager; }
    /** getSkinManager */
    public SkinManager m_91109_() { return getSkinManager(); }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers(); }

    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager manager) { this.resourceManager = manager; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
        gameRenderer.mainCamera().setEntity(getCameraEntity());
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

    /** One client tick: the open screen ticks, then the pause state follows it. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        paused = localServer && screen != null && screen.isPauseScreen();
    }
}
