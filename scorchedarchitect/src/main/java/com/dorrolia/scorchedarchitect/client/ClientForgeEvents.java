/*
 * Connects the mod's client-side systems to NeoForge client events. Each client tick's Post event
 * drives the per-tick updates, and each frame's Pre event passes the partial tick to the cinematic
 * camera and devouring scene. The camera, FOV, hand, input, fog and HUD handlers check the same
 * shared state (whether CinematicCamera or DevouringScene is attached, the ClientEncounter focus,
 * replay playback) to decide whether to override vanilla behaviour. Logging out clears or resets
 * that state, and the static world, completedWorldDepth and atlasGuidance entry points run the
 * effect renderers in a fixed order.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.client.mixin.ClientInputAccessor;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.core.CameraShots;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.FragmentMotion;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.item.HandBlueprints;
import com.dorrolia.scorchedarchitect.item.HandStorageCounts;
import com.dorrolia.scorchedarchitect.item.HandWorkshop;
import com.dorrolia.scorchedarchitect.item.QuietStarAtlasItem;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;
import com.dorrolia.scorchedarchitect.port.TickPhase;
import com.dorrolia.scorchedarchitect.world.ArenaDayCycle;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.ExtractBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Registered on the client-only event bus for the "scorchedarchitect" mod id, so each handler here
 * is static and has no instance state.
 */
