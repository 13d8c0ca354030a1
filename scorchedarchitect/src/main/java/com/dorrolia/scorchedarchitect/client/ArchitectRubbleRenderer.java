/*
 * Renders a rubble entity as block states read from its NBT list, drawing at most 512 of them.
 * Each block is moved by the RubbleMotion offset for its integer X, Y and Z at the current
 * rotation age. After age 24, each block also spins about its own centre around the Z axis.
 * Missing tags fall back to 0, so a piece without State is drawn with Block.stateById(0).
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.RubbleMotion;
import com.dorrolia.scorchedarchitect.entity.ArchitectRubbleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Renderer for server-sent rubble templates. */
public final class ArchitectRubbleRenderer extends PortMeshEntityRenderer<ArchitectRubbleEntity> {
    public ArchitectRubbleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0F;
    }

    @Override
    public void draw(
            ArchitectRubbleEntity entity,
            float yaw,
            float partial,
            PoseStack stack,
            PortVertexSource buffers,
            int light) {
        // Uses the age interpolated by the partial tick, so the motion stays smooth between game
        // ticks.
        double age = entity.rotationAge(entity.age(partial));
        ListTag list = entity.blocks();
        // Entries beyond 512 are never drawn.
        for (int i = 0; i < Math.min(512, list.size()); i++) {
            CompoundTag piece = list.getCompoundOrEmpty(i);
            CinematicMath.Point off =
                    RubbleMotion.offset(
                            piece.getIntOr("X", 0),
                            piece.getIntOr("Y", 0),
                            piece.getIntOr("Z", 0),
                            age);
            stack.pushPose();
            stack.translate(off.x(), off.y(), off.z());
            // Turns at 0.042 radians per unit of age after 24. For example, age 48 gives 24 ×
            // 0.042 = 1.008 rad.
            stack.rotate(Axis.ZP.rotation((float)(Math.max(0.0, age - 24.0) * 0.042)));
            // Shifts the unit block so that the rotation above pivots about the block's centre
            // rather than its corner.
            stack.translate(-0.5, -0.5, -0.5);
            PortMesh.block(
                    buffers,
                    stack,
                    Block.stateById(piece.getIntOr("State", 0)),
                    entity.level(),
                    entity.blockPosition());
            stack.popPose();
        }
    }

    @Override
    public Identifier getTextureLocation(ArchitectRubbleEntity entity) {
        // Returns the block atlas, because every piece is drawn as a block model.
        return Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    }
}
