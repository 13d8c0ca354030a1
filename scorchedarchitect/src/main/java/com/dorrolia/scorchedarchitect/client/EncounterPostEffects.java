/*
 * Runs one full-screen shader pass over the rendered world for finale whiteout and distortion,
 * colour inversion, mood, attack declaration and arena exposure. tick() handles the toggle key.
 * renderFinal() gathers strengths from the encounter state, config and cinematic camera, captures
 * the scene into a texture, sets the program uniforms and draws a quad covering clip space. A
 * failure sets a flag that stops further passes until the toggle key or clear() resets it. clear()
 * also restores the star view and frees the captured scene.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class EncounterPostEffects {
    public static final KeyMapping TOGGLE = new KeyMapping("key.scorchedarchitect.effects", InputConstants.Type.KEYBOARD, 66, PortKeyCategories.ARCHITECT);
    private static final PortProgram PROGRAM = PortProgram.of("perihelion");
    private static final SkyColorSnapshot SCENE = new SkyColorSnapshot();
    private static final ByteBufferBuilder STORAGE = new ByteBufferBuilder(256);
    private static boolean failed; private static long thermalUntil, testUntil;
    private EncounterPostEffects() {}
    /**
     * Clamps the request to 0..200 ticks and replaces any earlier window rather than extending it;
     * for example, requestThermal(500) at clock 1000 ends at 1200.
     */
    public static void requestThermal(int ticks) { thermalUntil = ClientEncounter.clock() + Math.max(0, Math.min(200, ticks)); }

    public static void tick() {
        StarMemoryView.update(); Minecraft mc=Minecraft.getInstance();
        while (TOGGLE.consumeClick()) { ArchitectConfig.THERMAL_SHADER.set(!ArchitectConfig.THERMAL_SHADER.get()); failed=false; testUntil=ClientEncounter.clock()+120;
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal("Architect final-world effects: " + (ArchitectConfig.THERMAL_SHADER.get() ? "ON (six-second inversion test)" : "OFF"))); }
    }
    /**
     * During a requiem cinematic its own age is used; otherwise the age is phase tick plus ticks
     * since the packet arrived plus partial, or -1 outside a finale. For example, phase tick 40,
     * received 5 ticks ago, at partial 0.5 gives 45.5.
     */
    public static double finaleAge(float partial) {
        if (CinematicCamera.kind()==CinematicKind.REQUIEM) return CinematicCamera.sampleAge(partial);
        ClientEncounter.Entry e=ClientEncounter.primary();
        return e!=null && e.packet().phase().finale() ? e.packet().phaseTick()+Math.max(0,ClientEncounter.clock()-e.receivedAt())+partial : -1;
    }
    /**
     * The cinematic age is used only when a requiem cinematic belongs to this owner; otherwise the
     * caller's world age is returned unchanged.
     */
    public static double finaleAge(UUID owner,long start,double worldAge,float partial){
        return CinematicCamera.kind()==CinematicKind.REQUIEM&&owner.equals(CinematicCamera.owner())?CinematicCamera.sampleAge(partial):worldAge;}
    public static void renderFinal(float partial) {
        Minecraft mc=Minecraft.getInstance();
        // Nothing renders in a shadow pass, after a failure, or when neither memory view nor the
        // thermal shader is on; memory view overrides the config switch.
        if (mc.level == null || mc.player == null || ShaderPackCompat.shadowPass() || failed||(!ObservationScreen.memory()&&!ArchitectConfig.THERMAL_SHADER.get())) return;
        // With an external shader pack active, the pass runs only if the config allows it, unless
        // memory view forces it.
        if (!ObservationScreen.memory()&&ShaderPackCompat.active()&&!ArchitectConfig.EXTERNAL_FINAL_POST.get()) return;
        double age=finaleAge(partial), white=age<0?0:FinaleMath.white(age)*ArchitectConfig.NOVA_STRENGTH.get(),
                warp=age<0?0:FinaleMath.distortion(age)*ArchitectConfig.NOVA_STRENGTH.get();
        // Inversion applies only outside a finale (age -1), while either the thermal window or the
        // test window is open.
        boolean invert=age < 0&&(ClientEncounter.clock()<thermalUntil||ClientEncounter.clock()<testUntil); float exp=ArenaAtmosphere.inArena()?ArchitectConfig.ARENA_EXPOSURE.get().floatValue():1;
        ClientEncounter.Entry primary=ClientEncounter.primary(); double mood=0,declare=0;
        if (primary!=null&&!primary.packet().phase().finale()&&primary.packet().phase()!=Phase.DORMANT){
            // Mood is 0.3 plus 0.14 per stage, fading as peace grows; for example, stage 2 at zero
            // peace gives 0.58.
            mood=(.3+.14*Math.max(0,primary.packet().phase().stage()))*(1-ArenaAtmosphere.peace(partial));
            SnapshotPacket pkt=primary.packet();double a=primary.attackAge(partial),w=pkt.timing().windup();
            // Declaration eases in over the windup and out over the 12 ticks after it; a windup of
            // 0 leaves it at 0.
            if(pkt.attack()!=Attack.NONE&&w>0)declare=MotionCurves.ease(a/w)*
                    (1-MotionCurves.ease((a-w)/12));
            // Any running cinematic holds declaration at 0.35 or above.
            if(CinematicCamera.kind()!=null)declare=Math.max(declare,.35);
        }
        // Skips all GPU work when every effect is neutral; declaration alone does not trigger a
        // pass, since it only arises alongside mood.
        if (!ObservationScreen.memory()&&white<=0&&warp<=0&&!invert&&Math.abs(exp-1)<.001&&mood==0) return;
        try (PortGraphics.Scope ignored=PortGraphics.scope()) {
            // If the scene cannot be captured the frame is skipped without marking a failure.
            if (!SCENE.capture()) return; PROGRAM.setSampler("DiffuseSampler",SCENE.texture());
            PROGRAM.safeGetUniform("Whiteout").set(new float[]{(float)white}); PROGRAM.safeGetUniform("Distortion").set(new float[]{(float)warp});
            // Memory view sends -1, an open thermal or test window sends 1, otherwise 0.
            PROGRAM.safeGetUniform("Inversion").set(new float[]{ObservationScreen.memory()?-1:invert?1:0}); PROGRAM.safeGetUniform("Mood").set(new float[]{(float)mood});
            PROGRAM.safeGetUniform("Declaration").set(new float[]{(float)declare}); PROGRAM.safeGetUniform("Exposure").set(new float[]{exp});
            // Time wraps every 24000 ticks and is divided by 20, so the shader sees values from 0
            // to just under 1200.
            PROGRAM.safeGetUniform("EncounterTime").set(new float[]{((ClientEncounter.clock()+partial)%24000)/20});
            PortGraphics.program(PROGRAM); PortGraphics.disableBlend(); PortGraphics.disableDepthTest(); PortGraphics.depthMask(false); PortGraphics.disableCull();
            // Blending, depth and culling are off, so the four corners at ±1 cover the whole
            // screen and the shader output replaces the frame.
            BufferBuilder builder=new BufferBuilder(STORAGE,PrimitiveTopology.QUADS,DefaultVertexFormat.POSITION);
            builder.addVertex(-1,-1,0).addVertex(1,-1,0).addVertex(1,1,0).addVertex(-1,1,0); PortGraphics.draw(builder);
        } catch (Exception exception) { failed=true; close(); ScorchedArchitectMod.LOGGER.error("Architect final-world post pass failed; geometry and whiteout fallback remain. F9 retries.", exception); }
    }

    private static void close() { SCENE.close(); }
    /**
     * Also zeroes both inversion windows, so no inversion carries over.
     */
    public static void clear() { StarMemoryView.restore(); close(); failed=false; testUntil=0; thermalUntil=0; }
}
