// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet, written from the mod's callers.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);
}
