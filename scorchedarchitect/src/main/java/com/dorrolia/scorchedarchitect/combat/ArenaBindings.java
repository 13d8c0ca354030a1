/*
 * Holds one in-memory bond per engaged player to an Architect boss, mirrors it into the player's
 * persistent data so it outlives logout, and pulls the player back to the arena once they stay
 * outside it too long. bind, rejoin, rehearsal and restore create bonds. Each server tick checks
 * every bond against the boss's removal, epoch, finale and forfeit state, keeps its chunks
 * ticketed, and on the END pass counts outside ticks, starts the recall cinematic and later calls
 * completeRecall to land the player on a ring spot near the anchor. release, retireForFinale,
 * abandon and the logout, clone and stop handlers tear bonds down, each clearing different
 * cinematic and saved state.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.RecallPacket;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.port.PortTickets;
import com.dorrolia.scorchedarchitect.port.TickPhase;
import com.dorrolia.scorchedarchitect.world.ArenaTravel;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Durable arena-entry bonds that recall escaping players back to the Architect's arena.
 */
public final class ArenaBindings {
    /**
     * KEY names the compound that save writes and restore reads; FORFEIT holds the UUID of the
     * boss the player abandoned, and excluded pairs it with ArchitectForfeitEpoch so a forfeit
     * applies only within that epoch.
     */
    private static final String KEY = "ArchitectArenaBond";
    private static final String FORFEIT = "ArchitectForfeit";
    /**
     * Keyed by player UUID, so each player holds at most one bond; tick drops entries for offline
     * players but leaves their saved KEY.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    /**
     * Restore attempts per player; once past 20 the saved bond is discarded.
     */
    private static final Map<UUID, Integer> RESTORE_TRIES = new HashMap<>();

    /**
     * outside counts consecutive END passes spent outside the arena, unresolved counts passes with
     * a removed boss reference, recallAt is the game time the recall began (-1 when idle), effect
     * keeps the start packet so it can be ended, and preview marks a rehearsal bond.
     */
    private static final class Bond {
        ScorchedArchitectEntity boss;
        final UUID owner; final ResourceKey<Level> dimension; final long epoch; int chunkX, chunkZ;
        int outside, unresolved; long recallAt = -1; RecallPacket effect; boolean preview; String status = "enrolled";
        /**
         * The >>4 shift floors negative coordinates too, so block x -1 maps to chunk -1.
         */
        Bond(ScorchedArchitectEntity b, boolean test) { boss=b; owner=b.getUUID(); dimension=b.level().dimension(); epoch=b.encounterEpoch(); chunkX=b.blockPosition().getX()>>4; chunkZ=b.blockPosition().getZ()>>4; preview=test; }
    }

    private ArenaBindings() {}

    /**
     * Owner UUID and epoch must both match, so a forfeit from an earlier epoch no longer excludes;
     * a missing epoch tag reads as 0.
     */
    public static boolean excluded(ScorchedArchitectEntity boss, ServerPlayer p) {
        return p.getPersistentData().read(FORFEIT, UUIDUtil.CODEC).isPresent()
                && p.getPersistentData().read(FORFEIT, UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())
                && p.getPersistentData().getLongOr("ArchitectForfeitEpoch", 0) == boss.encounterEpoch();
    }

