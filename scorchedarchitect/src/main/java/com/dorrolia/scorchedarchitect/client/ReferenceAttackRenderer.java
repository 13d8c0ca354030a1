/*
 * Draws the per-frame telegraphs and effects for the boss's reference attacks. render returns
 * early unless ReferenceAttackMotion owns the current attack. Otherwise it measures time as local,
 * meaning ticks since the windup ended, and branches on the attack. Each branch builds lines,
 * rings, quads and boxes with the static helpers, mostly into the INK consumer. The furnace branch
 * borrows a translucent block-atlas consumer, then reacquires INK. FLAME_TICKS is the only state
 * kept between frames; it limits particle spawning to once per game tick for each boss.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.core.WeaponRig;
import com.dorrolia.scorchedarchitect.entity.CinderNodeEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Render-time geometry for the reference attack motions. */
public final class ReferenceAttackRenderer {
    private ReferenceAttackRenderer() {}
    /**
     * Maps each boss to the last game tick its flame particles were spawned. Weak keys let an
     * entry go once nothing else holds the boss.
     */
    private static final Map<ScorchedArchitectEntity, Long> FLAME_TICKS = new WeakHashMap<>();
    static final Identifier WHITE = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png");
    /**
     * Every line, ring and quad below is drawn with this render type over the WHITE texture.
     */
    static final RenderType INK = TelegraphRenderTypes.light(WHITE);
    static final float[] GOLD = {1F, 0.57F, 0.16F}, PALE = {1F, 0.91F, 0.62F}, SAFE = {0.25F, 0.8F, 0.76F};

