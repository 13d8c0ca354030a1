// Stand-in for Minecraft's com.mojang.renderpearl.api.device.DeviceInfo, written from the mod's callers.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String backendName, boolean isZZeroToOne) {}
