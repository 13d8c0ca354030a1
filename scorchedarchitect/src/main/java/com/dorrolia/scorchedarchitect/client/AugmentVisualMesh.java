/*
 * Draws the visuals for HorizonArrowEntity as hand-built geometry: double-sided quads, lines,
 * arcs, shaded spheres and ring sigils, all textured with the centre of one white texture so
 * vertex colour gives the tint. draw takes one of three paths. Style 103 visual-only effects go to
 * RelicItemMesh.renderGhost. Other visual-only effects are picked by augmentStyle and grow or fade
 * over visualLife. Live projectiles are aimed along visualDirection and shaped by augmentMask
 * bits. Each path pushes and pops the pose stack in balanced pairs, so the caller's transform is
 * unchanged afterwards.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class AugmentVisualMesh {
    /**
     * Every vertex samples UV (0.5, 0.5) of this texture, so the per-vertex colour and alpha
     * decide what is seen.
     */
    static final Identifier WHITE = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png");
    private AugmentVisualMesh() {}
    /**
     * Each corner is sent twice: once in the given order and once reversed, so the face shows from
     * both sides. The normal is always (0,1,0) in the current pose, whatever the quad's real
     * facing.
     */
    private static void quad(PoseStack p, VertexConsumer v, double[][] q, float r, float g, float b, float a) {
        for (int side = 0; side < 2; ++side) for (int j = 0; j < 4; ++j) {
            double[] x = q[side == 0 ? j : 3 - j];
            v.addVertex(p.last().pose(), (float) x[0], (float) x[1], (float) x[2]).setColor(r,g,b,a).setUv(0.5F,0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(p.last(),0,1,0);
        }
    }
    /**
     * The perpendicular (u, w) is the unit normal of the segment in the XY plane times width, so
     * the strip is 2*width thick and Z plays no part in it. For (0,0)→(1,0) with width .02, u=0
     * and w=.02, giving y from -.02 to .02. The length floor of .001 keeps a zero-length or Z-only
     * segment from dividing by zero.
     */
    private static void line(PoseStack p, VertexConsumer v, double x, double y, double z, double X, double Y, double Z, double width, float r, float g, float b, float a) {
        double dx=X-x, dy=Y-y, l=Math.max(.001, Math.hypot(dx, dy)); double u=-dy/l*width, w=dx/l*width;
        quad(p,v,new double[][]{{x+u,y+w,z},{X+u,Y+w,Z},{X-u,Y-w,Z},{x-u,y-w,z}},r,g,b,a);
    }
    /**
     * Fills the band between radius-width and radius in the XY plane at z=depth, with angles in
     * radians. It uses 12 segments per radian, and at least 2. A full 2π ring gets 75 segments.
     * Using abs lets end be less than start, so the arc sweeps backward.
     */
    private static void arc(PoseStack p, VertexConsumer v, double radius, double width, double start, double end, double depth, float r, float g, float b, float alpha) {
        int n = Math.max(2, (int) (Math.abs(end-start)*12));
        for (int i = 0; i < n; ++i) {
            double a = start + (end-start)*i/n, c = start + (end-start)*(i+1)/n;
            quad(p,v,new double[][]{
                {Math.cos(a)*radius, Math.sin(a)*radius, depth}, {Math.cos(c)*radius, Math.sin(c)*radius, depth},
                {Math.cos(c)*(radius-width), Math.sin(c)*(radius-width), depth}, {Math.cos(a)*(radius-width), Math.sin(a)*(radius-width), depth}
            }, r,g,b,alpha);
        }
    }
    /**
     * Latitude runs from the equator with +Y as the pole axis, so ±π/2 collapses the ring radius
     * to zero at the poles.
     */
    private static double[] spherePoint(double latitude, double longitude, double radius) {
        double ring = Math.cos(latitude) * radius;
        return new double[]{Math.cos(longitude) * ring, Math.sin(latitude) * radius, Math.sin(longitude) * ring};
    }
    /**
     * Builds a 12×24 latitude/longitude grid of 288 quads. Each cell is darkened by a shade taken
     * at its centre, ranging from 0.55 (where the turbulence term is zero or negative) to 1.0.
     */
    private static void star(PoseStack p, VertexConsumer v, double radius, float red, float green, float blue, float alpha) {
        int bands = 12, slices = 24;
        for (int y = 0; y < bands; ++y) {
            double la = -Math.PI / 2 + Math.PI * y / bands, lb = -Math.PI / 2 + Math.PI * (y + 1) / bands;
            for (int x = 0; x < slices; ++x) {
                double a = Math.PI * 2 * x / slices, b = Math.PI * 2 * (x + 1) / slices;
                double sampleLatitude = (la+lb)*0.5, sampleLongitude = (a+b)*0.5;
                double turbulence = Math.sin(sampleLatitude)*0.55 + Math.cos(sampleLongitude-0.65)*Math.cos(sampleLatitude)*0.75;
                float shade = (float) (0.55 + 0.45*Math.max(0.0, turbulence));
                quad(p,v,new double[][]{spherePoint(la,a,radius),spherePoint(la,b,radius),spherePoint(lb,b,radius),spherePoint(lb,a,radius)},red*shade,green*shade,blue*shade,alpha);
            }
        }

        // Only dark stars get the five orange flare strips, 0.4π apart in longitude. Each strip
        // has nine segments climbing from latitude -1.15 to 1.10. The strips wobble by up to ±0.09
        // rad and sit at radius*1.006, just above the surface quads.
        if (red < 0.2F) for (int flare = 0; flare < 5; ++flare) {
            for (int segment = 0; segment < 9; ++segment) {
                double la = -1.15 + segment*0.25, lb = la + 0.25;
                double longitude = flare*Math.PI*0.4 + Math.sin(segment*1.7+flare)*0.09;
                double nextLongitude = flare*Math.PI*0.4 + Math.sin((segment+1)*1.7+flare)*0.09;
                quad(p,v,new double[][]{
                    spherePoint(la,longitude-0.012,radius*1.006),spherePoint(la,longitude+0.012,radius*1.006),
                    spherePoint(lb,nextLongitude+0.012,radius*1.006),spherePoint(lb,nextLongitude-0.012,radius*1.006)
                },1.0F,0.36F,0.025F,alpha*0.9F);
            }
        }
    }

    /**
     * built (0..1) reveals the sigil step by step. The outer arc sweeps 2π*built. The inner arc
     * runs the opposite way from -.22. There are floor(12*built) ticks 30° apart and
     * floor(4*built) diamonds 90° apart. For example, built=0.5 gives a half circle, 6 ticks and 2
     * diamonds. The small z offsets layer these parts without overlap.
     */
    private static void sigil(PoseStack p, VertexConsumer v, double radius, double built, float r, float g, float b, float a) {
        double end = Math.PI * 2 * Math.min(1, built);
        arc(p,v,radius,.025,0,end,0,r,g,b,a); arc(p,v,radius*.84,.018,-.22,-.22-end,.002,r,g,b,a*.65F);
        for (int i = 0; i < (int) (12*built); ++i) { double t = i*Math.PI/6; line(p,v,Math.cos(t)*radius*.88,Math.sin(t)*radius*.88,.003,Math.cos(t)*radius*.98,Math.sin(t)*radius*.98,.003,.016,r,g,b,a); }
        for (int i = 0; i < (int) (4*built); ++i) { p.pushPose(); p.rotate(Axis.ZP.rotationDegrees(90*i)); double x=radius*.52, s=radius*.13; line(p,v,x-s,0,.004,x,s,.004,.02,r,g,b,a); line(p,v,x,s,.004,x+s,0,.004,.02,r,g,b,a); line(p,v,x+s,0,.004,x,-s,.004,.02,r,g,b,a); line(p,v,x,-s,.004,x-s,0,.004,.02,r,g,b,a); p.popPose(); }
    }

    public static void draw(HorizonArrowEntity e, float partial, PoseStack p, PortVertexSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        // The player's own live arrow is skipped in first person while it is within 2.5 blocks of
        // the eye (squared distance 6.25).
        if (!e.visualOnly() && e.getOwner() == mc.player && mc.player != null && mc.options.getCameraType().isFirstPerson() && e.getPosition(partial).distanceToSqr(mc.player.getEyePosition(partial)) < 6.25) return;
        // Style 103 is turned by yaw then pitch and scaled uniformly by visualSize before the
        // ghost mesh draws it.
        if (e.visualOnly() && e.augmentStyle() == 103) {
            double age0 = e.tickCount + partial;
            p.pushPose(); p.rotate(Axis.YP.rotationDegrees(e.getYRot())); p.rotate(Axis.XP.rotationDegrees(e.getXRot()));
            float s=e.visualSize(); p.scale(s,s,s); RelicItemMesh.renderGhost(age0, e.visualLife(), p, buffers); p.popPose(); return;
        }
        // t is the fraction of visualLife used so far (always 0 for projectiles). Alpha stays at 1
        // until t=0.8, then falls linearly: for example, t=0.9 gives 0.5.
        int mask = e.augmentMask(), kind = e.augmentStyle(); double age = e.tickCount + partial, t = e.visualOnly() ? Math.min(1, age / e.visualLife()) : 0; float alpha = (float) Math.min(1,(1-t)*5);
        VertexConsumer v = buffers.getBuffer(RenderTypes.entityTranslucentEmissive(WHITE));
        p.pushPose();
        if (e.visualOnly()) {
            double radius = e.visualSize();
            p.rotate(Axis.YP.rotationDegrees(-e.getYRot()));
            switch (kind) {
                case 100: case 107: {
                    // The slash head moves from -2.6 to 1.0 rad during the first 1/3.5 of life.
                    // Its trailing length 1.3(1-t) shrinks, and its width thins from .145 to .015.
                    // Kind 107 is blue; 100 is orange.
                    p.rotate(Axis.ZP.rotationDegrees(kind == 100 ? -28 : 35)); double sweep = -2.6 + Math.min(1, t*3.5)*3.6;
                    arc(p,v,radius,.13*(1-t)+.015,sweep-1.3*(1-t),sweep,0,kind==107?.25F:1,kind==107?.8F:.55F,kind==107?1:.12F,alpha);
                    arc(p,v,radius-.05,.025,sweep-.5,sweep,.015,1,.95F,.72F,alpha); break;
                }
                case 101: {
                    // The solid dark core grows over 10 ticks. The translucent consumer is
                    // requested again after each solid draw before more emissive geometry is
                    // added. The core's red of .035 adds flares; the small bright star has red 1,
                    // so it has none.
                    double grow = Math.min(1, age / 10), spin = age * .055; p.rotate(Axis.YP.rotation((float) spin));
                    star(p, buffers.getBuffer(RenderTypes.entitySolid(WHITE)), radius * .45 * grow, .035F, .025F, .06F, 1); v=buffers.getBuffer(RenderTypes.entityTranslucentEmissive(WHITE));
                    for (int i = 0; i < 3; ++i) { p.pushPose(); p.rotate(Axis.YP.rotationDegrees(i*60)); p.rotate(Axis.XP.rotationDegrees(38 + i*47)); arc(p,v,radius*grow,.035,spin,spin+Math.PI*1.55,0,1,.3F,.025F,alpha); p.popPose(); }
                    star(p, v, radius * .12, 1, .88F, .36F, alpha); break;
                }
                case 102: case 105: {
                    // The sigil is laid flat. Kind 105 is fully built and expands as t^0.35, fast
                    // at first (t=0.1 gives about 0.45). Kind 102 keeps its size and draws itself
                    // in over 8 ticks.
                    p.rotate(Axis.XP.rotationDegrees(90)); double grow = kind==105 ? Math.pow(t,.35) : 1;
                    sigil(p,v,radius*grow,kind==105?1:Math.min(1,age/8),kind==105?1:.25F,kind==105?.45F:.8F,kind==105?.08F:1,alpha);
                    if (kind==105) arc(p,v,radius*grow*.7,.06,0,Math.PI*2,.02,1,.9F,.45F,alpha*.5F); break;
                }
                case 104: p.rotate(Axis.ZP.rotation((float) (age*.02))); sigil(p,v,radius,Math.min(1,age/6),1,.4F,.06F,alpha); break;
                case 106: {
                    sigil(p,v,radius,1,.25F,.85F,1,alpha);
                    // Six spokes 60° apart reach from the rim to 0.6 beyond it as t goes to 1.
                    for (int i = 0; i < 6; ++i) { double a=i*Math.PI/3; line(p,v,Math.cos(a)*radius,Math.sin(a)*radius,0,Math.cos(a)*(radius+t*.6),Math.sin(a)*(radius+t*.6),0,.025,1,.9F,.6F,alpha); } break;
                }
                case 108: {
                    // Three full rings turned 60° apart about X make a cage that expands as t^0.3.
                    // The core star shrinks from .25 to nothing.
                    double grow = Math.pow(t,.3);
                    for (int i = 0; i < 3; ++i) { p.pushPose(); p.rotate(Axis.XP.rotationDegrees(i*60)); arc(p,v,radius*grow,.05,0,Math.PI*2,0,1,.4F,.035F,alpha); p.popPose(); }
                    star(p,v,.25*(1-t),1,.95F,.7F,alpha); break;
                }
                case 114: {
                    double grow = Math.min(1,age/12), spin = age*.012;
                    VertexConsumer matter = buffers.getBuffer(RenderTypes.entitySolid(WHITE));
                    // Because width equals radius, the inner edge is at radius 0, so this is a
                    // filled dark disc drawn slightly behind the sigils.
                    arc(p,matter,radius*.79,radius*.79,0,Math.PI*2,-.01,.035F,.015F,.07F,1);
                    v=buffers.getBuffer(RenderTypes.entityTranslucentEmissive(WHITE));
                    p.pushPose();p.rotate(Axis.ZP.rotation((float)spin));sigil(p,v,radius,grow,1,.55F,.12F,alpha);p.popPose();
                    // The inner sigil at 0.72 scale turns the opposite way at 0.7 times the speed
                    // of the outer one.
                    p.pushPose();p.rotate(Axis.ZP.rotation((float)(-spin*.7)));sigil(p,v,radius*.72,grow,.62F,.35F,1,alpha*.8F);p.popPose();
                    for(int i=0;i<4;++i){double a=i*Math.PI*.5;line(p,v,Math.cos(a)*radius*.84,Math.sin(a)*radius*.84,.02,Math.cos(a)*radius*1.12,Math.sin(a)*radius*1.12,.02,.035,1,.9F,.5F,alpha);}
                    break;
                }
            }
        } else {
            Vec3 d = e.visualDirection();
            // Yaw from atan2(x, z) and pitch from the vertical slope turn local +Z onto the flight
            // direction.
            p.rotate(Axis.YP.rotation((float) Math.atan2(d.x, d.z))); p.rotate(Axis.XP.rotation((float) -Math.atan2(d.y, Math.hypot(d.x, d.z))));
            // Bit 9 gives a crescent unless the lance bit (value 2) is set. Kind 3 shows the
            // crescent even with the lance bit. Bit 7 switches the tint from cyan to molten
            // orange.
            boolean crescent = (mask & (1<<9)) != 0 && ((mask & 2) == 0 || kind == 3), lance = (mask & 2) != 0, molten = (mask & (1<<7)) != 0;
            float r = molten ? 1 : .28F, g = molten ? .46F : .85F, b = molten ? .06F : 1;
            if (kind == 2) {
                // Kind 2 is a spinning solid star of radius .5 whose red of .12 adds flares,
                // ringed by three arcs of 4 rad each.
                p.rotate(Axis.YP.rotation((float) (age * .15))); star(p, buffers.getBuffer(RenderTypes.entitySolid(WHITE)), .5, .12F, .025F, .01F, 1);
                v=buffers.getBuffer(RenderTypes.entityTranslucentEmissive(WHITE));for(int i=0;i<3;++i){p.pushPose();p.rotate(Axis.YP.rotationDegrees(i*60));arc(p,v,.54,.07,age*.1,age*.1+4,0,1,.35F,.02F,.9F);p.popPose();}
            } else if (crescent) {
                p.rotate(Axis.XP.rotationDegrees(90)); arc(p,v,1.05,.13,-.2,Math.PI+.2,0,r,g,b,.86F); arc(p,v,.97,.025,0,Math.PI,.012,1,.95F,.7F,1);
            } else {
                // The default dart is two crossed diamond blades, tipped at +length with the back
                // point at -0.4*length. The lance is longer and wider.
                double length = lance ? 1.5 : .65, width = lance ? .085 : .065;
                for (int edge = 0; edge < 2; ++edge) { p.pushPose(); p.rotate(Axis.ZP.rotationDegrees(edge*90));
                    quad(p,v,new double[][]{{0,0,length},{width,0,0},{0,0,-length*.4},{-width,0,0}},1,.9F,.58F,1);
                    quad(p,v,new double[][]{{0,width,0},{0,0,length},{0,-width,0},{0,0,-length*.4}},r,g,b,.95F); p.popPose(); }
            }
            // The tail streak is drawn in two perpendicular planes. Its length is 2.8 for kind 2,
            // 2 for a lance, and 1.2 otherwise.
            double tail = kind == 2 ? 2.8 : lance ? 2 : 1.2;
            for (int edge = 0; edge < 2; ++edge) { p.pushPose(); p.rotate(Axis.ZP.rotationDegrees(edge*90)); quad(p,v,new double[][]{{-.035,0,.1},{.035,0,.1},{.015,0,-tail},{-.015,0,-tail}},r,g,b,.55F); p.popPose(); }
            if ((mask & (1<<4)) != 0) {
                // Bit 4 adds a spinning 4-rad ring of radius .2 around the arrow's axis.
                p.rotate(Axis.ZP.rotation((float) (age*.25))); arc(p,v,.2,.025,0,4,0,1,.65F,.2F,.8F);
            }
        }
        // This pairs with the pushPose before the branches. Every inner push inside the branches
        // is already popped.
        p.popPose();
    }
}
