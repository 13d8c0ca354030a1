// Stand-in for Minecraft's net.minecraft.util.Prediction, written from the mod's callers.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY, CLIENT_PREDICTED
}
