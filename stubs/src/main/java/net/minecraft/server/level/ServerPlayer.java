// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, written from the mod's callers.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ServerItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * A player on the server: game mode, connection, open menu, advancements, stats and respawn point.
 * The constructor only sets fields; joining the server is the player list's work.
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public final MinecraftServer f_8924_;
    /** The game's spawn protection timer; this host gives no spawn protection, so it starts at zero. */
    private int spawnInvulnerableTime;
    public final ServerPlayerGameMode gameMode;
    /** The game mode under its older name. */
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private final SimpleContainer enderChest = new SimpleContainer(27);
    private RespawnConfig respawnConfig;
    private Entity camera;
    private int containerCounter;
    private boolean disconnected;
    /** Set by setPermissions; until then the server decides. */
    private PermissionSet permissions;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8924_ = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.f_8941_ = gameMode;
        this.advancements = new PlayerAdvancements(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    @Override protected ItemCooldowns createItemCooldowns() { return new ServerItemCooldowns(this); }

    // ---- game mode ----
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    /** Changes the game mode and the abilities that go with it. */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        getAbilities().mayBuild = mode != GameType.ADVENTURE && mode != GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        onUpdateAbilities();
        return true;
    }
    /** The player's permissions: the integrated server's owner has all of them, other players none, unless set. */
    public PermissionSet permissions() {
        if (permissions != null) return permissions;
        // Command levels go through the older hasPermissions (m_20310_), so a subclass overriding it is heard.
        return permission -> permission instanceof net.minecraft.server.permissions.Permission.HasCommandLevel(var level) && m_20310_(level.id());
    }
    private PermissionSet defaultPermissions() {
        return server != null && server.isSingleplayerOwner(new net.minecraft.server.players.NameAndId(getGameProfile()))
            ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
    }
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissions(),
            getGameProfile().name(), getDisplayName(), server, this);
    }

    // ---- messages ----
    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }
    public void m_9829_(Packet<?> packet) { if (connection != null) connection.send(packet); }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    // ---- menus ----
    @Override public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buf -> {}); }
    /** Makes the provider's menu with a fresh id and makes it the open one. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitles.put(menu, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }
    /** Sends the offers of the merchant menu just opened to the player's client. */
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers) {
        m_9829_(new net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket(containerId, offers));
    }
    private final Map<AbstractContainerMenu, Component> menuTitles = new java.util.WeakHashMap<>();
    /** The title the open menu was opened with. */
    public Component openMenuTitle() { return menuTitles.get(containerMenu); }
    /** The open menu (the player's own inventory too) is told it closed: the cursor's stack goes back. */
    @Override public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }
    public SimpleContainer getEnderChestInventory() { return enderChest; }

    // ---- progress ----
    public PlayerAdvancements getAdvancements() { return advancements; }
    @Override public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }
    public int getStat(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    // ---- respawn ----
    public RespawnConfig getRespawnConfig() { return respawnConfig; }
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        respawnConfig = config;
        if (sendMessage && config != null) sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
    }
    /** Where the player comes back to life: its respawn point, or the overworld's spawn. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge, TeleportTransition.PostTeleportTransition post) {
        if (respawnConfig != null) {
            LevelData.RespawnData data = respawnConfig.respawnData();
            ServerLevel level = server.getLevel(data.dimension());
            if (level != null) return new TeleportTransition(level, Vec3.atBottomCenterOf(data.pos()), Vec3.ZERO, data.yaw(), data.pitch(), post);
        }
        ServerLevel overworld = server.overworld();
        return new TeleportTransition(overworld, Vec3.atBottomCenterOf(overworld.getRespawnData().pos()), Vec3.ZERO, 0.0F, 0.0F, true, post);
    }

    /** Death also tells the player how it died. Like the game's, it calls dropAllDeathLoot itself (mixins inject at that call). */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        if (net.neoforged.neoforge.common.CommonHooks.onLivingDeath(this, source)) return;
        if (isRemoved() || dead) return;
        dead = true;
        dropAllDeathLoot(level(), source);
        level().broadcastEntityEvent(this, (byte) 3);
        setPose(net.minecraft.world.entity.Pose.DYING);
        sendSystemMessage(source.getLocalizedDeathMessage(this));
    }

    // ---- sleeping and camera ----
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) { stopSleeping(); }
    public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(Entity entity) { camera = entity; }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, java.util.Set.of(), yRot, xRot, true);
    }
    /** Moving to another level also posts PlayerChangedDimensionEvent. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<?> relatives, float yRot, float xRot, boolean setCamera) {
        ServerLevel from = level();
        boolean moved = super.teleportTo(level, x, y, z, relatives, yRot, xRot, setCamera);
        if (moved && level != from) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        return moved;
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {}

    // SRG names used by older callers.
    public ServerLevel m_284548_() { return level(); }
    public boolean m_143403_(GameType mode) { return setGameMode(mode); }
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { teleportTo(level, x, y, z, yRot, xRot); }
    /** The older hasPermissions(level). */
    public boolean m_20310_(int level) { return (permissions != null ? permissions : defaultPermissions()).hasPermission(new net.minecraft.server.permissions.Permission.HasCommandLevel(net.minecraft.server.permissions.PermissionLevel.byId(level))); }
}