    /**
     * Writes one corner: the position is transformed by the current pose, then colour and alpha,
     * UV, no overlay, a fixed light value and an upward normal.
     */
    static void vertex(PoseStack p, VertexConsumer l, Vec3 v, float u, float y, float[] c, float a){
        l.addVertex(p.last().pose(),(float)v.x,(float)v.y,(float)v.z).setColor(c[0],c[1],c[2],a).setUv(u,y).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(p.last(),0,1,0);
    }
    /**
     * Emits four corners in the given order with UVs (0,0), (1,0), (1,1), (0,1), so callers must
     * pass a, b, c, d in order around the quad.
     */
    static void quad(PoseStack p, VertexConsumer l, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] color, float alpha){
        vertex(p,l,a,0,0,color,alpha); vertex(p,l,b,1,0,color,alpha); vertex(p,l,c,1,1,color,alpha); vertex(p,l,d,0,1,color,alpha);
    }
    /**
     * Draws a segment as two quads crossed at right angles, offset by side and top, so it has
     * thickness from most view angles; width is the half-thickness.
     */
    static void line(PoseStack p, VertexConsumer l, Vec3 a, Vec3 b, double width, float[] color, float alpha) {
        Vec3 direction = b.subtract(a).normalize(); Vec3 side = direction.cross(new Vec3(0,1,0));
        // Crossing with straight up gives a short side when the segment is near vertical;
        // lengthSqr below 0.01 means within about 5.7 degrees, and then the X axis is used
        // instead.
        if (side.lengthSqr() < 0.01) side = new Vec3(1,0,0); side = side.normalize().scale(width); Vec3 top = direction.cross(side).normalize().scale(width);
        for (Vec3 offset : new Vec3[]{side, top}) quad(p,l,a.add(offset),b.add(offset),b.subtract(offset),a.subtract(offset),color,alpha);
    }
    /**
     * Builds u and v perpendicular to the axis, with the same near-vertical fallback as line. It
     * then draws 64 band quads of PI/32 each, from radius-width to radius+width; spin rotates
     * where the segments start.
     */
    static void ring(PoseStack p, VertexConsumer l, Vec3 center, Vec3 axis, double radius, double width, float[] color, float alpha, double spin) {
        Vec3 n = axis.normalize(); Vec3 u = n.cross(new Vec3(0,1,0)); if (u.lengthSqr() < 0.01) u = new Vec3(1,0,0); u = u.normalize(); Vec3 v = n.cross(u).normalize();
        for (int segment = 0; segment < 64; segment++) {
            double a0 = segment * Math.PI / 32.0 + spin, a1 = (segment + 1) * Math.PI / 32.0 + spin;
            Vec3 x0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0))), x1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            quad(p,l,center.add(x0.scale(radius-width)),center.add(x1.scale(radius-width)),center.add(x1.scale(radius+width)),center.add(x0.scale(radius+width)),color,alpha);
        }
    }
    static Vec3 world(ScorchedArchitectEntity boss, CinematicMath.Point p){return boss.authoredWorld(p);}
    /**
     * Projects an authored point onto the arena floor, 0.16 above the anchor height, so floor
     * markings sit just over the ground.
     */
    static Vec3 ground(ScorchedArchitectEntity boss, CinematicMath.Point p){Vec3 w=world(boss,p);return new Vec3(w.x,boss.arenaAnchor().y+0.16,w.z);}
    /**
     * Raycasts against block colliders, ignoring fluids, and returns the hit point, or b itself
     * when nothing is hit.
     */
    static Vec3 clip(ScorchedArchitectEntity boss, Vec3 a, Vec3 b){BlockHitResult hit=boss.level().clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,boss));return hit.getType()==HitResult.Type.MISS?b:hit.getLocation();}
    /**
     * Draws a unit box centred on c. The final translate by -0.5 centres the 0..1 box before the
     * yaw and scale act on it; iron picks the iron texture over blackstone bricks.
     */
    static void block(PoseStack p, PortVertexSource buffer, Vec3 c, double sx, double sy, double sz, double yaw, boolean iron){p.pushPose();p.translate(c.x,c.y,c.z);p.rotate(Axis.YP.rotation((float)yaw));p.scale((float)sx,(float)sy,(float)sz);p.translate(-.5,-.5,-.5);AshfallMeshes.box(p,buffer,Identifier.fromNamespaceAndPath("minecraft",iron?"textures/block/iron_block.png":"textures/block/polished_blackstone_bricks.png"),0,0,0,1,1,1,15728880);p.popPose();}

    public static void render(ScorchedArchitectEntity boss, PoseStack p, PortVertexSource buffer, float partial) {
        Attack attack = boss.attack(); if (!ReferenceAttackMotion.owns(attack)) return;
        // local is negative during windup and reaches 0 when the active phase begins.
        double age = boss.attackAge(partial), local = age - boss.windup(); Attack.Timing timing = boss.attackTiming();
        if (age >= timing.total()) return; CinematicMath.Point target = new CinematicMath.Point(boss.aimLocalX(), 0, boss.aimLocalZ()); int hand = boss.referenceHand();
        // A negative hand stops drawing for every attack except the conduits.
        if (hand < 0 && attack != Attack.ECLIPSE_CONDUITS) return;
        VertexConsumer l = buffer.getBuffer(INK);
        // Eased fraction of recovery already elapsed, subtracted from 1. Math.max(1, ...) avoids
        // dividing by zero when recovery is 0. For example, with recovery 20 and local =
        // active+10, this is 1-ease(0.5).
        double fade = 1-ReferenceAttackMotion.ease((local-timing.active())/Math.max(1,timing.recovery()));
        // Conduit visuals stop at local 220; between 40 and 200 the node lines thicken and
        // brighten.
        if (attack == Attack.ECLIPSE_CONDUITS && local < 220) {
            Vec3 core = boss.coreStrikePoint(); boolean convergence = local >= 40 && local <= 200;
            // Finds this boss's live cinder nodes near its bounding box, inflated by 100.
            for (CinderNodeEntity node : boss.level().getEntitiesOfClass(CinderNodeEntity.class,boss.getBoundingBox().inflate(100),candidate->candidate.owner()==boss&&!candidate.isRemoved())) {
                Vec3 from = node.position().add(0,0.7,0); line(p,l,from,core,convergence?.09:.025,SAFE,convergence?.6f:.25f); ring(p,l,from,core.subtract(from),1.5,.055,SAFE,.8f,age*.04);
                // Three packets per node, spaced a third apart, travel toward the core with a
                // 20-tick cycle. At local 50 they sit at 0.5, 0.83 and 0.17 of the way.
                if(convergence)for(int j=0;j<3;j++){double u=((local%20)/20+j/3.0)%1;Vec3 packet=from.lerp(core,u);ring(p,l,packet,core.subtract(from),.3,.08,PALE,.9f,age*.03);}
            }
            // Core ring radius pulses between 2.8 and 3.2.
            ring(p,l,core,new Vec3(0,1,0),3+.2*Math.sin(age*.2),.07,SAFE,convergence?.7f:.25f,age*.02);
        } else if (attack == Attack.SOVEREIGNS_RECALL) {
            // Launch and landing spots come from the blade pose at windup and 14 ticks later, so
            // the path stays fixed for the whole attack.
            WeaponRig.Pose launch = ReferenceAttackMotion.recallBlade(hand,boss.windup(),timing,target), landed = ReferenceAttackMotion.recallBlade(hand,boss.windup()+14,timing,target);
            Vec3 a = ground(boss,launch.at()), b = ground(boss,landed.at());
            // The path and its two side rails show before 14 and from 42 to 68. Sparkles scroll
            // forward before 42 and backward after; the double modulo keeps negative values within
            // 0..9.
            if(local<14||(local>=42&&local<68)){line(p,l,a,b,.055,GOLD,.7f);Vec3 side=b.subtract(a).normalize().cross(new Vec3(0,1,0)).scale(2);line(p,l,a.add(side),b.add(side),.025,GOLD,.5f);line(p,l,a.subtract(side),b.subtract(side),.025,GOLD,.5f);for(int i=1;i<9;i++){double sparkleU=((((i+(local>=42?-age:age)*.07)%9)+9)%9)/9;ring(p,l,a.lerp(b,sparkleU),new Vec3(0,1,0),.3,.045,PALE,.5f,age*.03);}}
            if(local>=14&&local<54){ring(p,l,b,new Vec3(0,1,0),3,.06,GOLD,.8f,0);ring(p,l,world(boss,landed.at()),new Vec3(0,1,0),1.5,.035,PALE,.5f,age*.1);}
            // Four past blade segments, 0.8 ticks apart, are each joined to the current segment;
            // alpha falls 0.32, 0.24, 0.16, 0.08.
            if((local>=0&&local<14)||(local>=54&&local<68)){SwordMotion.Segment now=SwordMotion.segmentOf(ReferenceAttackMotion.recallBlade(hand,age,timing,target));for(int trail=1;trail<=4;trail++){SwordMotion.Segment old=SwordMotion.segmentOf(ReferenceAttackMotion.recallBlade(hand,age-trail*.8,timing,target));quad(p,l,world(boss,old.heel()),world(boss,old.tip()),world(boss,now.tip()),world(boss,now.heel()),GOLD,.08f*(5-trail));}}
        } else if (attack == Attack.ORBITING_CINDERS) {
            if(boss.referenceInterrupted()||local>=timing.active())return;
            Vec3 ring=ground(boss,ReferenceAttackMotion.target(target)); ring(p,l,ring,new Vec3(0,1,0),13.2,.045,GOLD,.45f,age*.02);
            CinematicMath.Point swordAt=ReferenceAttackMotion.grounded(hand,target); Vec3 sword=world(boss,swordAt).add(0,4,0); ring(p,l,sword,new Vec3(0,1,0),3.4,.06,SAFE,.65f,age*.03);
            // A node gets a tracer to the target only in the 18 ticks before its firing time.
            for(CinderNodeEntity node:boss.level().getEntitiesOfClass(CinderNodeEntity.class,boss.getBoundingBox().inflate(100),candidate->candidate.owner()==boss)){double fire=ReferenceAttackMotion.nodeFire(node.index())-local; if(fire>=0&&fire<=18){Vec3 from=node.position().add(0,.7,0);line(p,l,from,world(boss,ReferenceAttackMotion.target(target)).add(0,.5,0),.025,GOLD,.45f);}}
        } else if (attack == Attack.FURNACE_SWEEP) {
            // heading is the aim direction in the boss's local frame. range is the aim distance
            // clamped between 6 and reach-1: an aim at (8,0,6) with reach 15 gives 10, while a
            // distance of 3 gives 6.
            double heading=Math.atan2(target.z(),target.x()); double angle=ReferenceAttackMotion.furnaceAngle(local); double floor=.1; double reach=ReferenceAttackMotion.furnaceReach(target);
            double range=Math.max(6,Math.min(reach-1,Math.hypot(target.x(),target.z())));
            // For the first 4 ticks, the sweep's edges are marked 41 degrees either side of the
            // heading, from radius 2.8 out to reach.
            if(local<4)for(double edge:new double[]{-41,41}){double radians=heading+Math.toRadians(edge);line(p,l,ground(boss,new CinematicMath.Point(Math.cos(radians)*2.8,0,Math.sin(radians)*2.8)),ground(boss,new CinematicMath.Point(Math.cos(radians)*reach,0,Math.sin(radians)*reach)),.08,GOLD,.65f);}
            if(ReferenceAttackMotion.furnaceLive(local)){
                Vec3 source=boss.coreStrikePoint(); long gameTick=boss.level().getGameTime();
                // Spawn particles at most once per game tick for each boss, regardless of frame rate.
                if(FLAME_TICKS.getOrDefault(boss,-1L)!=gameTick){FLAME_TICKS.put(boss,gameTick);for(int j=0;j<24;j++){double u=(j+.5)/24;double particleAngle=heading+angle+Math.sin((j*2.399)+gameTick*.2)*.11;Vec3 target2=ground(boss,new CinematicMath.Point(Math.cos(particleAngle)*range,0,Math.sin(particleAngle)*range)).add(0,.7,0);Vec3 at=source.lerp(target2,u);Vec3 velocity=target2.subtract(source).normalize().scale(.18+.25*u);boss.level().addParticle(ParticleTypes.FLAME,at.x+Math.sin(j+gameTick)*u,at.y,at.z+Math.cos(j+gameTick)*u,velocity.x,velocity.y+.05,velocity.z);if(j%6==0)boss.level().addParticle(ParticleTypes.SMALL_FLAME,at.x,at.y+.3,at.z,velocity.x*.6,.08,velocity.z*.6);}}
                TextureAtlasSprite flameSprite=Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(Identifier.fromNamespaceAndPath("minecraft","block/fire_0"));
                // Flame sprites need the block atlas, so they use a separate translucent consumer;
                // the camera position turns each billboard to face the viewer.
                VertexConsumer flame=buffer.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)); Vec3 camera=Minecraft.getInstance().gameRenderer.mainCamera().position();
                // Seven lanes across 18 degrees, with eight scrolling layers each, give 56
                // billboards. Alpha is 0.38·sin(πu), so it is zero at both ends and peaks
                // mid-path, and height grows with u.
                for(int lane=0;lane<7;lane++)for(int layer=0;layer<8;layer++){double u=(layer/8.0+age*.037+lane*.019)%1;double laneAngle=heading+angle+((lane/6.0)-.5)*Math.toRadians(18);Vec3 to=ground(boss,new CinematicMath.Point(Math.cos(laneAngle)*range,0,Math.sin(laneAngle)*range)).add(0,.25,0);Vec3 at=source.lerp(to,u);Vec3 across=camera.subtract(at).cross(new Vec3(0,1,0)).normalize().scale(.55+u*.9);Vec3 up=new Vec3(0,1+u*2.1,0);float alpha=(float)(.38*Math.sin(Math.PI*u));vertex(p,flame,at.subtract(across),flameSprite.getU0(),flameSprite.getV1(),PALE,alpha);vertex(p,flame,at.add(across),flameSprite.getU1(),flameSprite.getV1(),PALE,alpha);vertex(p,flame,at.add(across).add(up),flameSprite.getU1(),flameSprite.getV0(),PALE,alpha);vertex(p,flame,at.subtract(across).add(up),flameSprite.getU0(),flameSprite.getV0(),PALE,alpha);}
                // The remaining lines go back into the INK consumer instead of the flame one.
                l=buffer.getBuffer(INK);
                // Fourteen rays span -9 to +9 degrees, each clipped to blocks and drawn as eight
                // wobbling steps, with rays 0, 5 and 10 pale. The outer rays 0 and 13 also get
                // edge lines, plus a faint edge at full reach from the angle 8 ticks earlier.
                for(int i=0;i<14;i++){double lane=(i/13.0-.5)*Math.toRadians(18), a=heading+angle+lane; Vec3 endPoint=ground(boss,new CinematicMath.Point(Math.cos(a)*range,floor,Math.sin(a)*range)).add(0,.4,0);endPoint=clip(boss,source,endPoint);Vec3 prev=source;for(int n=1;n<=8;n++){double u=n/8.0;Vec3 tween=source.lerp(endPoint,u).add(Math.sin(age*.65+i*1.7-n)*.35*u,Math.sin(age*.8+i-n*.9)*.24*u,0);line(p,l,prev,tween,.08+.06*Math.sin(age*.8+i+n),i%5==0?PALE:GOLD,.06f);prev=tween;}Vec3 sleeve=ground(boss,new CinematicMath.Point(Math.cos(a)*2.8,0,Math.sin(a)*2.8));if(i==0||i==13)line(p,l,sleeve,endPoint,.055,GOLD,.55f);double oldRadius=ReferenceAttackMotion.furnaceAngle(local-8);double old=heading+oldRadius+lane;Vec3 oldEndPoint=ground(boss,new CinematicMath.Point(Math.cos(old)*reach,0,Math.sin(old)*reach));if(i==0||i==13)line(p,l,ground(boss,new CinematicMath.Point(Math.cos(old)*2.8,0,Math.sin(old)*2.8)),oldEndPoint,.04,GOLD,.22f);}ring(p,l,source,world(boss,ReferenceAttackMotion.frame(target,10,0,0)).subtract(boss.position()),2+.1*Math.sin(age*.8),.09,PALE,.65f,age*.03);
            }
        } else if (attack == Attack.FORGED_CANNON) {
            // The aim end switches once local reaches 8. assembly eases over windup-10 ticks and
            // is scaled by fade, so the cannon also dissolves during recovery.
            Vec3 muzzle=world(boss,ReferenceAttackMotion.cannonMuzzle(target)), nominal=world(boss,ReferenceAttackMotion.cannonEnd(target,local<8?0:1)), direction=nominal.subtract(muzzle).normalize(); double assembly=ReferenceAttackMotion.ease(age/Math.max(1,timing.windup()-10))*fade;
            // Recoil pulses start at local 0 and 20, matching the two firing windows.
            Vec3 side=direction.cross(new Vec3(0,1,0)).normalize(), top=side.cross(direction).normalize(); double recoil=MotionCurves.recoil(local,2,8)+MotionCurves.recoil(local-20,2,8);
            // Three rings of eight blocks at 45-degree steps; only the middle layer is iron. At
            // assembly 0 they sit 8.6 out, turned 1.1 rad, and scaled to nothing; at assembly 1
            // they close to 3.6 at full size.
            for(int layer=0;layer<3;layer++)for(int i=0;i<8;i++){double spin=i*Math.PI/4+(1-assembly)*1.1, distance=3.6+(1-assembly)*5;Vec3 at=muzzle.add(side.scale(Math.cos(spin)*distance)).add(top.scale(Math.sin(spin)*distance)).add(direction.scale((layer-1)*1.7-recoil*1.3));block(p,buffer,at,1.2*assembly,1.2*assembly,1.7*assembly,Math.atan2(direction.x,direction.z),layer==1);}
            ring(p,l,muzzle,direction,3.1*assembly,.09,GOLD,(float)(.8*fade),age*.02);ring(p,l,muzzle.add(direction.scale(2.4)),direction,2.65*assembly,.045,PALE,(float)(.7*fade),-age*.03);
            Vec3 endPoint=clip(boss,muzzle,nominal);boolean firing=(local>=0&&local<7)||(local>=20&&local<27);
            // cool is age/windup before the first shot and (local-7)/13 between shots; the aim
            // ring shrinks from 2.5 toward a floor of 0.1.
            if(local<0||(local>=7&&local<20)){double cool=local<0?age/timing.windup():(local-7)/13;line(p,l,muzzle,endPoint,.035,GOLD,.65f);ring(p,l,muzzle,direction,Math.max(.1,2.5*(1-cool)),.1,PALE,.9f,0);}
            // While firing, a pale core beam and a wider faint gold beam run to the clipped end,
            // with eight rings spaced along the beam.
            if(firing){line(p,l,muzzle,endPoint,.65,PALE,.95f);line(p,l,muzzle,endPoint,1.5,GOLD,.27f);for(int j=0;j<8;j++)ring(p,l,muzzle.lerp(endPoint,j/8.0),direction,1.8,.05,GOLD,.4f,age*.04);}
        }
    }
}
