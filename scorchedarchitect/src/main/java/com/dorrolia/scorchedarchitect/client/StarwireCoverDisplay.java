/*
 * Draws starwire cover parts on the client. Cover data that arrives as a tag is handed to
 * StarwireCover. Each frame, render walks the chunks around the player, asks StarwireCover for the
 * visible parts in each chunk, and draws each part translated relative to the camera. Assemblies
 * whose parts are not chunk-rendered go through one shared parts renderer, and every other part is
 * drawn as a plain block.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.world.StarwireAssembly;
import com.dorrolia.scorchedarchitect.world.StarwireCover;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of starwire cover: receives cover data and renders the visible
 * entries around the player.
 */
public final class StarwireCoverDisplay {
    private static final StarwirePartsRenderer RENDERER =
        new StarwirePartsRenderer(null);

    public static void accept(CompoundTag tag) {
        StarwireCover.receive(Minecraft.m_91087_().f_91073_, tag);
    }

    public static void render(PortWorldFrame event) {
        var mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        // Returns before any pose or buffer setup when there is no level, no player, or nothing
        // visible in the level.
        if (world == null || mc.f_91074_ == null
            || !StarwireCover.hasVisible(world)) return;
        PoseStack pose = PortRenderState.pose(event);
        Vec3 camera = event.getCamera().m_90583_();
        PortMesh.Builder buffers = PortWorldPass.geometry();
        // Shifting a block coordinate right by 4 floors it to its 16-block chunk, so 37 gives 2
        // and -1 gives -1.
        int cx = mc.f_91074_.m_20183_().m_123341_() >> 4;
        int cz = mc.f_91074_.m_20183_().m_123343_() >> 4;
        int range = mc.f_91066_.m_193772_();
        // Only chunks within the effective render distance are drawn.
        for (int x = cx - range; x <= cx + range; x++) {
            // With a range r the two loops visit (2r+1) squared chunks, for example 289 chunks
            // when r is 8.
            for (int z = cz - range; z <= cz + range; z++) {
                for (var part : StarwireCover.visibleChunk(world, x, z)) {
                    BlockPos pos = part.pos;
                    // A part is skipped if it fails the level check at its position or if
                    // StarwireCover reports the block currently there as opaque.
                    if (!world.m_46805_(pos)
                        || StarwireCover.opaque(
                        world.m_8055_(pos), world, pos)) {
                        continue;
                    }
                    pose.m_85836_();
                    try {
                        // Subtracting the camera position makes the offset camera-relative, so
                        // block x 100 with camera x 98.5 gives 1.5.
                        pose.m_85837_(pos.m_123341_() - camera.f_82479_,
                            pos.m_123342_() - camera.f_82480_, pos.m_123343_() - camera.f_82481_);
                        int light = LevelRenderer.m_109541_(world, pos);
                        // Assemblies not already in the chunk mesh go through
                        // the parts renderer; everything else is a plain block.
                        if (part.parts != null
                            && part.state.m_60734_() instanceof
                            StarwireAssembly
                            && !part.parts.chunkRendered()) {
                            RENDERER.cover(part.parts, pose, buffers, light);
                        } else {
                            PortMesh.block(buffers, pose, part.state, world, pos);
                        }
                    } finally {
                        // This runs even if drawing throws and undoes the push above, so one
                        // part's translation does not carry into the next.
                        pose.m_85849_();
                    }
                }
            }
        }
    }
}
