// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack, written from the mod's callers.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, false);
    }

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, LevelBasedPermissionSet.forLevel(PermissionLevel.byId(permissionLevel)),
                textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                               String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /**
     * This and the other with methods always build a new stack, even for an unchanged value;
     * Minecraft returns the same stack then.
     */
    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withRotation(Vec2 rotation) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        // Keeps the position as it is. Minecraft scales x and z by the two dimensions' coordinate
        // ratio, so x 80 in the Overworld becomes 10 in the Nether.
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPermission(int level) {
        return withPermission(LevelBasedPermissionSet.forLevel(PermissionLevel.byId(level)));
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, true);
    }

    public CommandSourceStack m_81325_(int level) { return withPermission(level); }

    public PermissionSet permissions() { return permissions; }

    public boolean hasPermission(int level) {
        return permissions.hasPermission(new net.minecraft.server.permissions.Permission.HasCommandLevel(PermissionLevel.byId(level)));
    }

    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public Entity getEntity() { return entity; }
    public CommandSource getSource() { return source; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw new CommandSyntaxException(Component.literal("An entity is required to run this command here"));
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException(Component.literal("A player is required to run this command here"));
    }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        // informAdmins is ignored. When it is true and the source informs admins, Minecraft also
        // sends the message, grey and italic, to the other operators.
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
