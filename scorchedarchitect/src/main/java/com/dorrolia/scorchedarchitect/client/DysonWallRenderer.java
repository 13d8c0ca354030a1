/*
 * Renders a wall entity as a column of boxes sized from its current cell, stacked in rows 3 blocks
 * high. The middle row of every three uses a glowing texture and a fixed light value.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.core.DysonWallMath;
import com.dorrolia.scorchedarchitect.entity.DysonWallEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Draws the wall as stacked boxes matching its cell footprint; every third row glows. */
public final class DysonWallRenderer extends PortMeshEntityRenderer<DysonWallEntity> {
    public DysonWallRenderer(EntityRendererProvider.Context c) { super(c); shadowRadius = 0; }

    @Override public Identifier getTextureLocation(DysonWallEntity e) { return AshfallMeshes.STONE; }

    @Override
    public boolean shouldRender(DysonWallEntity e, Frustum f, double x, double y, double z, float partialTicks) {
        // Skips removed entities, entities with no cell yet, and anything 192 or more blocks from
        // the camera (36,864 is 192 squared); the frustum is not consulted.
        return !e.isRemoved() && e.cell(0) != null && e.distanceToSqr(x, y, z) < 36_864;
    }

    @Override
    public void draw(DysonWallEntity e, float yaw, float partial, PoseStack pose, PortVertexSource b, int light) {
        DysonWallMath.Cell c = e.cell(partial); if (c == null) return;
        Vec3 o = e.worldOrigin();
        double bx = e.xOld + (e.getX()-e.xOld)*partial, by = e.yOld + (e.getY()-e.yOld)*partial,
                bz = e.zOld + (e.getZ()-e.zOld)*partial;
        // The cell offset is applied from the wall's world origin with the interpolated entity
        // position subtracted, so placement follows the origin and cell rather than the entity's
        // own position.
        pose.pushPose(); pose.translate(o.x+c.x()-bx, o.y-by, o.z+c.z()-bz);
        // For example, a height of 7 gives 3 rows of heights 3, 3 and 1.
        int rows = (int) Math.ceil(c.height()/3.0);
        for (int row=0; row<rows; row++) {
            double y=row*3, h=Math.min(3,c.height()-y);
            Identifier tex=row%3==1 ? (e.blue()?AshfallMeshes.BLUE:AshfallMeshes.MAGMA):AshfallMeshes.STONE;
            // Glowing rows use one fixed light value; the other rows never drop below the floor
            // value, even in darkness.
            AshfallMeshes.box(pose,b,tex,-c.w()/2.0,y,-c.d()/2.0,c.w(),h,c.d(),
                    row%3==1?15_728_880:Math.max(light,9_437_328));
        }
        pose.popPose();
    }
}