@EventBusSubscriber(modid = "scorchedarchitect", value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void attunementTooltip(ItemTooltipEvent e) {
        ItemStack item = e.getItemStack();
        String stored = HandWorkshop.storedCount(item);
        if (!stored.isEmpty()) e.getToolTip().add(Component.literal(
                HandStorageCounts.exact(stored) + " stored").withStyle(ChatFormatting.GOLD));
        List<AugmentCatalog.Rune> runes = AugmentEnchantments.runes(e.getItemStack());
        if (!SovereignAttunement.has(e.getItemStack()) && runes.isEmpty()) {
            AugmentTooltips.append(item, e.getToolTip());
            return;
        }
        List<Component> lines = e.getToolTip();
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            // For a rune with id "x" the lookup key is "enchantment.scorchedarchitect.x", resolved
            // through I18n in the client's current language.
            if (i == 0 || runes.stream().anyMatch(r -> line.getString().contains(
                    I18n.get("enchantment.scorchedarchitect." + r.id())))
                    || line.getString().contains(I18n.get("enchantment.scorchedarchitect.sovereign_attunement")))
                lines.set(i, SovereignAttunement.glowing(line));
        }
        // Augment lines are appended after the glow pass, so they are never candidates for
        // glowing.
        AugmentTooltips.append(item, lines);
    }

    @SubscribeEvent
    public static void hideVanillaHud(RenderGuiLayerEvent.Pre e) {
        // Only layers in the "minecraft" namespace are cancelled, so the mod's own GUI layers keep
        // drawing during cinematics and the devouring scene.
        if ((CinematicCamera.hidesHud() || DevouringScene.attached()) && e.getName().getNamespace().equals("minecraft"))
            e.setCanceled(true);
    }

    /** Client-only diagnostic and preview commands. */
    @SubscribeEvent
    public static void clientCommands(RegisterClientCommandsEvent e) {
        // Reports renderer and weather diagnostics for the solar system items and the arena. It
        // returns 0 without sending anything when no level or player is loaded, because the
        // message reads the level's rain state and the player's sky visibility.
        e.getDispatcher().register(Commands.literal("architect_visuals").executes(c -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return 0;
            // Warmup runs before the status string is built, so the reported mesh status reflects
            // the warmed state.
            SolarItemMesh.warmup();
            ItemStack h = new ItemStack(ItemRegistry.HANDHELD_SOLAR_SYSTEM.get());
            ItemStack s = new ItemStack(ItemRegistry.SCORCHED_SOLAR_SYSTEM.get());
            boolean hr = PortRelicItemModel.isActive(h);
            boolean sr = PortRelicItemModel.isActive(s);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Crucible 0.17.1 | item custom-renderer HSS=" + hr + " SSS=" + sr
                    + " | " + SolarItemMesh.status()
                    + " | rain=" + mc.level.getRainLevel(1.0f) + " raining=" + mc.level.isRaining()
                    + " | sky=" + mc.level.canSeeSky(mc.player.blockPosition())
                    + " | " + ArenaShaderWetness.status() + " | Precipitation and rain splashes disabled in the arena."), false);
            return 1;
        }));
        // Preview variants map to ritual indices: rite is 0, forge is 1 and orrery is 2. With
        // optional x y z the ritual is placed at the block's horizontal centre, so 10 64 -3
        // becomes (10.5, 64, -2.5).
        e.getDispatcher().register(Commands.literal("architect_preview")
                .then(Commands.literal("attunement")
                        .then(Commands.literal("rite").executes(c -> {
                            SovereignRitualPreview.start(0);
                            return 1;
                        }).then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer()).executes(c -> {
                                    SovereignRitualPreview.startAt(0, new Vec3(IntegerArgumentType.getInteger(c, "x") + 0.5, IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z") + 0.5));
                                    return 1;
                                })))))
                        .then(Commands.literal("forge").executes(c -> {
                            SovereignRitualPreview.start(1);
                            return 1;
                        }).then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer()).executes(c -> {
                                    SovereignRitualPreview.startAt(1, new Vec3(IntegerArgumentType.getInteger(c, "x") + 0.5, IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z") + 0.5));
                                    return 1;
                                })))))
                        .then(Commands.literal("orrery").executes(c -> {
                            SovereignRitualPreview.start(2);
                            return 1;
                        }).then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer()).executes(c -> {
                                    SovereignRitualPreview.startAt(2, new Vec3(IntegerArgumentType.getInteger(c, "x") + 0.5, IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z") + 0.5));
                                    return 1;
                                })))))
                        .then(Commands.literal("stop").executes(c -> {
                            SovereignRitualPreview.reset();
                            return 1;
                        })))
                .then(Commands.literal("world_eater").executes(c -> {
                    // Runs the world-eater scene as a local rehearsal, and architect_preview stop
                    // or logging out resets it.
                    DevouringScene.rehearse();
                    return 1;
                }))
                .then(Commands.literal("stop").executes(c -> {
                    DevouringScene.reset();
                    SovereignRitualPreview.reset();
                    return 1;
                })));
        // Prints the encounter asset warmup status as feedback without broadcasting it to
        // operators.
        e.getDispatcher().register(Commands.literal("architect_assets").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal(EncounterAssetWarmup.status()), false);
            return 1;
        }));
    }

    /**
     * Pre and Post events share one entry point, which sorts them by mapping Pre to START and Post
     * to END.
     */
    @SubscribeEvent public static void tickPre(ClientTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(ClientTickEvent.Post e) { tick(e); }

    /**
     * Both groups are gated on END, so only the Post event does any work and Pre events return
     * without effect. The input and hand systems in the first group update before the encounter,
     * scene and renderer ticks, and atmosphere runs last.
     */
    public static void tick(ClientTickEvent e) {
        if ((e instanceof ClientTickEvent.Pre ? TickPhase.START : TickPhase.END) == TickPhase.END) {
            AtlasGuidance.tick();
            ItemRitualPoses.tick();
            ArrivalHandoff.tick();
            ArchitectHandInput.tick();
            AugmentControls.tick();
        }
        if ((e instanceof ClientTickEvent.Pre ? TickPhase.START : TickPhase.END) == TickPhase.END) {
            ClientEncounter.tick();
            DevouringScene.tick();
            SovereignRitualPreview.tick();
            SovereignConstructionGuide.tick();
            DevouringScore.tick();
            CinematicCamera.tick();
            EncounterPostEffects.tick();
            EncounterAssetWarmup.tick();
            RecallEffects.tick();
            RitualEffects.tick();
            ProjectileEffectsRenderer.tick();
            TelegraphRenderer.tick();
            GroundWarningRenderer.tick();
            atmosphere();
        }
    }

    @SubscribeEvent public static void renderFramePre(RenderFrameEvent.Pre e) { renderFrame(e); }
    @SubscribeEvent public static void renderFramePost(RenderFrameEvent.Post e) { renderFrame(e); }

    /**
     * Only the Pre event passes the START check, so the cast to RenderFrameEvent.Pre is always on
     * a Pre instance. Both the camera and the devouring scene receive the same partial tick for
     * the frame.
     */
    public static void renderFrame(RenderFrameEvent e) {
        if ((e instanceof RenderFrameEvent.Pre ? TickPhase.START : TickPhase.END) == TickPhase.START) {
            CinematicCamera.renderFrame(((RenderFrameEvent.Pre) e).getPartialTick().getGameTimeDeltaPartialTick(true));
            DevouringScene.frame(((RenderFrameEvent.Pre) e).getPartialTick().getGameTimeDeltaPartialTick(true));
        }
    }

    /**
     * Runs only in the arena dimension, with a level and player loaded and the game not paused.
     */
    private static void atmosphere() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused() || !mc.level.dimension().equals(WorldContent.ARENA))
            return;
        boolean storm = ArenaDayCycle.storm(mc.level);
        // Vanilla weather is pinned off every tick in the arena; a storm only
        // shows as ash falling around the camera.
        mc.level.setRainLevel(0.0F);
        mc.level.setThunderLevel(0.0F);
        // The weather levels are zeroed even when there is no storm; only the ash spawning depends
        // on the storm.
        if (!storm) return;
        RandomSource r = mc.level.getRandom();
        Vec3 center = mc.gameRenderer.mainCamera().position();
        // Tries two ash particles per tick in a 32 by 32 block square centred on the camera, 6 to
        // 14 blocks above it. A random draw of 0.5 lands directly over the camera. Spots in
        // unloaded chunks or without sky access are skipped, so no ash falls under roofs.
        for (int i = 0; i < 2; i++) {
            double x = center.x + (r.nextDouble() - 0.5) * 32.0, y = center.y + 6.0 + r.nextDouble() * 8.0, z = center.z + (r.nextDouble() - 0.5) * 32.0;
            BlockPos at = BlockPos.containing(x, y, z);
            if (mc.level.hasChunkAt(at) && mc.level.canSeeSky(at))
                mc.level.addParticle(ParticleRegistry.ASHFALL.get(), x, y, z, 0, 0, 0);
        }
    }

    /**
     * AttackEntityEvent fires on both logical sides, so hit feedback is limited to the client copy
     * of the local player's own attacks.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent e) {
        if (e.getEntity().level().isClientSide() && e.getEntity() == Minecraft.getInstance().player)
            HitFeedback.strike(e.getTarget());
    }

    /**
     * Clears every client-side subsystem that holds per-world state, so scenes, scores, HUD data
     * and effects do not carry over into the next server or world.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        HitFeedback.clear();
        ArchitectHud.clear();
        ArrivalHandoff.clear();
        FallenStarsAtlas.clear();
        ItemRitualPoses.clear();
        CinematicCamera.disconnect();
        SovereignConstructionGuide.clear();
        DevouringScene.reset();
        SovereignRitualPreview.reset();
        DevouringScore.stopNow();
        TrialProgress.clear();
        RecallEffects.clear();
        ClientEncounter.clear();
        FinaleAudio.clear();
        SupernovaRenderer.clear();
        EncounterScore.disconnect();
        ArenaAtmosphere.clear();
        GroundWarningRenderer.clear();
    }

    /**
     * Movement is frozen only while the devouring scene is attached, the cinematic camera locks
     * input or the encounter focus locks movement. Replay playback is never touched.
     */
    @SubscribeEvent public static void input(MovementInputUpdateEvent e) {
        if (ReplayCompatibility.playbackActive()) return;
        ClientEncounter.Focus focus = ClientEncounter.focus();
        boolean locked = DevouringScene.attached();
        if (!locked && !CinematicCamera.locksInput()
                && (focus == null || !focus.locksMovement()))
            return;
        Minecraft mc = Minecraft.getInstance();
        // Riding players are left alone, since their motion comes from the vehicle. Otherwise
        // velocity, jump and sprint are cleared and fall distance is reset, so no fall builds up
        // while held in place.
        if (mc.player != null && !mc.player.isPassenger()) {
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setJumping(false);
            mc.player.setSprinting(false);
            mc.player.fallDistance = 0;
        }
        ClientInput input = e.getInput();
        ((ClientInputAccessor) input).architect$moveVector(Vec2.ZERO);
        // All movement keys and sprint are released, but the current shift state is kept, so
        // sneaking survives the lock.
        input.keyPresses = new Input(false, false, false, false, false,
                input.keyPresses.shift(), false);
    }

    /**
     * Skipped without a level or player, during replay playback and while the devouring scene owns
     * the camera.
     */
    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles e) {
        if (Minecraft.getInstance().level == null || Minecraft.getInstance().player == null) return;
        if (ReplayCompatibility.playbackActive()) return;
        if (DevouringScene.attached()) return;
        ClientEncounter.Focus local = ClientEncounter.focus();
        if (!CinematicCamera.attached() && local != null && local.camera()
                && ArchitectConfig.CAMERA.get()) {
            // Turns the camera toward the focus point. For a delta of (0, 1, 1), yaw is atan2(1,
            // 0) = 90 degrees minus 90, giving 0, and pitch is -atan2(1, 1) = -45, which is
            // looking up. The envelope blends from the player's angles toward these, and rotLerp
            // takes the short way around the yaw wrap.
            Vec3 delta = local.packet().focus().subtract(e.getCamera().position());
            float yaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0);
            float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z)));
            float factor = local.envelope();
            e.setYaw(Mth.rotLerp(factor, e.getYaw(), yaw));
            e.setPitch(Mth.lerp(factor, e.getPitch(), pitch));
        }
        // Cinematic roll is added whenever this point is reached, scaled by the shake setting,
        // even when no focus aim applies.
        e.setRoll(e.getRoll() + (float) (CinematicCamera.roll() * ArchitectConfig.SHAKE.get()));
        // The strongest of the five shake sources is used rather than their sum, times the shake
        // setting times 6. A source at 0.1 with the setting at 1.0 gives an amplitude of 0.6
        // degrees.
        double strength = Math.max(HitFeedback.shake(), Math.max(RitualEffects.shake(), Math.max(GroundWarningRenderer.shake(), Math.max(ClientEncounter.shake(), CinematicCamera.localShake()))))
                * ArchitectConfig.SHAKE.get() * 6.0;
        // The phase-five cinematic caps shake at 0.06 times the setting, whatever the sources
        // report.
        if (CinematicCamera.kind() == CinematicKind.PHASE_FIVE)
            strength = Math.min(strength, 0.06 * ArchitectConfig.SHAKE.get());
        double time = ClientEncounter.clock() + e.getPartialTick();
        // Yaw, pitch and roll oscillate at different frequencies and phases, so the three axes do
        // not move in lockstep. Pitch and roll use 0.7 and 0.5 of the amplitude.
        if (strength > 0.0) {
            e.setYaw(e.getYaw() + (float) (Math.sin(time * 1.71) * strength));
            e.setPitch(e.getPitch() + (float) (Math.sin(time * 1.37 + 1.0) * strength * 0.7));
            e.setRoll(e.getRoll() + (float) (Math.sin(time * 1.11) * strength * 0.5));
        }
    }

    /**
     * Priority order: scope lens first, then the devouring scene, then the cinematic camera, then
     * the combat FOV offset. The first match wins, and the combat offset is skipped when there is
     * no primary encounter or the config disables it.
     */
    @SubscribeEvent public static void fov(ViewportEvent.ComputeFov e) {
        if (ReplayCompatibility.playbackActive()) return;
        if (ScopeLens.activeFov() > 0.0f) { e.setFOV(ScopeLens.activeFov()); return; }
        if (DevouringScene.attached()) { e.setFOV((float) DevouringScene.fov()); return; }
        if (CinematicCamera.attached()) { e.setFOV((float) CinematicCamera.fov()); return; }
        ClientEncounter.Entry entry = ClientEncounter.primary();
        if (entry == null || !ArchitectConfig.COMBAT_FOV.get()) return;
        // The attack's offset is added to the current FOV and clamped to 30–110, so a base of 70
        // with an offset of +50 yields 110.
        e.setFOV((float) Mth.clamp(e.getFOV() + CameraShots.combatFov(entry.packet().attack(), entry.attackAge(e.getPartialTick()), entry.packet().timing()), 30.0, 110.0));
    }

    @SubscribeEvent public static void hand(RenderHandEvent e) {
        // The first-person hand is hidden while either cinematic view is attached. Otherwise the
        // event is explicitly set to not cancelled.
        e.setCanceled((CinematicCamera.attached() || DevouringScene.attached()));
    }

    @SubscribeEvent
    public static void atlasHand(RenderHandEvent e) {
        if (!(e.getItemStack().getItem() instanceof QuietStarAtlasItem)) return;
        double age = AtlasGuidance.age(e.getPartialTick());
        if (age < 0.0 || age > 36.0) return;
        double lift = Math.sin(Math.PI * CinematicMath.smooth(age / 36.0));
        e.getPoseStack().translate(0.0, 0.1 * lift, -0.04 * lift);
        e.getPoseStack().rotate(Axis.XP.rotationDegrees((float) (-12.0 * lift)));
    }

    /**
     * Suppresses the in-block screen overlay while the devouring scene is attached, where the
     * camera may sit inside blocks.
     */
    @SubscribeEvent public static void devouringObstruction(ExtractBlockScreenEffectEvent e) {
        e.setCanceled((DevouringScene.attached()));
    }

    /**
     * Name tags are hidden only for entities whose render state carries an actor frame that asks
     * for it.
     */
    @SubscribeEvent public static void devouringName(RenderNameTagEvent.DoRender e) {
        PortActorFrame frame = PortActorFrame.get(e.getEntityRenderState());
        e.setCanceled(frame != null && frame.hideName());
    }

    /**
     * Players without an actor frame, or whose frame has no ritual pose, render normally. An actor
     * frame can also hide the player entirely.
     */
    @SubscribeEvent
    public static void cinematicActor(RenderPlayerEvent.Pre e) {
        LivingEntityRenderState state = e.getRenderState();
        PortActorFrame frame = PortActorFrame.get(state);
        if (frame == null) {
            e.setCanceled(false);
            return;
        }
        if (frame.hideActor()) {
            e.setCanceled(true);
            return;
        }
        ItemRitualPoses.Frame f = frame.ritual();
        if (f == null) {
            e.setCanceled(false);
            return;
        }
        // The pose stack is first shifted from the render state's position to the ritual position,
        // then raised by the pose's root height. It is then turned by bodyRot minus the ritual
        // yaw, so bodyRot 90 and yaw 30 give a 60 degree turn.
        if (f.position() != null)
            e.getPoseStack().translate(f.position().x - state.x,
                    f.position().y - state.y,
                    f.position().z - state.z);
        e.getPoseStack().translate(0.0, f.pose().rootY(), 0.0);
        e.getPoseStack().rotate(Axis.YP.rotationDegrees(state.bodyRot - f.yaw()));
        e.setCanceled(false);
    }

    @SubscribeEvent public static void fog(ViewportEvent.ComputeFogColor e) {
        // Arena fog blends by peace from (0.105, 0.020, 0.024) at 0 to (0.080, 0.095, 0.134) at 1.
        // It applies only when the camera is not in a fluid.
        if (ArenaAtmosphere.inArena() && e.getCamera().getFluidInCamera() == FogType.NONE) {
            float peace = (float) ArenaAtmosphere.peace();
            e.setRed(0.105f - 0.025f * peace);
            e.setGreen(0.020f + 0.075f * peace);
            e.setBlue(0.024f + 0.110f * peace);
        }
        ClientEncounter.Entry entry = ClientEncounter.primary();
        if (entry == null) return;
        Phase phase = entry.packet().phase();
        // Each phase pair gets a fixed tint strength; other phases give 0, which leaves the colour
        // unchanged.
        float mix = switch (phase) {
            case FRACTURE_TRANSITION, FRACTURE -> 0.08f;
            case THERMAL_INVERSION, INVERSION -> 0.18f;
            case UNRAVELING_TRANSITION, UNRAVELING -> 0.22f;
            case DESPERATION_TRANSITION, DESPERATION, CORE_EXPOSED -> 0.16f;
            default -> 0.0f;
        };
        // The packet's phase tick is extrapolated by the ticks since it arrived, capped at 20, so
        // a stale packet cannot push the colour far ahead.
        long age = entry.packet().phaseTick() + Math.min(20L, ClientEncounter.clock() - entry.receivedAt());
        float blue = (float) FragmentMotion.blue(phase, age);
        // The tint target moves from red (0.32, 0.04, 0.025) toward blue (0.025, 0.18, 0.42) by
        // the blue factor. At blue 0.5 the red target is 0.1725, and with a mix of 0.18 a current
        // red of 0.1 becomes about 0.113.
        e.setRed(Mth.lerp(mix, e.getRed(), Mth.lerp(blue, 0.32f, 0.025f)));
        e.setGreen(Mth.lerp(mix, e.getGreen(), Mth.lerp(blue, 0.04f, 0.18f)));
        e.setBlue(Mth.lerp(mix, e.getBlue(), Mth.lerp(blue, 0.025f, 0.42f)));
    }

    @SubscribeEvent
    public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
        // When the held hand input is active and the main-hand item handles left clicks as a
        // blueprint, the attack is swallowed with no swing. This runs before the replay check.
        if (e.isAttack() && ArchitectHandInput.held() && HandBlueprints.ownsLeftClick(Minecraft
                .getInstance()
                .player
                .getMainHandItem())) {
            e.setSwingHand(false);
            e.setCanceled(true);
            return;
        }
        // During replay playback, interactions are explicitly left uncancelled, ahead of the
        // cinematic and encounter checks.
        if (ReplayCompatibility.playbackActive()) { e.setCanceled(false); return; }
        // While a cinematic is active, every interaction key is cancelled without swinging the
        // arm.
        if (CinematicCamera.active()) { e.setSwingHand(false); e.setCanceled(true); return; }
        ClientEncounter.Focus focus = ClientEncounter.focus();
        // Otherwise only attacks are cancelled, and only when the encounter focus packet reports
        // mode 5.
        boolean cancel = e.isAttack() && focus != null && focus.packet().mode() == 5;
        if (cancel) e.setSwingHand(false);
        e.setCanceled(cancel);
    }

    @SubscribeEvent public static void bossBar(CustomizeGuiOverlayEvent.BossEventProgress e) {
        // ArchitectHud decides per boss event whether the vanilla bar is hidden.
        e.setCanceled(ArchitectHud.bossBar(e));
    }

    /**
     * Both filters see every sound event in this order, the encounter score first and the
     * devouring mob audio second.
     */
    @SubscribeEvent public static void music(PlaySoundEvent e) {
        EncounterScore.filter(e);
        DevouringMobAudio.filter(e);
    }

    /**
     * Adds a named frame-graph pass. The extract step runs immediately while the graph is being
     * built, and the pass's execute callback later runs with the same render state and
     * PortWorldPass instance.
     */
    public static void appendWorldPass(FrameGraphBuilder frame, LevelTargetBundle targets,
            LevelRenderState state) {
        FramePass pass = frame.addPass("scorchedarchitect:encounter_effects");
        PortWorldPass effects = new PortWorldPass();
        effects.extracts(targets, pass, state);
        pass.executes(() -> effects.executes(state));
    }

    /**
     * Calls each world-effect renderer in the listed order with the same frame, ending with the
     * devouring scene and the sovereign ritual.
     */
    public static void world(PortWorldFrame e) {
        RitualGroundEffect.render(e);
        GroundWarningRenderer.render(e);
        ApotheosisEffects.render(e);
        TelegraphRenderer.render(e);
        WorldEffectsRenderer.render(e);
        ProjectileEffectsRenderer.render(e);
        RecallEffects.render(e);
        ArmorRendRenderer.render(e);
        VictoryRitual.render(e);
        DroppedItemCircle.render(e);
        HandBlueprintRenderer.render(e);
        HandCarriedBlockRenderer.render(e);
        DevouringScene.world(e);
        SovereignRitualRenderer.render(e);
    }

    /**
     * Draws the sky bridge, supernova capture, blade trails and queued glow, in that order, with
     * the given frame.
     */
    public static void completedWorldDepth(PortWorldFrame e) {
        EntitySkyBridge.render(e);
        SupernovaRenderer.capture(e);
        BladeTrailRenderer.render(e);
        GlowQueue.render(e);
    }

    /**
     * Draws atlas guidance before the voyage effects for the same frame.
     */
    public static void atlasGuidance(PortWorldFrame e) {
        AtlasGuidance.render(e);
        VoyageEffects.render(e);
    }
}
