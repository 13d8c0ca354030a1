// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState, written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public static final int NO_OUTLINE = 0;
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks;
    public float boundingBoxWidth, boundingBoxHeight, eyeHeight;
    public double distanceToCameraSq;
    public Component nameTag;
    public boolean isInvisible, isDiscrete, displayFireAnimation;
    public int outlineColor = NO_OUTLINE;
    public int lightCoords = 0xF000F0;
    public float partialTick;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    public float shadowRadius;

    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {}
}
