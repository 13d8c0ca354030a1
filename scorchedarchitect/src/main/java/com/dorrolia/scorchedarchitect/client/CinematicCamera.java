/*
 * Runs a client-side scripted camera for cinematic scenes sent by the server. accept takes start,
 * resync and stop packets, moves the game camera onto a private marker Anchor entity and keeps the
 * scene age in step with server ticks. tick advances a local clock, drains skip presses, and ends
 * the scene when it expires, loses its heartbeat, changes dimension or is refused by config.
 * position builds each frame's eye and look from CameraShots in a scene-local frame, applies
 * per-kind adjustments and writes the pose to the anchor. render draws fades, letterbox bars and
 * captions. All state is static, so only one scene plays at a time, and reset restores the
 * player's own camera.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.CameraShots;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CrownMotion;
import com.dorrolia.scorchedarchitect.core.FinaleDelivery;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.core.RecallMath;
import com.dorrolia.scorchedarchitect.core.RestorationClock;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.SceneClock;
import com.dorrolia.scorchedarchitect.core.SceneContract;
import com.dorrolia.scorchedarchitect.core.SolarPartyMotion;
import com.dorrolia.scorchedarchitect.core.SovereignRitualMotion;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.SceneReceiptPacket;
import com.dorrolia.scorchedarchitect.network.SkipCinematicPacket;
import com.dorrolia.scorchedarchitect.network.SolarPartyCameraPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CinematicCamera {
    /**
     * tick drains this mapping's clicks every tick and calls skip for each one, except during
     * replay playback.
     */
    public static final KeyMapping SKIP = new KeyMapping(
            "key.scorchedarchitect.skip_cinematic", InputConstants.Type.KEYBOARD, 297, PortKeyCategories.ARCHITECT);

    /**
     * The scene now playing, or null. Every public query checks it first, and active() is simply
     * packet != null.
     */
    private static CinematicPacket packet;
    /**
     * Radius from the last accepted solar-party packet. position uses it only while the current
     * packet's token equals partyToken, and falls back to 4.0 otherwise.
     */
    private static UUID partyToken;
    private static float partyRadius = 4.0F;
    /**
     * True when the current scene began or was refreshed during replay playback. Such scenes never
     * send receipts or skip packets, and tick resets them once playback stops.
     */
    private static boolean replayScene;

    /**
     * Accepts only SOLAR_PARTY scenes whose radius is finite and within 0..16 inclusive. A radius
     * of 20 or NaN drops the whole packet, not just the radius. Token and radius are stored before
     * accept, so the first position call during attach already sees them.
     */
    public static void acceptSolarParty(SolarPartyCameraPacket p) {
        CinematicPacket s = p.scene();
        if (s.kind() == CinematicKind.SOLAR_PARTY && s.sane()
                && Float.isFinite(p.radius()) && p.radius() >= 0.0F && p.radius() <= 16.0F) {
            partyToken = s.token(); partyRadius = p.radius(); accept(s);
        }
    }
    /**
     * Maps a scene token to the clock tick until which packets for that token are ignored.
     * Insertion order lets the trims above 64 entries remove the oldest token first, and tick
     * drops entries once their tick falls below clock.
     */
    private static final Map<UUID, Long> skipped = new LinkedHashMap<>();
    /**
     * Copies of the actor's feet, legs, chest and head items, in that order. An empty list means
     * no snapshot has been taken.
     */
    private static List<ItemStack> armorGhosts = List.of();
    private static Anchor anchor;
    private static Entity original;
    /**
     * clock counts unpaused client ticks, received is the clock value when the latest packet for
     * this scene arrived, and lastServerTick is that packet's server tick. clock - received serves
     * both as heartbeat age and as the elapsed time fed to SceneClock.
     */
    private static CameraType originalType; private static long clock; private static long received; private static long lastServerTick; public record ArmorFrame(Vec3 body, float yaw, double age, List<ItemStack> armor) {}
    /**
     * Works only for RETALIATION with the actor loaded under the packet's UUID. If all four slots
     * are empty, the earlier snapshot is kept rather than cleared. Stacks are copied, so later
     * changes on the actor do not alter the ghosts.
     */
    private static void snapshotArmor() { Minecraft mc = Minecraft.getInstance(); if (packet==null||packet.kind()!=CinematicKind.RETALIATION||mc.level==null) return; Entity e=mc.level.getEntity(packet.actorId()); if (e instanceof LivingEntity a&&e.getUUID().equals(packet.actorUuid())) { ArrayList<ItemStack> slots=new ArrayList<>(); for (EquipmentSlot slot:List.of(EquipmentSlot.FEET,EquipmentSlot.LEGS,EquipmentSlot.CHEST,EquipmentSlot.HEAD)) slots.add(a.getItemBySlot(slot).copy()); if (slots.stream().anyMatch(s->!s.isEmpty())) armorGhosts=List.copyOf(slots); } }
    /**
     * Returns null outside ages 144..300 inclusive or when no snapshot exists. It uses the live
     * entity's position and yaw when the entity is loaded with a matching UUID, and the packet's
     * fallback body and yaw otherwise. The 144 start matches hideArmor, so the ghosts appear
     * exactly as the real armor is hidden.
     */
    public static ArmorFrame armorFrame() { Minecraft mc=Minecraft.getInstance(); double t=age(); if (packet==null||packet.kind()!=CinematicKind.RETALIATION||mc.level==null||t<144||t>300||armorGhosts.isEmpty()) return null; Entity e=mc.level.getEntity(packet.actorId()); boolean live=e!=null&&e.getUUID().equals(packet.actorUuid()); return new ArmorFrame(live?e.position():packet.fallbackBody(), live?e.getYRot():packet.yaw(), t, armorGhosts); }
    /**
     * Clock tick of the last recovery receipt, used to send status 5 at most once every 21 ticks.
     * Starting at -100 lets the first recovery always report.
     */
    private static long lastRecovery = -100L;
    /**
     * initialAge is the scene age at tick received. playbackRate scales local elapsed ticks and is
     * tuned by SceneClock.rate so the predicted age converges on the server's.
     */
    private static double initialAge, playbackRate = 1.0;
    /**
     * The player's view at attach time, which position blends away from during the entry.
     * framePartial is nonzero only inside renderFrame, so positioning at tick time samples
     * whole-tick ages. Restoration keeps its own timer instead of the shared clock.
     */
    private static Vec3 startEye, startLook; private static double startFov, framePartial; private static final RestorationClock restorationClock = new RestorationClock();
    /**
     * Clock ticks until which render draws a fade after a returning scene or a ground arrival has
     * ended. reset sets them only when the scene was attached and close to its end.
     */
    private static long arrivalFadeUntil, homeFadeUntil;
    /**
     * Shot index, fov and roll from the last position call. fov() and roll() expose the last two,
     * and reset returns them to -1, 70 and 0.
     */
    private static int shotIndex = -1; private static double shotFov = 70.0, shotRoll;
    public static double fov(){return shotFov;} public static double roll(){return shotRoll;}
    public static CinematicKind kind() { return packet == null ? null : packet.kind(); }
    public static java.util.UUID owner() { return packet == null ? null : packet.owner(); }
    public static Vec3 center() { return packet == null ? Vec3.ZERO : packet.center(); }
    /**
     * Adds linearly decaying impulses at fixed ages for each kind. For RETALIATION at age 93,
     * impulse(93,88,10,0.55) gives 0.55*(1-5/10) = 0.275, and the second impulse is 0.
     */
    public static double localShake() {
        if (packet == null) return 0.0; double t = age();
        if (packet.kind() == CinematicKind.RETALIATION) return impulse(t,88,10,0.55)+impulse(t,332,18,0.9);
        if (packet.kind() == CinematicKind.REQUIEM) return impulse(t,24,44,0.7)+impulse(t,156,20,0.4)+impulse(t,350,18,0.3);
        if (packet.kind() == CinematicKind.DUAL_SMASH || packet.kind() == CinematicKind.HAND_CRUSH) return impulse(t,54,15,0.65);
        if (packet.kind() == CinematicKind.HORIZON_SNARE) return impulse(t,54,12,0.4);
        return 0.0;
    }
    /**
     * Returns amplitude a at age s, falling linearly toward 0 across the half-open window [s,
     * s+d), and 0 outside it.
     */
    private static double impulse(double t,double s,double d,double a){return t>=s&&t<s+d?a*(1-(t-s)/d):0;}
    private CinematicCamera() {}

    /**
     * Marker entity used only as the camera entity and never added to the level here. It has no
     * physics or gravity and cannot be hurt. Eye height 0 puts the view exactly at the position
     * that position() sets.
     */
    private static final class Anchor extends Entity {
        Anchor(ClientLevel level) { super(EntityTypes.MARKER, level); noPhysics = true; setNoGravity(true); }
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
        @Override protected void readAdditionalSaveData(ValueInput tag) {}
        @Override protected void addAdditionalSaveData(ValueOutput tag) {}
        @Override public boolean hurtServer(ServerLevel level,
                DamageSource source, float amount) { return false; }
        @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).withEyeHeight(0); }
    }

    /**
     * Order matters. A pending arrival handoff, or an item party outside replay, locks input even
     * without a scene. Replay, no scene, observer scenes and portal arrival unlock it. Sword
     * impale locks only while the local player is riding something, and every other scene locks.
     */
    public static boolean locksInput() {
        if (ArrivalHandoff.waiting()) return true;
        if (!ReplayCompatibility.playbackActive() && ItemRitualPoses.inParty(Minecraft.getInstance().player)) return true;
        if (ReplayCompatibility.playbackActive() || !active() || packet.observer() || packet.kind() == CinematicKind.PORTAL_ARRIVAL) return false;
        if (packet.kind() == CinematicKind.SWORD_IMPALE) { LocalPlayer player = Minecraft.getInstance().player; return player != null && player.isPassenger(); }
        return true;
    }

    public static boolean active() { return packet != null; }

    /**
     * False as soon as anything else becomes the camera entity, even while a scene is active. tick
     * then decides whether to reattach.
     */
    public static boolean attached() {
        return packet != null && anchor != null && !ReplayCompatibility.playbackActive() && Minecraft.getInstance().getCameraEntity() == anchor;
    }

    /**
     * Precedence reads as: a scope lens is active, or the camera is attached and config hides the
     * HUD.
     */
    public static boolean hidesHud() {
        return ScopeLens.activeFov() > 0 || attached() && ArchitectConfig.HIDE_CINEMATIC_HUD.get().booleanValue();
    }

    /**
     * Restoration reads its own clock. Other kinds ask SceneClock for an age from initialAge, the
     * local ticks since the last packet, the rate and the scene duration.
     */
    public static double age() { if (packet == null) return 0.0; if (packet.kind() == CinematicKind.RESTORATION) return restorationClock.age(); return SceneClock.age(initialAge, clock - received, playbackRate, packet.duration()); }

    private static double renderAge() { return sampleAge((float) framePartial); }

    /**
     * Interpolated age for rendering, capped at the duration. At age 50 with partial 0.5 and rate
     * 1.1 it gives 50.55.
     */
    public static double sampleAge(float partial) {
        if (packet == null) return 0.0;
        return Math.min(packet.duration(), packet.kind() == CinematicKind.RESTORATION ? restorationClock.sample(partial) : age() + partial * playbackRate);
    }

    /**
     * The clamped partial tick is in force only for this position call and is then set back to 0.
     * Passing true makes the anchor's previous pose equal the new one, so the renderer shows this
     * exact sample.
     */
    public static void renderFrame(float partial) {
        if (Minecraft.getInstance().isPaused() || !attached()) return;
        framePartial = Math.max(0.0F, Math.min(1.0F, partial));
        position(true);
        framePartial = 0.0;
    }

    /**
     * Hides the RETALIATION actor's armor from age 144 onward, with no upper bound, unlike
     * armorFrame's 300.
     */
    public static boolean hideArmor(UUID actor) { return packet!=null&&packet.kind()==CinematicKind.RETALIATION&&packet.actorUuid().equals(actor)&&age()>=144; }
    /**
     * Statuses used here: 0 attached, 1 refused by config, 2 skipped, 3 finished, 4 ended early, 5
     * recovered. Only tableau scenes for a non-observer, outside replay and with a live
     * connection, report. Age is capped at 1300 and volumes are sent as rounded percentages.
     */
    private static void receipt(int status) {
        Minecraft mc=Minecraft.getInstance();
        if(ReplayCompatibility.playbackActive()||replayScene||packet==null||packet.observer()||!packet.kind().tableau()||mc.getConnection()==null) return;
        ArchitectNetwork.sendToServer(new SceneReceiptPacket(packet.owner(),packet.token(),status,(int)Math.min(1300,age()),Math.round(mc.options.getSoundSourceVolume(SoundSource.MASTER)*100F),Math.round(mc.options.getSoundSourceVolume(SoundSource.HOSTILE)*100F),Math.round(mc.options.getSoundSourceVolume(SoundSource.MUSIC)*100F)));
    }

    /**
     * Packets are ignored while DevouringScene runs, when they fail sane(), or when they target
     * another dimension than the loaded level.
     */
    public static void accept(CinematicPacket p) {
        if (DevouringScene.active()) return;
        Minecraft mc = Minecraft.getInstance();
        if (!p.sane() || mc.level == null || mc.player == null
                || !mc.level.dimension().identifier().equals(p.dimension())) return;
        boolean replay=ReplayCompatibility.playbackActive();
        // Only a new ground-arrival start ends a waiting arrival handoff.
        if(!p.stop()&&p.kind()==CinematicKind.GROUND_ARRIVAL) ArrivalHandoff.clear();
        // Replay clears the skip memory so replayed scenes can start again.
        if(replay) skipped.clear();
        // A stop ends only the scene with the same token. It reports 3 within 4 ticks of the end
        // and 4 otherwise, then blocks resends for duration+240 ticks.
        if (p.stop()) {
            if (packet != null && packet.token().equals(p.token())) {
                receipt(age()>=packet.duration()-4?3:4); rememberFinished(); reset();
            }
            return;
        }
        // Start and resync packets for a remembered token stay ignored until its entry expires.
        if (skipped.containsKey(p.token())) return;

        // A packet with the current token is a heartbeat or resync, not a new scene.
        if (packet != null && packet.token().equals(p.token())) {
            // In replay the camera is released and the age is rebased straight from the packet
            // timestamps, with the rate back at 1.
            if(replay){
                releaseCamera(); replayScene=true; packet=p; initialAge=Math.min(p.duration(),Math.max(0,p.sentTick()-p.startTick())); received=clock; lastServerTick=p.sentTick(); playbackRate=1.0; return;
            }
            // predicted is the local age now and incoming is the server's age. Restoration passes
            // the server age to its own clock instead of rate tuning.
            double predicted = age(), incoming = Math.max(0, p.sentTick() - p.startTick());
            if (p.kind() == CinematicKind.RESTORATION) {
                restorationClock.accept(incoming, p.side() == 1); packet=p; lastServerTick=p.sentTick(); received=clock; return;
            }
            // initialAge becomes the current prediction, so the visible age carries on without a
            // jump. The adjusted rate then closes the gap to the server over the following ticks.
            playbackRate = SceneClock.rate(playbackRate, clock - received, p.sentTick() - lastServerTick, incoming - predicted);
            packet=p; lastServerTick=p.sentTick(); received=clock; initialAge=predicted; return;
        }

        // A different token replaces the scene, and reset tears the old one down first. The age is
        // clamped to 0..duration: start 100, sent 130 and duration 200 give 30.
        reset(); packet = p; received=clock; lastServerTick = p.sentTick(); playbackRate = 1.0;
        initialAge = Math.min(p.duration(), Math.max(0L, p.sentTick() - p.startTick()));
        if (p.kind() == CinematicKind.RESTORATION) restorationClock.start(initialAge, p.side() == 1);
        // The snapshot is taken before the replay return, so replays also get armor ghosts.
        snapshotArmor();
        replayScene=replay; if(replay) return;
        // A refusal reports status 1 and leaves, which also remembers the token so resends are
        // ignored.
        if(!ArchitectConfig.cameraAllowed(packet.kind())){ receipt(1); leaveScene(); return; }
        // If a stale anchor is still the camera, the player is saved instead so release never
        // restores an anchor.
        original = mc.getCameraEntity() instanceof Anchor ? mc.player : mc.getCameraEntity();
        originalType = mc.options.getCameraType();
        anchor = new Anchor(mc.level);
        // The entry blend starts from the current camera position, looking 16 blocks along the
        // player's view.
        startEye = mc.gameRenderer.mainCamera().position();
        startLook = startEye.add(mc.player.getViewVector(1F).scale(16));
        startFov = mc.options.fov().get().intValue();
        anchor.setPos(startEye);
        // The camera is forced to first person so the view renders from the anchor's own position,
        // which the next line primes.
        mc.options.setCameraType(CameraType.FIRST_PERSON); mc.gameRenderer.mainCamera().setEntity(anchor);
        position(true); // Prime the anchor's interpolation before the first observable camera frame.
        // The restoration eye can be pulled far from the player, so visible sections are cleared
        // here and again on release.
        if (p.kind() == CinematicKind.RESTORATION) mc.levelRenderer.clearVisibleSections();
        receipt(0);
        if (p.kind() == CinematicKind.REQUIEM)
            ScorchedArchitectMod.LOGGER.info("Architect finale camera attached: owner={} token={} age={}",
                    p.owner(), p.token(), initialAge);
        if (p.kind().glimpse())
            ScorchedArchitectMod.LOGGER.info("Architect glimpse attached: kind={} age={} duration={} clock={}",
                    p.kind(), initialAge, p.duration(), clock);
    }

    /**
     * Skip clicks are drained every tick, even during replay, so presses do not pile up for later.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        boolean replay=ReplayCompatibility.playbackActive();
        while(SKIP.consumeClick()) if(!replay) skip();
        // During replay the camera is released every tick and any scene is marked as a replay
        // scene. Once replay ends, such a scene is reset.
        if(replay){
            releaseCamera(); skipped.clear(); if(packet!=null) replayScene=true;
        } else if(replayScene) reset();
        // While paused, clock stands still, so scene age, heartbeat age and skip expiries freeze.
        if (mc.isPaused()) return;
        clock++; skipped.values().removeIf(v -> v < clock);
        if (packet != null && packet.kind() == CinematicKind.RESTORATION) restorationClock.tick();
        if (packet == null) {
            // With no scene but the camera still on an anchor, the player view and first person
            // are restored.
            if(!replay&&mc.player!=null&&mc.getCameraEntity() instanceof Anchor){mc.gameRenderer.mainCamera().setEntity(mc.player);mc.options.setCameraType(CameraType.FIRST_PERSON);}
            return;
        }
        // Any of these ends the scene. The duration+4 grace lets a server stop arrive first, and
        // status 3 is sent if the full duration was reached.
        if (mc.level == null || mc.player == null || !mc.player.isAlive()
                || !mc.level.dimension().identifier().equals(packet.dimension())
                || SceneContract.heartbeatExpired(clock - received)
                || !replay&&!ArchitectConfig.cameraAllowed(packet.kind()) || age() >= packet.duration() + 4) {
            receipt(age()>=packet.duration()?3:4); leaveScene(); return;
        }
        // The camera was switched away. FinaleDelivery decides whether to take it back or give up
        // with status 4. A recovery receipt is sent only if more than 20 ticks have passed since
        // the last one.
        if (!replay && anchor != null && mc.getCameraEntity() != anchor) {
            if(!FinaleDelivery.recoverPlayerCamera(packet.kind(),mc.getCameraEntity()==mc.player,mc.player.isAlive(),age(),packet.duration())){ receipt(4); leaveScene(); return; }
            mc.gameRenderer.mainCamera().setEntity(anchor); mc.options.setCameraType(CameraType.FIRST_PERSON); position(true);
            if(clock-lastRecovery>20){receipt(5);lastRecovery=clock;}
        }
        // Every 10 ticks before age 142, the last refresh lands just before hiding begins at 144.
        if(packet.kind()==CinematicKind.RETALIATION&&age()<142&&clock%10==0) snapshotArmor(); // Refresh the armor snapshot before it is hidden
    }

    /**
     * Pipeline: actor body into the scene-local frame, divided by scale, shot, multiplied back,
     * into world space. Then come per-kind overrides, the visibility pull, the entry blend from
     * the start view, the exit blend to the player, block clipping, and finally yaw and pitch.
     * Later steps see the results of earlier ones, so the entry and exit blends also cover the
     * overrides.
     */
    private static void position(boolean initial) {
        Minecraft mc = Minecraft.getInstance();
        if (anchor == null || packet == null || mc.level == null || mc.player == null) return;

        Entity actor = mc.level.getEntity(packet.actorId());
        // The body is interpolated between the previous and current tick. The fallback is used
        // when the actor is unloaded or its id now belongs to an entity with another UUID.
        Vec3 body = actor != null && actor.getUUID().equals(packet.actorUuid())
                ? new Vec3(Mth.lerp((float) framePartial, actor.xo, actor.getX()),
                Mth.lerp((float) framePartial, actor.yo, actor.getY()),
                Mth.lerp((float) framePartial, actor.zo, actor.getZ()))
                : packet.fallbackBody();
        Vec3 sceneCenter=packet.center();
        CinematicMath.Point b = CinematicMath.worldToLocal(
                new CinematicMath.Point(body.x, body.y, body.z),
                new CinematicMath.Point(sceneCenter.x, sceneCenter.y, sceneCenter.z), Math.toRadians(packet.yaw()));
        // Combat scenes are framed in a scaled-down local space.
        double scale = packet.kind().attunement() || packet.kind() == CinematicKind.RESTORATION
                || packet.kind().ritual() || packet.kind().star() || packet.kind() == CinematicKind.CROWN
                || packet.kind() == CinematicKind.PORTAL_RETURN || packet.kind() == CinematicKind.PORTAL_ARRIVAL ? 1.0 : 1.65;
        // Dividing here and multiplying the shot later makes shots reach 1.65 times as far. A body
        // at local x 3.3 reaches CameraShots as 2.0.
        b = new CinematicMath.Point(b.x() / scale, b.y() / scale, b.z() / scale);
        // Solar party uses its own motion, with the stored radius only for the matching token.
        CameraShots.Shot shot = packet.kind()==CinematicKind.SOLAR_PARTY
                ? SolarPartyMotion.camera(renderAge(),packet.token().equals(partyToken)?partyRadius:4.0)
                : CameraShots.shot(packet.kind(), packet.side(), b, renderAge());
        shotIndex = shot.cut(); shotFov = shot.fov(); shotRoll = shot.roll();
        // The shot eye is scaled back up and rotated into world space around the scene center by
        // the packet yaw.
        CinematicMath.Point c = new CinematicMath.Point(shot.eye().x() * scale, shot.eye().y() * scale, shot.eye().z() * scale);
        CinematicMath.Point w = CinematicMath.localToWorld(c, new CinematicMath.Point(sceneCenter.x, sceneCenter.y, sceneCenter.z), Math.toRadians(packet.yaw()));
        Vec3 eye = new Vec3(w.x(), w.y(), w.z());
        CinematicMath.Point lw = CinematicMath.localToWorld(
                new CinematicMath.Point(shot.look().x() * scale, shot.look().y() * scale, shot.look().z() * scale),
                new CinematicMath.Point(sceneCenter.x, sceneCenter.y, sceneCenter.z), Math.toRadians(packet.yaw()));
        Vec3 look = new Vec3(lw.x(), lw.y(), lw.z());
        if(packet.kind()==CinematicKind.RESTORATION){
            // Keep far worlds comprehensible by climbing above the visible grid.
            double grid=Math.max(24,(mc.options.getEffectiveRenderDistance()-3)*16), dx=eye.x-mc.player.getX(), dz=eye.z-mc.player.getZ();
            // With effective render distance 12, grid is (12-3)*16 = 144. An eye 288 blocks from
            // the player gives factor 0.5, so it is pulled to 144 blocks, raised toward
            // center.y+|b.y|+32 by 1-ease(0.5), and its fov widened by 16, capped at 110.
            double factor=Math.min(1,grid/Math.max(grid,Math.max(Math.abs(dx),Math.abs(dz))));
            if(factor<1){ double s=1-MotionCurves.ease(factor); eye=new Vec3(mc.player.getX()+dx*factor,Math.max(eye.y,eye.y+(sceneCenter.y+Math.abs(b.y())+32-eye.y)*s),mc.player.getZ()+dz*factor); shotFov=Math.min(110,shotFov+(1-factor)*32); }
        }
        if(packet.kind()==CinematicKind.REQUIEM){
            // After 15 victories, from age 220 the finale blends over 80 ticks into the crown
            // prelude. Crown x and z are used as world coordinates, and y is offset by 176.
            if(ArenaAtmosphere.victories()==15&&renderAge()>=220){
                CameraShots.Shot crown=CrownMotion.prelude(renderAge()-220);
                double blend=MotionCurves.ease((renderAge()-220)/80);
                eye=eye.lerp(new Vec3(crown.eye().x(),176+crown.eye().y(),crown.eye().z()),blend);
                look=look.lerp(new Vec3(crown.look().x(),176+crown.look().y(),crown.look().z()),blend);
                shotFov+=(crown.fov()-shotFov)*blend;
            }
        }
        if(packet.kind()==CinematicKind.CORE_AWAKENING){
            // Drift with the owner's current position, easing back to the scene center.
            ClientEncounter.Entry entry=ClientEncounter.visible().stream().filter(e->e.packet().entityUuid().equals(packet.owner())).findFirst().orElse(null);
            if(entry!=null){
                Entity owner=mc.level.getEntity(entry.packet().entityId());
                if(owner!=null){
                    Vec3 current=new Vec3(Mth.lerp(framePartial,owner.xo,owner.getX()),Mth.lerp(framePartial,owner.yo,owner.getY()),Mth.lerp(framePartial,owner.zo,owner.getZ()));
                    Vec3 offset=current.subtract(sceneCenter).scale(1-MotionCurves.ease((renderAge()-40)/60));
                    eye=eye.add(offset); look=look.add(offset);
                }
            }
        }
        if(packet.kind()==CinematicKind.FIRST_LEAP){
            // Aim at the owner's body while it moves.
            ClientEncounter.Entry entry=ClientEncounter.visible().stream().filter(e->e.packet().entityUuid().equals(packet.owner())).findFirst().orElse(null);
            if(entry!=null){
                Entity owner=mc.level.getEntity(entry.packet().entityId());
                // The look target is the owner's interpolated position, raised by
                // RigScale.world(8).
                if(owner!=null) look=new Vec3(Mth.lerp(framePartial,owner.xo,owner.getX()),Mth.lerp(framePartial,owner.yo,owner.getY())+RigScale.world(8),Mth.lerp(framePartial,owner.zo,owner.getZ()));
            }
        }
        // Only kinds outside this list get the visibility pull. The weight ramps in from age 10
        // over 14 ticks and out over 16 ticks starting 36 ticks before the end, so for duration
        // 200 it falls between 164 and 180.
        if(!packet.kind().attunement()&&packet.kind()!=CinematicKind.RESTORATION&&!packet.kind().ritual()
                &&!packet.kind().star()&&!packet.kind().glimpse()&&packet.kind()!=CinematicKind.CROWN
                &&packet.kind()!=CinematicKind.REQUIEM&&packet.kind()!=CinematicKind.PORTAL_RETURN&&packet.kind()!=CinematicKind.PORTAL_ARRIVAL){
            Vec3 clear=CinematicVisibility.resolve(eye,look,clock+framePartial);
            double weight=MotionCurves.ease((renderAge()-10)/14)*(1-MotionCurves.ease((renderAge()-packet.duration()+36)/16));
            eye=eye.lerp(clear,weight);
        }
        // The entry blends from the player's start view over 24 ticks for tableau scenes and 12
        // otherwise. Attunement, ground arrival and portal arrival skip it.
        int entry=packet.kind().tableau()?24:12;
        double enter=MotionCurves.ease(renderAge()/entry);
        if(!packet.kind().attunement()&&startEye!=null&&startLook!=null&&packet.kind()!=CinematicKind.GROUND_ARRIVAL&&packet.kind()!=CinematicKind.PORTAL_ARRIVAL){
            eye=startEye.lerp(eye,enter); look=startLook.lerp(look,enter); shotFov=startFov+(shotFov-startFov)*enter;
        }
        // In the last 28 ticks (10 for ENRAGE) the eye, look and fov blend back to the player's
        // own view, so release shows no cut. Restoration does this only for side 1, and the finale
        // not after 15 victories.
        if(!packet.kind().attunement()&&packet.kind()!=CinematicKind.SOLAR_PARTY&&!packet.kind().returning()
                &&packet.kind()!=CinematicKind.GROUND_ARRIVAL
                &&(packet.kind()!=CinematicKind.RESTORATION||packet.side()==1)
                &&(packet.kind().tableau()||(packet.kind()==CinematicKind.SWORD_IMPALE&&!packet.observer())||packet.kind()==CinematicKind.ENRAGE)
                &&(packet.kind()!=CinematicKind.REQUIEM||ArenaAtmosphere.victories()!=15)){
            int rise=packet.kind()==CinematicKind.ENRAGE?10:28;
            double e=MotionCurves.ease((renderAge()-packet.duration()+rise)/rise);
            Vec3 player=mc.player.getEyePosition(1F);
            eye=eye.lerp(player,e); look=look.lerp(player.add(mc.player.getViewVector(1F).scale(16)),e);
            shotFov+=(mc.options.fov().get()-shotFov)*e;
        }
        if(packet.kind().returning()){ // Keep the camera from passing through blocks between it and the scene.
            Vec3 centre=sceneCenter.add(0,1.45,0);
            BlockHitResult hit=mc.level.clip(new ClipContext(centre,eye,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mc.player));
            // A ray runs from 1.45 above the center toward the eye. On a hit, the eye moves to the
            // hit point and then 0.25 back toward the center.
            if(hit.getType()!=HitResult.Type.MISS) eye=hit.getLocation().subtract(eye.subtract(centre).normalize().scale(.25));
        }
        Vec3 v = look.subtract(eye);
        // Converts the look vector to Minecraft yaw and pitch, so looking along +z gives yaw 0 and
        // looking upward gives negative pitch.
        float yaw = (float) (Math.toDegrees(Math.atan2(v.z, v.x)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(v.y, Math.hypot(v.x, v.z)));
        double x=anchor.getX(), y=anchor.getY(), z=anchor.getZ(); float oldYaw=anchor.getYRot(), oldPitch=anchor.getXRot();
        // Yaw is unwrapped against the old value so interpolation takes the short way: old 170 and
        // new -170 set 190.
        anchor.setPos(eye.x, eye.y, eye.z); anchor.setYRot(oldYaw + Mth.wrapDegrees(yaw - oldYaw)); anchor.setXRot(pitch);
        // When sampledPose holds, the previous-pose fields equal the new pose, so the renderer
        // shows exactly this sample instead of interpolating from the last tick.
        boolean sampledPose=initial||packet.kind().attunement()||packet.kind()==CinematicKind.RESTORATION;
        anchor.xo = anchor.xOld = sampledPose ? eye.x : x; anchor.yo = anchor.yOld = sampledPose ? eye.y : y; anchor.zo = anchor.zOld = sampledPose ? eye.z : z;
        anchor.yRotO = sampledPose ? anchor.getYRot() : oldYaw; anchor.xRotO = sampledPose ? pitch : oldPitch;
    }

    /**
     * Blocks the token for duration+240 ticks from now, keeping at most 64 entries with the oldest
     * removed first.
     */
    private static void rememberFinished() {
        if (packet == null) return;
        skipped.put(packet.token(), clock + packet.duration() + 240);
        while (skipped.size()>64) skipped.remove(skipped.keySet().iterator().next());
    }
    /**
     * The receipt is sent before leaveScene because leaveScene clears the packet that receipt
     * reads.
     */
    public static void skip() { if(ReplayCompatibility.playbackActive()) return; receipt(2); leaveScene(); }

    /**
     * A cancelled item ritual or solar party of this actor ends quietly, with no receipt or skip
     * packet, but its token is still remembered.
     */
    public static void cancelItemRitual(UUID actor) {
        if(ReplayCompatibility.playbackActive()) return;
        if(packet!=null&&packet.actorUuid().equals(actor)&&(packet.kind().itemRitual()||packet.kind()==CinematicKind.SOLAR_PARTY)){rememberFinished();reset();}
    }

    /**
     * Blocks the token for duration+200 ticks. A skip packet is sent only for a non-observer
     * tableau, portal-return or glimpse scene outside replay.
     */
    private static void leaveScene() { if (packet != null) { skipped.put(packet.token(), clock + packet.duration() + 200); while(skipped.size()>64) skipped.remove(skipped.keySet().iterator().next()); }
        // Tell the server this client left the scene.
        if(!replayScene&&!ReplayCompatibility.playbackActive()&&packet!=null&&!packet.observer()&&(packet.kind().tableau()||packet.kind()==CinematicKind.PORTAL_RETURN||packet.kind().glimpse())&&Minecraft.getInstance().getConnection()!=null)
            ArchitectNetwork.sendToServer(new SkipCinematicPacket(packet.token(), packet.owner()));
        reset();
    }

    /**
     * Returns null unless the scene belongs to this boss and its actor is a scene player with the
     * packet's UUID.
     */
    public static Vec3 actorBodyPoint(UUID boss, float partial) {
        Minecraft mc=Minecraft.getInstance(); if(packet==null||!packet.owner().equals(boss)||mc.level==null) return null;
        Entity actor=mc.level.getEntity(packet.actorId());
        return ArchitectGaze.isScenePlayer(actor) && actor.getUUID().equals(packet.actorUuid())?ArchitectGaze.bodyPoint((Player)actor,partial):null;
    }

    /**
     * Also clears what reset keeps: the skip memory, the recovery limiter and pending fades.
     */
    public static void disconnect() { reset(); skipped.clear(); lastRecovery=-100; arrivalFadeUntil=0; homeFadeUntil=0; }

    /**
     * The camera is touched only if the anchor is still the camera entity, and in replay only the
     * entity is switched back. The immediate camera update keeps the next frame from showing the
     * anchor's pose. The anchor fields are cleared in every case.
     */
    private static void releaseCamera(){Minecraft mc=Minecraft.getInstance();if(anchor!=null&&mc.getCameraEntity()==anchor&&mc.player!=null){boolean replay=ReplayCompatibility.playbackActive();mc.gameRenderer.mainCamera().setEntity(mc.player);if(!replay){mc.options.setCameraType(originalType!=null?originalType:CameraType.FIRST_PERSON);if(mc.level!=null) mc.gameRenderer.mainCamera().update(mc.getDeltaTracker());if(packet!=null&&packet.kind()==CinematicKind.RESTORATION) mc.levelRenderer.clearVisibleSections();}}anchor=null;original=null;originalType=null;}
    /**
     * For glimpse scenes, reports true when the anchor is within 1.6 blocks of the given eye.
     */
    public static boolean hidesSelf(Vec3 eye){return attached()&&packet.kind().glimpse()&&anchor!=null&&anchor.position().distanceToSqr(eye)<1.6*1.6;}
    /**
     * The fade timers are set before releaseCamera because attached() stops holding once the
     * anchor is gone. A returning scene within 5 ticks of its end gets a 14-tick fade, and a
     * ground arrival within 2 ticks gets a 10-tick fade. clock and the skip memory survive.
     */
    public static void reset() { if(attached()&&packet.kind().glimpse()) ScorchedArchitectMod.LOGGER.info("Architect glimpse released: kind={} age={} clock={}",packet.kind(),age(),clock);if(attached()&&packet.kind().returning()&&age()>=packet.duration()-5)homeFadeUntil=clock+14;if(attached()&&packet.kind()==CinematicKind.GROUND_ARRIVAL&&age()>=packet.duration()-2)arrivalFadeUntil=clock+10;releaseCamera();CinematicVisibility.reset();restorationClock.reset();framePartial=0;startEye=null;startLook=null;armorGhosts=List.of();packet=null;replayScene=false;shotIndex=-1;shotFov=70;shotRoll=0; }

    public static void render(GuiGraphicsExtractor g, int w, int h) {
        // While waiting for the arrival handoff, an opaque full-screen fill is the only thing
        // drawn.
        if(ArrivalHandoff.waiting()&&ArchitectConfig.cameraAllowed(CinematicKind.GROUND_ARRIVAL)) {g.fill(0,0,w,h,0xFF080305);return;}
        // Alpha eases from 255 to 0 over the 14 ticks before homeFadeUntil. Seven ticks in, it is
        // 255*(1-ease(0.5)).
        if(packet==null&&homeFadeUntil>clock){int a=(int)(255*(1-MotionCurves.ease((clock+Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true)-homeFadeUntil+14)/14)));if(a>0)g.fill(0,0,w,h,(a<<24)|0x020815);}
        if(!ReplayCompatibility.playbackActive()&&packet==null&&arrivalFadeUntil>clock){int a=(int)(255*(1-MotionCurves.ease((clock+Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true)-arrivalFadeUntil+10)/10)));if(a>0)g.fill(0,0,w,h,(a<<24)|0x080305);}
        // veil eases the bars in over the first 7 ticks and out over the last 8.
        if (!attached()) return; Minecraft mc=Minecraft.getInstance(); double age=age(); double veil=CinematicMath.smooth(age/7)*CinematicMath.smooth((packet.duration()-age)/8);
        // The white flash is scaled by the config strength, and a fully white screen returns early
        // so nothing draws over it.
        if(packet.kind()==CinematicKind.REQUIEM){int white=(int)Math.round(255*FinaleMath.white(EncounterPostEffects.finaleAge(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true)))*ArchitectConfig.NOVA_STRENGTH.get());if(white>0)g.fill(0,0,w,h,(Math.min(255,white)<<24)|0xFFFFFF);if(white>=255)return;}
        // The screen darkens over 16 ticks starting 18 before the end, so it is fully dark 2 ticks
        // before the scene ends.
        if(packet.kind().returning()){int a=(int)(255*MotionCurves.ease((age-packet.duration()+18)/16));if(a>0)g.fill(0,0,w,h,(a<<24)|0x020815);}
        if(packet.kind()==CinematicKind.PORTAL_RETURN){int a=(int)(255*RecallMath.veil(age));if(a>0)g.fill(0,0,w,h,(a<<24)|0x030106);}
        if(packet.kind()==CinematicKind.GROUND_ARRIVAL){int a=(int)(255*Math.max(1-MotionCurves.ease(age/16),MotionCurves.ease((age-packet.duration()+10)/10)));if(a>0)g.fill(0,0,w,h,(a<<24)|0x080305);}
        if(packet.kind()==CinematicKind.RITUAL_SCORCHED||packet.kind()==CinematicKind.SOLAR_PARTY){int a=(int)(255*MotionCurves.ease((age-123)/17));if(a>0)g.fill(0,0,w,h,(a<<24)|0x080305);}
        if(packet.kind()==CinematicKind.PORTAL_ARRIVAL){int a=(int)(255*(1-CinematicMath.smooth(age/14)));if(a>0)g.fill(0,0,w,h,(a<<24)|0x030106);}
        if(packet.kind().attunement()){int a=(int)(255*Math.max(1-MotionCurves.ease(age/12),MotionCurves.ease((age-packet.duration()+12)/12)));if(a>0)g.fill(0,0,w,h,(a<<24)|0x080305);}
        // Each bar is up to 7.5% of the screen height, scaled by veil.
        int bar=(int)(h*.075*veil); g.fill(0,0,w,bar,0xF2000000); g.fill(0,h-bar,w,h,0xF2000000);
        if(packet.kind()==CinematicKind.ATTUNEMENT_RITE&&SovereignRitualMotion.screenImpact(age)>0)g.fill(0,0,w,h,0x88FFFFE0);
        // Titles appear in the first 30 and last 25 ticks. The 24 outline offsets draw the inner
        // ring of 8 in a stronger color.
        if(packet.kind().attunement()&&(age<30||age>packet.duration()-25)){
            MutableComponent name=Component.literal("Sovereign Attunement").withStyle(ChatFormatting.BOLD);
            int x=(w-mc.font.width(name))/2, y=h-bar-52;
            for(int dx=-2;dx<=2;dx++)for(int dy=-2;dy<=2;dy++)if(dx!=0||dy!=0)
                PortGui.text(g,mc.font,name,x+dx,y+dy,Math.abs(dx)<=1&&Math.abs(dy)<=1?0xFFFF970D:0x55782C00,false);
            PortGui.text(g,mc.font,name,x,y,0xFF100B09,false);
            // Names and costs are indexed by ordinal offset from ATTUNEMENT_RITE, so these enum
            // constants must stay contiguous and in order.
            PortGui.centered(g,mc.font,SovereignRitualMotion.NAMES[packet.kind().ordinal()-CinematicKind.ATTUNEMENT_RITE.ordinal()],w/2,y+16,0xFFFFD5A0);
            PortGui.centered(g,mc.font,SovereignRitualMotion.netheriteCost(packet.kind().ordinal()-CinematicKind.ATTUNEMENT_RITE.ordinal())+" Netherite Ingot"+(packet.kind()==CinematicKind.ATTUNEMENT_FORGE?"":"s")+" / visual preview",w/2,y+30,0xFFB6BBC7);
        }
        // Star captions show after age 25. Index 5 shows the fixed combined lines, and other
        // indices read QuietStars.NAMES.
        if(packet.kind().star()&&age>25){int i=packet.kind().ordinal()-CinematicKind.STAR_ONE.ordinal(); PortGui.centered(g,mc.font,i==5?"FIVE LIGHTS, ONE SKY":QuietStars.NAMES[i],w/2,h-bar-40,0xFFECDAB3); PortGui.centered(g,mc.font,i==5?"Craft the five Dimmed Stars into The Forgotten Galaxy.":"A Dimmed Star remembers.",w/2,h-bar-25,0xFFACD7DF);}        if(packet.kind()==CinematicKind.RETALIATION&&ArchitectConfig.GLITCH.get()){
            // Five scanlines scroll down 1.5 pixels per tick of age, wrapping by modulo h.
            for(int i=0;i<5;i++){int y=(int)((i*h/5.0+age*1.5)%h);g.fill(0,y,w,y+2,0x303F0610);}g.fill(0,0,4,h,0x77B01928);g.fill(w-4,0,w,h,0x77B01928);
            // The message changes at ages 42, 88, 144, 186 and 332.
            String message=age<42?"[ARCHITECT] ERROR 0xA17 / REQUEST REJECTED":age<88?"THE COMMAND DID NOT FAIL. IT WAS REFUSED.":age<144?"YOU WERE NEVER IN CONTROL.":age<186?"ALL THAT ARMOR. ALL THAT POWER.":age<332?"NONE OF IT BELONGS TO YOU.":"AUTHORITY: THE SCORCHED ARCHITECT";
            // Scale fits the message into w-40, clamped to 0.25..1.05, and jitter moves it up to 2
            // pixels across and 1 down. Two offset tinted copies are drawn under the main text.
            int ty=h-bar-33; float s=Math.max(.25F,Math.min(1.05F,(w-40F)/Math.max(1,mc.font.width(message))));int jx=(int)(2*Math.sin(age*.61)),jy=(int)Math.round(Math.sin(age*.19));g.fill(12,ty-5,w-12,ty+25,0x8007010A);g.pose().pushMatrix();g.pose().translate(w*.5F,ty);g.pose().scale(s,s);
            PortGui.centered(g,mc.font,message,jx-2,jy+1,0x77530936);PortGui.centered(g,mc.font,message,jx+2,jy-1,0x776BDBD8);PortGui.centered(g,mc.font,message,jx,jy,0xFFFFB0AE);g.pose().popMatrix();
            // The subtitle is trimmed to w-34 pixels so it stays on screen.
            String sub=age<88?"[ REQUEST INTERCEPTED / AUTHORITY REVOKED ]":age<186?"HE SEES WHO GAVE THE ORDER.":"THERE IS NO COMMAND THAT CAN SAVE YOU.";PortGui.centered(g,mc.font,mc.font.plainSubstrByWidth(sub,w-34),w/2,ty+14,0xFFE14858);
            // Three underlines sway sideways by up to 10 pixels.
            for(int i=0;i<3;i++){int y=ty-3+i*11,m=(int)(Math.sin(age*.31+i)*10);g.fill(w/2-120+m,y,w/2+120+m,y+1,0x557E1425);}
        }
        if(packet.kind()==CinematicKind.ASSEMBLY&&age>218){PortGui.centered(g,mc.font,"THE SCORCHED ARCHITECT",w/2,h-bar-40,0xFFE4CFB6); PortGui.centered(g,mc.font,"THE HAND THAT HELD THE STARS",w/2,h-bar-25,0xFFB38B76);}
        // Titles show only for phase 2 and above, and default covers phase 5 and anything beyond
        // 4.
        if(packet.kind().phaseNumber()>1){String t=switch(packet.kind().phaseNumber()){case 2->"II — THE WOUNDED KING"; case 3->"III — THE LAST RESTRAINT"; case 4->"IV — A THRONE OF ASH"; default->"V — UNTIL THE LAST FLAME";};PortGui.centered(g,mc.font,t,w/2,h-bar-30,packet.kind().phaseNumber()==5?0xFF8DE8FF:0xFFFFBC7D);}        if(packet.kind()==CinematicKind.REQUIEM&&age>350){
            PortGui.centered(g,mc.font,"THE SKY IS NO LONGER A PRISON",w/2,h-bar-40,0xFFF5E1B8); if(age>368) PortGui.centered(g,mc.font,"For the first time, the world is quiet.",w/2,h-bar-25,0xFFCCCFCE);
        }
        // The hint shows whenever the camera is attached, placed at least 13 pixels above the
        // bottom edge and inside the lower bar.
        PortGui.centered(g, mc.font, "F8 — leave cinematic view", w / 2, h - Math.max(13, bar / 2 + 4), 0xffaaaaaa);
    }
}
