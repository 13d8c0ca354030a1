// Stand-in for Minecraft's net.minecraft.server.Services, written from the mod's callers.
package net.minecraft.server;

import net.minecraft.server.players.ProfileResolver;

public record Services(ProfileResolver profileResolver) {
}