    /**
     * Does nothing while recall is disabled, the boss is dormant or in its finale, the player is
     * not a valid damage source, or the player forfeited this epoch.
     */
    public static void bind(ScorchedArchitectEntity boss, ServerPlayer player) {
        if (!ArchitectConfig.PORTAL_RECALL.get() || boss.dormant() || boss.encounter().phase().finale()
                || !EncounterDamage.valid(player) || excluded(boss, player)) return;
        Bond old = BONDS.get(player.getUUID());
        // Rebinding the same boss and epoch would reset outside and any recall in progress, so it
        // is skipped.
        if (old != null && old.owner.equals(boss.getUUID()) && old.epoch == boss.encounterEpoch()) return;
        // A bond to another boss that is still present is kept; one to a removed boss, or to this
        // boss in an older epoch, is replaced.
        if (old != null && !old.owner.equals(boss.getUUID()) && !old.boss.isRemoved()) return; // preserve prior bond
        Bond bond = new Bond(boss, false);
        BONDS.put(player.getUUID(), bond);
        save(player, bond); keepAlive(bond);
        if (boss.level().dimension().equals(WorldContent.ARENA))
            player.sendSystemMessage(Component.literal("Your soul resides in the Architect’s realm. Soulbound possessions will fall here if you die.").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * X and Z are chunk-origin block coordinates (chunk -3 is stored as -48), which restore turns
     * back into a chunk with >>4.
     */
    private static void save(ServerPlayer p, Bond b) {
        CompoundTag t = new CompoundTag(); t.store("Owner", UUIDUtil.CODEC, b.owner); t.putString("Dimension", b.dimension.identifier().toString());
        t.putLong("Epoch", b.epoch); t.putInt("X", b.chunkX*16); t.putInt("Z", b.chunkZ*16); p.getPersistentData().put(KEY, t);
    }

    /**
     * Recomputes the chunk from the boss's current position so tickets follow a moving boss, then
     * tickets both that chunk and the arena anchor's chunk.
     */
    private static void keepAlive(Bond b) {
        if (b.boss.isRemoved()) return;
        b.chunkX = b.boss.blockPosition().getX()>>4; b.chunkZ = b.boss.blockPosition().getZ()>>4;
        ServerLevel arena = (ServerLevel)b.boss.level();
        PortTickets.arrive(arena, new ChunkPos(b.chunkX, b.chunkZ), 3);
        BlockPos c = BlockPos.containing(b.boss.arenaAnchor());
        PortTickets.arrive(arena, ChunkPos.containing(c), 4);
    }

    public static boolean bound(ServerPlayer p) { return BONDS.containsKey(p.getUUID()); }

    /**
     * Ignores the epoch; preview bonds count even when the player fails EncounterDamage.valid.
     */
    public static boolean hasOnline(ScorchedArchitectEntity boss) {
        MinecraftServer server=boss.level().getServer(); return server!=null && BONDS.entrySet().stream().anyMatch(e -> {
            ServerPlayer p=server.getPlayerList().getPlayer(e.getKey()); return e.getValue().owner.equals(boss.getUUID()) && p!=null && p.isAlive() && (e.getValue().preview || EncounterDamage.valid(p));
        });
    }

    /**
     * True when a current-epoch bond to this boss has a valid, non-forfeited player who is
     * mid-recall, in another level, or outside the arena radius; preview bonds count even with
     * recall disabled.
     */
    public static boolean protectsRecall(ScorchedArchitectEntity boss) {
        MinecraftServer server=boss.level().getServer(); if (server==null) return false;
        return BONDS.entrySet().stream().anyMatch(e -> {
            Bond b=e.getValue(); ServerPlayer p=server.getPlayerList().getPlayer(e.getKey());
            if (!b.owner.equals(boss.getUUID()) || b.epoch != boss.encounterEpoch() || p == null || !EncounterDamage.valid(p) || excluded(boss,p)) return false;
            if (!b.preview && !ArchitectConfig.PORTAL_RECALL.get()) return false;
            Vec3 d=p.position().subtract(boss.arenaAnchor());
            return b.recallAt >= 0 || p.level()!=boss.level() || AscensionRules.outside(true,d.x,d.y,d.z,boss.arenaRadius());
        });
    }

    public static String diagnostics(ServerPlayer p) { Bond b=BONDS.get(p.getUUID()); return b==null ? "Recall: NOT ENROLLED (Creative/Spectator observers are excluded; use /architect test recall for an explicit rehearsal)." : "Recall: "+b.status+" | outside ticks "+b.outside+" | owner "+b.owner+" | destination "+b.dimension.identifier()+" | enabled "+ArchitectConfig.PORTAL_RECALL.get()+" | preview "+b.preview; }

    /**
     * Any existing bond is released first so its effect and saved key are cleared. The preview
     * bond is never saved, because tick saves only non-preview bonds.
     */
    public static boolean rehearsal(ScorchedArchitectEntity boss, ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return false;
        release(player); Bond b=new Bond(boss,true); BONDS.put(player.getUUID(),b); keepAlive(b);
        if (!ArenaTravel.leave(player)) { release(player); return false; }
        // Starting at 29 means the first outside END pass raises it to 30 and begins the recall at
        // once.
        b.outside=29; b.status="rehearsal: waiting for portal"; return true;
    }

    /**
     * The forfeit is written before release, because release discards the bond carrying the owner
     * and epoch.
     */
    public static void abandon(ServerPlayer p) {
        Bond b=BONDS.get(p.getUUID()); if (b!=null) { p.getPersistentData().store(FORFEIT, UUIDUtil.CODEC, b.owner); p.getPersistentData().putLong("ArchitectForfeitEpoch", b.epoch); }
        release(p); ArmorEscrowService.restore(p);
        p.sendSystemMessage(Component.literal("Encounter abandoned. Recall stopped; damage and completion credit forfeited until reset."));
    }

    /**
     * Works on a copy because release removes from BONDS. Offline players lose only the map entry;
     * their saved KEY stays, and restore rebinds only if the epoch still matches and the finale
     * has not begun.
     */
    public static void releaseOwner(ScorchedArchitectEntity boss) {
        if (boss.level().getServer()==null) return;
        for (var entry : List.copyOf(BONDS.entrySet())) if (entry.getValue().owner.equals(boss.getUUID())) {
            ServerPlayer p=boss.level().getServer().getPlayerList().getPlayer(entry.getKey()); if (p!=null) release(p); else BONDS.remove(entry.getKey());
        }
    }

    /**
     * Clears a forfeit naming this boss whatever its epoch, then goes through every bind check.
     */
    public static void rejoin(ScorchedArchitectEntity boss, ServerPlayer p) { if (p.getPersistentData().read(FORFEIT, UUIDUtil.CODEC).isPresent() && p.getPersistentData().read(FORFEIT, UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) { p.getPersistentData().remove(FORFEIT); p.getPersistentData().remove("ArchitectForfeitEpoch"); } bind(boss,p); }
    /**
     * Covers online players only, and removes FORFEIT while leaving the epoch tag, which is enough
     * to make excluded false.
     */
    public static void clearForfeits(ScorchedArchitectEntity boss) { if (boss.level().getServer()!=null) for (ServerPlayer p:boss.level().getServer().getPlayerList().getPlayers()) if (excluded(boss,p)) p.getPersistentData().remove(FORFEIT); }

    /**
     * Reaches the victim anywhere in this level, plus players within 112 blocks (compared squared
     * to avoid a square root).
     */
    private static void effect(RecallPacket packet, ServerLevel level) { for (ServerPlayer viewer: level.players()) if (viewer.getUUID().equals(packet.victim()) || viewer.position().distanceToSqr(packet.origin())<112*112) ArchitectNetwork.send(viewer,packet); }

    /**
     * Replays the stored packet in the dimension where it started, with the sixth argument true
     * where the start packet used false. Clearing effect afterwards makes a second call do
     * nothing.
     */
    private static void stopEffect(ServerPlayer p, Bond b) {
        if (b.effect==null) return;
        ServerLevel old=p.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION,b.effect.dimension()));
        if (old!=null) effect(new RecallPacket(p.getUUID(),b.effect.dimension(),b.effect.origin(),b.effect.yaw(),b.effect.start(),true,b.effect.blue()),old);
        b.effect=null;
    }

    /**
     * Unlike release, hands off the cinematic with releaseRecall and the boss UUID rather than
     * releaseVictim.
     */
    private static void retireForFinale(ServerPlayer p) {
        Bond b=BONDS.remove(p.getUUID()); if (b!=null) { stopEffect(p,b); CinematicService.releaseRecall(p.getUUID(), b.owner); }
        p.getPersistentData().remove(KEY);
    }

    private static void release(ServerPlayer p) { Bond b=BONDS.remove(p.getUUID()); if (b!=null) stopEffect(p,b); CinematicService.releaseVictim(p.getUUID()); p.getPersistentData().remove(KEY); }

    /**
     * Both phases call tick, so per-pass counters such as unresolved advance twice per server
     * tick.
     */
    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre event) { tick(event); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post event) { tick(event); }

