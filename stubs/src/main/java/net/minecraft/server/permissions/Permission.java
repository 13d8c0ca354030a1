// Stand-in for Minecraft's net.minecraft.server.permissions.Permission, written from the mod's callers.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
