// Stand-in for Mojang authlib's com.mojang.authlib.minecraft.MinecraftProfileTexture, written from the mod's callers.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE, ELYTRA }

    private final String url;

    public MinecraftProfileTexture(String url) { this.url = url; }

    public String getUrl() { return url; }
}
