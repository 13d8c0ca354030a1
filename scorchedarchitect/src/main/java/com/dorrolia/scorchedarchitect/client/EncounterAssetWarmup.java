/*
 * Spreads texture loading for the mod's art over client ticks, so no single frame absorbs every
 * upload. The first eligible tick fills a queue with texture ids and warms the hand mesh. Each
 * later tick pops one job, loads it through the texture manager if the resource exists, then
 * counts and times it. reset() clears the queue and counters, so the list is rebuilt on the next
 * tick that has a level.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Main-thread texture upload for Architect-owned art, one queued job per client tick. */
public final class EncounterAssetWarmup {
    private record Job(Identifier id, boolean emissive) {}
    private static final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private static boolean prepared, probe; private static java.lang.reflect.Method emissiveHelper;
    private static int done, slow;
    private EncounterAssetWarmup() {}
    public static void reset() { prepared=false; probe=false; emissiveHelper=null; slow=0; done=0; jobs.clear(); }
    private static Identifier id(String p) { return Identifier.fromNamespaceAndPath("scorchedarchitect",p); }
    /**
     * Queues a base texture and its glow variant as two separate jobs.
     */
    private static void pair(Identifier base) { jobs.add(new Job(base,false)); jobs.add(new Job(ArchitectTextures.glow(base),false)); }
    private static void prepare() {
        prepared=true;
        // Nine heat stages, each with its glow mask, give 18 jobs.
        for (int i=0;i<9;i++) { jobs.add(new Job(id("textures/item3d/solar_heat_"+i+".png"),false));
            jobs.add(new Job(id("textures/item3d/solar_heat_"+i+"_glowmask.png"),false)); }
        jobs.add(new Job(id("textures/item3d/scorched.png"),false)); jobs.add(new Job(id("textures/item3d/scorched_glowmask.png"),false));
        ArchitectTextures.bossMaterials().forEach(EncounterAssetWarmup::pair); jobs.add(new Job(ArchitectTextures.CORPSE,false));
        for (String p:new String[]{"textures/effect/ground_fissures_atlas.png","textures/effect/recall_aperture.png",
                "textures/effect/volcanic_orange.png","textures/effect/volcanic_blue.png"}) jobs.add(new Job(id(p),false));
    }
    private static Identifier emissive(Identifier base) {
        return null;
    }
    public static String status() { return "Architect assets: "+done+" jobs complete, "+jobs.size()+" pending, "+slow+" uploads over 12 ms; direct-mask (base preserved)=true. A zero queue does not measure shader-driver compilation."; }
    public static void tick() {
        // With no level or player, or while paused, the queue is left untouched until play
        // resumes.
        Minecraft mc=Minecraft.getInstance(); if (mc.level==null || mc.player==null || mc.isPaused()) return;
        if (!prepared) { prepare(); RecallHandMesh.warmup(); }
        // Jobs also wait while a cinematic camera is running.
        if (CinematicCamera.active() || jobs.isEmpty()) return; Job j=jobs.remove(); long t=System.nanoTime();
        // Resources the resource manager lacks are skipped but still counted as done; runtime
        // exceptions are logged and counted too, so one bad texture cannot stall the queue.
        try { Identifier target=j.emissive?emissive(j.id):j.id; if (target!=null && (j.emissive || mc.getResourceManager().getResource(target).isPresent())) mc.getTextureManager().getTexture(target); }
        catch (RuntimeException e) { ScorchedArchitectMod.LOGGER.warn("Architect asset prewarm: {}", j.id, e); }
        // Uploads taking over 12 ms (12,000,000 ns) are counted as slow for the status line.
        done++; if (System.nanoTime()-t>12_000_000L) slow++;
        // The summary is logged once, when the last job finishes.
        if (jobs.isEmpty()) ScorchedArchitectMod.LOGGER.info(status());
    }
}
