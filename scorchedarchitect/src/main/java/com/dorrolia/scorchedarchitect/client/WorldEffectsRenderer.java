/*
 * Draws three effects in the world for each visible encounter: blocks orbiting the anchor, glowing
 * ribbons for starfall and the finale, and, while any encounter is retaliating, a translucent
 * dark-red ellipsoid shell. render first calls authorityShell, which has its own quad buffer and
 * draw call. It then sends debris blocks through the shared world geometry builder and ribbons
 * through its lightning-type buffer. Debris and shell share a 1.65 scale, and the retaliation
 * orbit radius of 16 sits inside the shell's 15 radius times that same scale.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CelestialHazards;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Orbiting debris blocks, attack ribbons and the pulsing retaliation shell. */
public final class WorldEffectsRenderer {
    /**
     * Reused memory for the shell buffer; SHELL is rebuilt over it each time the shell is drawn.
     */
    private static final ByteBufferBuilder SHELL_STORAGE = new ByteBufferBuilder(64 * 1024);
    private static BufferBuilder SHELL;

    private WorldEffectsRenderer() {
    }

    public static void render(final PortWorldFrame event) {
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The shell is drawn immediately in its own pass, before any debris or ribbons.
        authorityShell(event);
        final PortMesh.Builder source = PortWorldPass.geometry();
        final VertexConsumer consumer = source.getBuffer(RenderTypes.lightning());
        final com.mojang.blaze3d.vertex.PoseStack pose = PortRenderState.pose(event);
        pose.pushPose();
        final Vec3 camera = event.getCamera().position();
        pose.translate(-camera.x, -camera.y, -camera.z);
        try {
            for (final ClientEncounter.Entry entry : ClientEncounter.visible()) {
                final SnapshotPacket packet = entry.packet();
                // Entries more than 128 blocks from the player are skipped, and with no player
                // every entry is skipped.
                if (mc.player == null || mc.player.distanceToSqr(packet.anchor()) > 128d * 128d) continue;
                final double age = entry.attackAge(event.getPartialTick());
                final double windup = age - packet.timing().windup();
                // Moves the phase tick forward by the client ticks since the packet arrived,
                // capped at 20, so a late packet cannot push animations far ahead.
                final double ageTicks = packet.phaseTick() + Math.min(20L, ClientEncounter.clock() - entry.receivedAt()) + event.getPartialTick();
                final int count = ArchitectConfig.DEBRIS_COUNT.get();
                final boolean introducing = packet.phase() == Phase.INTRO || packet.phase().finale() || packet.retaliating();
                final boolean attacking = packet.attack() != Attack.NONE && age < packet.timing().windup() + packet.timing().active();
                // Debris and ribbons appear only during intro, finale or retaliation, or while an
                // attack is still inside its windup plus active window.
                if (!introducing && !attacking) continue;
                for (int index = 0; index < count; index++) {
                    final double time = entry.serverTime(event.getPartialTick());
                    // Successive indices are spaced about 137.5 degrees apart, and orbit at one of
                    // four speeds, from 0.006 to 0.012 radians per tick.
                    final double angle = index * 2.399963d + time * (0.006d + (index % 4) * 0.002d);
                    // Radius cycles 6 to 16.5 in steps of 1.5, and height cycles 1 to 11.2 in
                    // steps of 1.7, with a bob of up to 0.6.
                    final double radius = 6.0d + (index % 8) * 1.5d, profileY = 1.0d + (index % 7) * 1.7d + Math.sin(time * 0.045d + index) * 0.6d;
                    double y = profileY;
                    // During the intro the debris rises from the anchor to its orbit height over
                    // about 70 ticks.
                    if (packet.phase() == Phase.INTRO) y *= CinematicMath.smooth(ageTicks / 70d);
                    // In the finale the debris keeps climbing: by tick 320 it has risen an extra
                    // 4.5.
                    if (packet.phase().finale()) y += ageTicks / 640d * 9d;
                    // Retaliation replaces the orbit with a slower, fixed ring at radius 16, at
                    // one of nine heights from 4 to 16.8.
                    final double cleanupAngle = packet.retaliating() ? index * 2.399963d + time * 0.004d : angle;
                    final double cleanupY = packet.retaliating() ? 4.0d + (index % 9) * 1.6d : y;
                    final double cleanupRadius = packet.retaliating() ? 16d : radius;
                    // The %5 test comes first, so index 15 becomes a lantern rather than basalt.
                    final BlockState state = index % 5 == 0 ? WorldContent.EMBER_LANTERN.get().defaultBlockState() : index % 3 == 0 ? WorldContent.RELIC_BASALT.get().defaultBlockState() : WorldContent.ABYSSAL_STONE.get().defaultBlockState();
                    pose.pushPose();
                    // The 1.65 factor scales the whole orbit to match the shell scale.
                    pose.translate(packet.anchor().x + Math.cos(cleanupAngle) * cleanupRadius * 1.65d, packet.anchor().y + cleanupY * 1.65d, packet.anchor().z + Math.sin(cleanupAngle) * cleanupRadius * 1.65d);
                    pose.rotate(Axis.YP.rotation((float) cleanupAngle)); pose.rotate(Axis.XP.rotation((float) (time * 0.009d + index)));
                    // Blocks are 0.20 to 0.62 in size; the -0.5 shift puts the block's centre, not
                    // its corner, on the orbit point.
                    final float scale = (float) (0.20d + (index % 5) * 0.105d); pose.scale(scale, scale, scale); pose.translate(-0.5d, -0.5d, -0.5d);
                    // Lighting is taken at the anchor's block position for every debris block.
                    PortMesh.block(PortWorldPass.geometry(), pose, state,
                            mc.level, BlockPos.containing(packet.anchor()));
                    pose.popPose();
                }
                if (packet.attack() == Attack.STARFALL)
                    for (int index = 0; index < packet.marks().size(); index++) {
                        final Vec3 mark = packet.marks().get(index); final double impact = CelestialHazards.markImpact(index);
                        // Each mark's ribbon appears from 10 ticks before its impact time to 6
                        // ticks after. Its base falls 3 blocks per tick, so 10 ticks early it
                        // starts 30 blocks above the mark.
                        if (windup < impact - 10 || windup > impact + 6) continue; final double descent = Math.max(0d, (impact - windup) * 3d);
                        ribbon(consumer, pose, mark.add(0, descent, 0), mark.add(0, descent + 14, 0), 0.65d, 1f, 0.29f, 0.04f, 0.55f);
                    }
                if (packet.phase().finale() && ageTicks > 112 && ageTicks < 300) {
                    // Between ticks 112 and 300 a beam rises from 23 to 160 above the anchor; its
                    // width follows a half sine, from 0.4 up to 3.4 at about tick 206 and back
                    // down.
                    ribbon(consumer, pose, packet.anchor().add(0, 23, 0), packet.anchor().add(0, 160, 0), 0.40d + Math.sin((ageTicks - 112) / 188d * Math.PI) * 3d, 1f, 0.85f, 0.55f, 0.27f);
                }
            }
        } finally {
            pose.popPose();
        }
    }