    public static void tick(ServerTickEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server==null) return;
        long now=server.overworld().getGameTime();
        TickPhase phase = event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END;
        // Every 20 ticks on the START pass, players holding a saved KEY but no bond get another
        // restore attempt.
        if (phase==TickPhase.START && now%20==0) for (ServerPlayer online: server.getPlayerList().getPlayers()) if (!BONDS.containsKey(online.getUUID()) && online.getPersistentData().contains(KEY)) restore(online);
        for (var entry : List.copyOf(BONDS.entrySet())) {
            ServerPlayer p=server.getPlayerList().getPlayer(entry.getKey()); Bond b=entry.getValue();
            // Only the in-memory bond goes; the saved KEY lets login restore it.
            if (p==null) { BONDS.remove(entry.getKey()); continue; }
            if (!b.preview && !ArchitectConfig.PORTAL_RECALL.get()) { retireForFinale(p); continue; }
            if (!p.isAlive() || p.isSpectator() || !b.preview && !EncounterDamage.valid(p)) { release(p); continue; }
            // Post-increment releases the bond once unresolved was already 100, on the 101st pass.
            // Because unresolved is incremented first, the chunk loads at counts 1, 11, 21 and so
            // on. A loaded entity with the same UUID and epoch replaces the stale reference and
            // resets the counter.
            if (b.boss.isRemoved()) { ServerLevel arena = server.getLevel(b.dimension); if (arena==null || b.unresolved++>=100) { release(p); continue; } if (b.unresolved%10==1) arena.getChunk(b.chunkX,b.chunkZ); Entity loaded = arena.getEntity(b.owner); if (loaded instanceof ScorchedArchitectEntity boss && boss.encounterEpoch()==b.epoch) { b.boss=boss; b.unresolved=0; } else { b.status="resolving saved boss"; continue; } }
            if (b.boss.encounter().phase().finale()) { retireForFinale(p); continue; }
            if (b.boss.encounterEpoch()!=b.epoch || excluded(b.boss,p)) { release(p); continue; }
            // Runs on both passes so tickets are renewed every pass, even while a recall is
            // waiting.
            keepAlive(b);
            // Everything below runs once per server tick, so outside and recall ages are in whole
            // ticks.
            if (phase!=TickPhase.END) continue;
            if (now%20==0 && !b.preview) save(p,b);
            // Landing is tried at ages 98, 108, and so on up to 198. The failure at 198 is the
            // first past 192, so it clears the effect and cinematic and zeroes outside, and 30
            // more outside ticks are needed before another recall. A successful preview removes
            // its bond and key.
            if (b.recallAt>=0) { long age=now-b.recallAt; b.status="portal active ("+age+" ticks)"; if (age>=98 && (age-98)%10==0) { if (completeRecall(p,b)) { boolean preview=b.preview; b.recallAt=-1; b.outside=0; b.status="returned"; if (preview) { BONDS.remove(p.getUUID()); p.getPersistentData().remove(KEY); } } else if (age>192) { stopEffect(p,b); CinematicService.releaseVictim(p.getUUID()); b.recallAt=-1; b.outside=0; b.status="blocked landing; retrying"; } } continue; }
            // Being in another level passes false as the first argument of the outside check.
            Vec3 d = p.position().subtract(b.boss.arenaAnchor()); boolean outside=AscensionRules.outside(p.level()==b.boss.level(),d.x,d.y,d.z,b.boss.arenaRadius());
            if (!outside) { b.outside=0; b.status="inside arena"; continue; }
            // While a cinematic holds the player, the streak neither grows nor resets.
            if (CinematicService.isHeld(p)) { b.status="waiting for current cinematic"; continue; }
            b.status="escape warning";
            // The warning is sent only on the first tick of each streak.
            if (++b.outside==1) p.sendSystemMessage(Component.literal("THE HORIZON CLOSES. A hand is reaching through space for you."));
            if (b.outside>=30) {
                // The effect starts at the player's current position and dimension; its last flag
                // follows whether the boss's visual stage is 4.
                b.recallAt=now; b.effect=new RecallPacket(p.getUUID(),p.level().dimension().identifier(),p.position(),p.getYRot(),p.level().getGameTime(),false,b.boss.visualPhase().stage()==4);
                effect(b.effect,p.level()); p.level().playSound(null,p.blockPosition(),ModContent.RECALL_SOUND.get(),SoundSource.HOSTILE,1.2F,.85F);
                boolean lifted=CinematicService.recall(b.boss,p);
                ScorchedArchitectMod.LOGGER.info("Architect recall {} -> {} (lift started: {}, rehearsal: {})",p.getGameProfile().name(),b.dimension.identifier(),lifted,b.preview);
            }
        }
    }

    /**
     * Loads the 5×5 chunks around the anchor so canStand sees real terrain. It then tries rings of
     * radius 28, 22, 34 and 16, in that order, at 16 angles 22.5° apart, and skips spots within 10
     * blocks of the boss. For an anchor at (100.3, 64.7, -20.2) with r=28 and i=0, the candidate
     * is (128.5, 64, -20.5).
     */
    private static boolean completeRecall(ServerPlayer p, Bond b) {
        ServerLevel level=(ServerLevel)b.boss.level(); Vec3 center=b.boss.arenaAnchor(); Vec3 at=null;
        for (int x=-2; x<=2; x++) for (int z=-2; z<=2; z++) level.getChunk((int)Math.floor(center.x/16)+x,(int)Math.floor(center.z/16)+z);
        search: for (int r: new int[]{28,22,34,16}) for (int i=0;i<16;i++) { double a=i*Math.PI/8; Vec3 candidate=new Vec3(Math.floor(center.x+Math.cos(a)*r)+.5,Math.floor(center.y),Math.floor(center.z+Math.sin(a)*r)+.5); if (candidate.distanceToSqr(b.boss.position())<10*10 || !SafePositions.canStand(level,p,candidate)) continue; at=candidate; break search; }
        if (at==null) { p.sendOverlayMessage(Component.literal("Recall cannot find a safe landing. Clear the summit or use /architect abandon.")); return false; }
        // The camera-skip state is read before releaseForTransfer, and the effect is stopped
        // before the player leaves the level it plays in.
        boolean skipped=CinematicService.recallCameraSkipped(p.getUUID()); stopEffect(p,b); CinematicService.releaseForTransfer(p.getUUID());
        p.stopRiding(); PortPlayers.teleport(p,level,at.x,at.y,at.z,p.getYRot(),0);
        // The teleport can be redirected or cancelled, so success requires the player to be in the
        // arena level within 4 blocks of the spot; otherwise tick retries later.
        if (p.level()!=level || p.position().distanceToSqr(at)>4*4) { ScorchedArchitectMod.LOGGER.warn("Architect recall landing was redirected or canceled for {}",p.getUUID()); return false; }
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance=0;
        if (!b.preview) SoloSupport.recalled(b.boss);
        // ArchitectRecallGrace records a time 60 ticks ahead, and Resistance at amplifier 4 lasts
        // 40 ticks with no ambient flag or particles.
        CinematicService.arriveRecall(b.boss,p,skipped); p.getPersistentData().putLong("ArchitectRecallGrace",level.getGameTime()+60L); p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,40,4,false,false)); return true;
    }

    /**
     * Called on login, dimension change and the 20-tick sweep, and gives up on the 21st attempt.
     * It loads the saved chunk, looks the boss up by UUID, and binds only a non-finale boss whose
     * epoch matches.
     */
    private static void restore(ServerPlayer p) {
        if (BONDS.containsKey(p.getUUID()) || !p.getPersistentData().contains(KEY)) return;
        CompoundTag t=p.getPersistentData().getCompoundOrEmpty(KEY);
        if (RESTORE_TRIES.merge(p.getUUID(),1,Integer::sum)>20) { RESTORE_TRIES.remove(p.getUUID()); p.getPersistentData().remove(KEY); ScorchedArchitectMod.LOGGER.info("Expired unresolved Architect bond for {}",p.getUUID()); return; }
        // Any RuntimeException while reading or parsing the tag, including a missing owner,
        // deletes the saved bond.
        try { if (t.read("Owner", UUIDUtil.CODEC).isEmpty()) throw new IllegalArgumentException("no owner");
            ServerLevel level=p.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION,Identifier.parse(t.getStringOr("Dimension",""))));
            // An unknown level or coordinates beyond ±30,000,000 return without deleting the key,
            // so only the attempt limit ends them. The long cast keeps Math.abs of
            // Integer.MIN_VALUE from staying negative.
            if(level==null || Math.abs((long)t.getIntOr("X",0))>30_000_000 || Math.abs((long)t.getIntOr("Z",0))>30_000_000) return;
            level.getChunk(t.getIntOr("X",0)>>4,t.getIntOr("Z",0)>>4); Entity e=level.getEntity(t.read("Owner", UUIDUtil.CODEC).orElseThrow());
            // With no matching boss the key stays for the next attempt.
            if(e instanceof ScorchedArchitectEntity b && !b.encounter().phase().finale() && b.encounterEpoch()==t.getLongOr("Epoch",0)) { Bond bond=new Bond(b,false); BONDS.put(p.getUUID(),bond); RESTORE_TRIES.remove(p.getUUID()); keepAlive(bond); } }
        catch (RuntimeException exception) { ScorchedArchitectMod.LOGGER.warn("Ignoring invalid Architect bond for {}",p.getUUID()); p.getPersistentData().remove(KEY); }
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) restore(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) restore(p); }
    /**
     * The forfeit always carries over. The bond key carries over only when the clone is not a
     * death, so dying ends the bond, and the old entry is dropped so restore rebuilds it from the
     * copied key.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { CompoundTag old=e.getOriginal().getPersistentData(); CompoundTag fresh=e.getEntity().getPersistentData(); if(old.read(FORFEIT, UUIDUtil.CODEC).isPresent()) { fresh.store(FORFEIT, UUIDUtil.CODEC,old.read(FORFEIT, UUIDUtil.CODEC).orElseThrow()); fresh.putLong("ArchitectForfeitEpoch",old.getLongOr("ArchitectForfeitEpoch",0)); } if (!e.isWasDeath() && old.contains(KEY)) fresh.put(KEY,old.getCompoundOrEmpty(KEY).copy()); BONDS.remove(e.getOriginal().getUUID()); }
    /**
     * Keeps the saved KEY so the next login can restore the bond.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { Bond b=BONDS.remove(p.getUUID()); if (b!=null) stopEffect(p,b); CinematicService.releaseVictim(p.getUUID()); } }
    /**
     * The static maps would otherwise keep players and bosses from a stopped server.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { BONDS.clear(); RESTORE_TRIES.clear(); }
}