    private static void authorityShell(final PortWorldFrame event) {
        // Returns before touching any render state when no visible encounter is retaliating.
        if (ClientEncounter.visible().stream().noneMatch(entry -> entry.packet().retaliating()))
            return;
        final com.mojang.blaze3d.vertex.PoseStack pose = PortRenderState.pose(event);
        final Vec3 camera = event.getCamera().position();
        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);
        try {
            PortGraphics.enableDepthTest();
            PortGraphics.depthMask(false);
            PortGraphics.enableBlend();
            PortGraphics.defaultBlendFunc();
            PortGraphics.disableCull();
            PortGraphics.positionColor();
            SHELL = new BufferBuilder(SHELL_STORAGE, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (final ClientEncounter.Entry entry : ClientEncounter.visible())
                if (entry.packet().retaliating()) {
                    final Vec3 center = entry.packet().anchor();
                    pose.pushPose();
                    // The shell is centred above the anchor at RigScale.world(11) and uses the
                    // same 1.65 scale as the debris.
                    pose.translate(center.x, center.y + RigScale.world(11), center.z);
                    pose.scale(1.65f, 1.65f, 1.65f);
                    // The size swings 2.5% either way over time, so the shell breathes.
                    final double pulse = 1d + 0.025d * Math.sin(ClientEncounter.clock() * 0.07d);
                    // Twelve latitude bands from pole to pole and 32 longitude sectors give 384
                    // quads for each retaliating entry.
                    for (int band = 0; band < 12; band++)
                        for (int sector = 0; sector < 32; sector++) {
                            final double first = sector * Math.PI / 16d, next = (sector + 1) * Math.PI / 16d;
                            final double low = -Math.PI / 2d + band * Math.PI / 12d, high = low + Math.PI / 12d;
                            point(SHELL, pose, first, low, pulse);
                            point(SHELL, pose, next, low, pulse);
                            point(SHELL, pose, next, high, pulse);
                            point(SHELL, pose, first, high, pulse);
                        }
                    pose.popPose();
                }
            PortRenderState.draw(SHELL);
        } finally {
            pose.popPose();
            PortGraphics.depthMask(true);
            PortGraphics.enableCull();
            PortGraphics.disableBlend();
        }
    }

    private static void ribbon(final VertexConsumer consumer, final com.mojang.blaze3d.vertex.PoseStack pose,
                               final Vec3 a, final Vec3 b, final double width, final float red, final float green,
                               final float blue, final float alpha) {
        final Vec3 direction = b.subtract(a).normalize();
        // For a vertical ribbon the cross product is zero, so the fallback sets side to the x
        // axis; up is then (1,0,0)×(0,1,0) = (0,0,1). Starfall ribbons always take this path.
        Vec3 side = direction.cross(new Vec3(0, 1, 0)).normalize();
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        final Vec3 up = side.cross(direction).normalize();
        for (final Vec3 axis : new Vec3[]{side.scale(width), up.scale(width)})
            for (final Vec3 point : new Vec3[]{a.add(axis), b.add(axis), b.subtract(axis), a.subtract(axis)}) consumer.addVertex(pose.last().pose(), (float) point.x, (float) point.y, (float) point.z).setColor(red, green, blue, alpha);
    }

    private static void point(final VertexConsumer buffer, final com.mojang.blaze3d.vertex.PoseStack pose,
                              final double longitude, final double latitude, final double pulse) {
        // An ellipsoid 15 across horizontally and 12.5 tall, scaled by pulse, in a dark red at
        // very low alpha.
        buffer.addVertex(pose.last().pose(), (float) (15d * Math.cos(latitude) * Math.cos(longitude) * pulse), (float) (12.5d * Math.sin(latitude) * pulse), (float) (15d * Math.cos(latitude) * Math.sin(longitude) * pulse)).setColor(0.42f, 0.025f, 0.07f, 0.075f);
    }
}
