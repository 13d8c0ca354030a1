/*
 * Runs game tests on a real server around the Architect's hand-regrowth and wipe-reset rules. Each
 * test builds a boss in DESPERATION at its own offset and one or more fake Player instances near
 * its arenaAnchor. It then drives deaths and phase changes and checks the boss through its
 * encounter, combat and save data. Synchronous tests release everything in a finally block.
 * Delayed tests run their checks in callbacks through checkOrClean and release the players and
 * bosses only in their last callback, after which they report success.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.ArenaBindings;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.EncounterRecovery;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.SoulFractureService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** Real-server audits for the interval where the Architect is between its dead hand and the finished reactivation. */
@GameTestHolder("scorchedarchitect_recovery")
@PrefixGameTestTemplate(false)
public final class RebirthGameTests {
    /**
     * Survival player built without a real client: its listener's packet-sending override has an
     * empty body. The constructor adds the player to the level and, through reflection, zeroes
     * spawnInvulnerableTime so the first hit lands. It also registers the player in the server's
     * playersByUUID map so code that looks players up by UUID finds it.
     */
    private static final class Player extends ServerPlayer {
        Player(ServerLevel level, Vec3 at) throws Exception {
            super(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "RebirthQA"));
            // Assigned before any other setup so later calls that use the connection find a
            // listener already in place.
            connection = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), this) {
                @Override public void m_9829_(Packet<?> packet) {}
            };
            m_143403_(GameType.SURVIVAL);
            m_146884_(at);
            m_21153_(20.0F);
            level.m_8834_(this);
            // The field is private, so setAccessible is required before the write; the test
            // damages the player right after construction.
            Field invulnerability = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            invulnerability.setAccessible(true);
            invulnerability.setInt(this, 0);
            PlayerList players = level.m_7654_().m_6846_();
            Field indexField = PlayerList.class.getDeclaredField("playersByUUID");
            indexField.setAccessible(true);
            ((Map<UUID, ServerPlayer>)indexField.get(players)).put(m_20148_(), this);
        }

        /**
         * Undoes every mod-side registration a test can leave on this player, in the order
         * bindings, ritual, fracture, cleansing, then armor escrow. It then removes the UUID entry
         * added by the constructor and takes the entity out of the level as DISCARDED. Any
         * reflection failure propagates to the caller.
         */
        void clean() throws Exception {
            ArenaBindings.abandon(this);
            ItemRitualService.stop(this);
            SoulFractureService.release(this);
            FractureCleansing.clear(this);
            ArmorEscrowService.restore(this);
            Field indexField = PlayerList.class.getDeclaredField("playersByUUID");
            indexField.setAccessible(true);
            ((Map<UUID, ServerPlayer>)indexField.get(f_8924_.m_6846_())).remove(m_20148_());
            m_284548_().m_143261_(this, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Each test passes a distinct offset (200, 450, 700 and so on, 250 apart), used for both x and
     * z at height 140, so arenas of different tests stay apart. The reset and the DESPERATION
     * phase are applied before the entity is added, so it enters the level already in that phase.
     */
    private static ScorchedArchitectEntity boss(GameTestHelper h, int offset) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_146884_(new Vec3(offset, 140.0D, offset));
        b.resetForVanillaTest();
        b.adminPhase(Phase.DESPERATION);
        h.m_177100_().m_7967_(b);
        return b;
    }

    /**
     * Runs the checks and, if one fails, releases the given players and bosses before rethrowing,
     * because no later scheduled callback runs once a test has failed.
     */
    private static void checkOrClean(Runnable checks, Player[] players, ScorchedArchitectEntity... bosses) {
        // On success nothing is released, so the caller must still clean up in its final callback.
        try {
            checks.run();
        } catch (RuntimeException | Error failure) {
            for (Player player : players) {
                try {
                    player.clean();
                } catch (Exception ex) {
                    // A cleanup failure is attached to the original failure instead of replacing
                    // it, so the reported cause stays the failed check.
                    failure.addSuppressed(ex);
                }
            }
            // Bosses are removed only after all players are cleaned.
            for (ScorchedArchitectEntity boss : bosses) boss.adminRemove();
            throw failure;
        }
    }

    /** Invisibility and Relics Vanishing cannot hide a combatant from targeting, AI, damage, or creative/spectator policy. */
    @GameTest(m_177046_ = "empty", m_177042_ = 60)
    public static void real_vanishing_and_invisibility_cannot_hide_a_target(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h, 200);
        Player p = new Player(h.m_177100_(), b.arenaAnchor().m_82520_(18.0D, 0.0D, 0.0D));
        try {
            // The Relics effect is looked up by its registry id; if Relics is absent the lookup
            // yields null and the first check stops the test before the effect is applied.
            MobEffect vanishing = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.fromNamespaceAndPath("relics", "vanishing"));
            h.m_246336_(vanishing != null,
                "Exact installed Relics must be loaded for this compatibility audit");
            h.m_246336_(ModList.get().isLoaded("artifacts"),
                "Installed Artifacts is loaded alongside Relics");
            p.m_7292_(new MobEffectInstance(vanishing, 1200));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 1200));
            h.m_246336_(!p.m_142065_(),
                "Real Relics mixin conceals the player from vanilla AI");

            // Targets are recomputed explicitly here and after every game-mode change, because the
            // actors list is read right after each refresh.
            b.combat().refreshTargets();
            h.m_246336_(b.combat().actors().contains(p),
                "Architect still acquires the vanished player");
            h.m_246336_(b.combat().forceAttack(Attack.ASHEN_VOLLEY, null),
                "Architect commits an actual attack against a vanished player");
            // Passes when the attack aim lies within 5 blocks of the player's position.
            h.m_246336_(b.combat().aim().m_82554_(p.m_20182_()) < 5.0D,
                "Attack aim follows the concealed target");

            float before = p.m_21223_();
            // Direct call into the Architect damage path with the player as victim; the check only
            // needs health to drop below the value read before the hit.
            EncounterDamage.hit(b, p, 0.25D, 5.0F, false);
            h.m_246336_(p.m_21223_() < before,
                "Vanishing cannot suppress the Architect damage path");

            // Creative and spectator must each drop the player from actors, and switching back to
            // survival must restore it while both effects are still active.
            p.m_143403_(GameType.CREATIVE);
            b.combat().refreshTargets();
            h.m_246336_(!b.combat().actors().contains(p),
                "Creative excluded");
            p.m_143403_(GameType.SPECTATOR);
            b.combat().refreshTargets();
            h.m_246336_(!b.combat().actors().contains(p),
                "Spectator excluded");
            p.m_143403_(GameType.SURVIVAL);
            b.combat().refreshTargets();
            h.m_246336_(b.combat().actors().contains(p),
                "Survival reacquired without clearing Vanishing");
        } finally {
            // Runs even when a check throws, so the reflected player entry and the boss never
            // outlive the test.
            p.clean();
            b.adminRemove();
        }
        h.m_177412_();
    }

    /** Vanilla damage resolves once: a canceled death cannot rebuild, and one accepted death rebuilds one hand. */
    @GameTest(m_177046_ = "empty", m_177042_ = 60)
    public static void accepted_deaths_restore_once_and_canceled_deaths_do_not(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h, 450);
        Player p = new Player(h.m_177100_(), b.arenaAnchor().m_82520_(18.0D, 0.0D, 0.0D));
        // Listener that cancels the death of this one player and restores its health, so the first
        // lethal hit is a death that never completes.
        Object veto = new Object() {
            @SubscribeEvent public void death(LivingDeathEvent e) {
                if (e.getEntity() == p) {
                    p.m_21153_(20.0F);
                    e.setCanceled(true);
                }
            }
        };
        try {
            MinecraftForge.EVENT_BUS.register(veto);
            // Lethal hit while the veto is registered; regeneration must not start, because only
            // an accepted death may rebuild a hand.
            p.m_6469_(b.m_269291_().m_269333_(b), 100.0F);
            h.m_246336_(!b.regenerationPending(),
                "Canceled death cannot heal a hand");
            // Unregistered before the second hit so that death goes through; the finally block
            // unregisters again in case a check fails first.
            MinecraftForge.EVENT_BUS.unregister(veto);

            // The first hit left a damage cooldown on the player; zeroing it lets the second hit
            // deal damage.
            p.invulnerableTime = 0;
            p.m_21153_(1.0F);
            p.m_6469_(b.m_269291_().m_269333_(b), 100.0F);
            h.m_246336_(!p.m_6084_() && b.regenerationPending(),
                "Accepted real player death starts regeneration");
            // Saves the queue count right after the accepted death so it can be compared with the
            // count after a repeated kill callback.
            CompoundTag saved = new CompoundTag();
            b.m_7380_(saved);
            int queued = saved.m_128451_("QueuedRebirths");
            // Fires the recovery kill handler a second time for the same death; the saved
            // QueuedRebirths value must not change.
            EncounterRecovery.killed(p, b.m_269291_().m_269333_(b));
            CompoundTag twice = new CompoundTag();
            b.m_7380_(twice);
            h.m_246336_(twice.m_128451_("QueuedRebirths") == queued,
                "Duplicate death callback cannot rebuild another hand");

            // A fresh entity loaded from the first save must report the same regenerating hand and
            // the DESPERATION phase.
            ScorchedArchitectEntity copy = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
            copy.m_7378_(saved);
            h.m_246336_(copy.regeneratingHand() == b.regeneratingHand() && copy.encounter().phase() == Phase.DESPERATION,
                "Save and reload preserve the pending regeneration and phase");
            copy.m_146870_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(veto);
            p.clean();
            b.adminRemove();
        }
        h.m_177412_();
    }

    /** A hand regrown during Fire Storm closes the Core and stays damageable; breaking it again reopens the Core. */
    @GameTest(m_177046_ = "empty", m_177042_ = 60)
    public static void fire_storm_regrown_hands_are_damageable_and_guard_the_core(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h, 700);
        try {
            // CORE_EXPOSED is the Fire Storm phase; a regeneration request made in it must leave
            // nothing pending.
            b.adminPhase(Phase.CORE_EXPOSED);
            b.queueHandRegeneration();
            h.m_246336_(!b.regenerationPending(),
                "Fire Storm blocks regeneration requests");
            // Regrows hand 0 directly, bypassing the blocked queue, then saves and loads the same
            // entity so the checks run on state that made a round trip.
            b.encounter().restoreHand(0);
            CompoundTag save = new CompoundTag();
            b.m_7380_(save);
            b.m_7378_(save);
            DamageSource source = b.m_269291_().m_269264_();
            // With a hand back, the core must be closed and a 100 damage hit on CORE must be
            // refused.
            h.m_246336_(!b.coreIsOpen() && !b.hurtPart(Part.CORE, source, 100.0F),
                "Regrown hand closes Fire Storm core");
            // 1000 damage on LEFT_UPPER breaks the regrown hand again; the phase must stay
            // CORE_EXPOSED and the core must reopen.
            h.m_246336_(b.hurtPart(Part.LEFT_UPPER, source, 1000.0F),
                "Entity adapter accepts damage to the regrown hand during Fire Storm");
            h.m_246336_(b.encounter().phase() == Phase.CORE_EXPOSED && b.coreIsOpen(),
                "Rebreaking hand preserves Fire Storm phase and reopens core");
        } finally {
            b.adminRemove();
        }
        h.m_177412_();
    }

    /** The authoritative zero-player path waits until an animation ends, and recall prevents reset while pending. */
    @GameTest(m_177046_ = "empty", m_177042_ = 240)
    public static void wipe_waits_for_rebirth_and_recall_protects_an_empty_arena(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h, 950);
        Player p = new Player(h.m_177100_(), b.arenaAnchor().m_82520_(18.0D, 0.0D, 0.0D));
        ScorchedArchitectEntity recall = boss(h, 1250);
        Player traveler = new Player(h.m_177100_(), recall.arenaAnchor().m_82520_(18.0D, 0.0D, 0.0D));
        // Config values are set before binding and tracking so both arenas run with wipe reset,
        // portal recall and a 40 tick wipe interval.
        ArchitectConfig.RESET_ON_WIPE.set(true);
        ArchitectConfig.PORTAL_RECALL.set(true);
        ArchitectConfig.WIPE_TICKS.set(40);
        // The traveler is bound to the recall arena and then moved 110 blocks away along x, so it
        // counts as a bound survivor outside the arena.
        ArenaBindings.bind(recall, traveler);
        traveler.m_146884_(recall.arenaAnchor().m_82520_(110.0D, 0.0D, 0.0D));
        EncounterRecovery.track(recall);
        checkOrClean(() -> h.m_246336_(ArenaBindings.protectsRecall(recall),
            "Outside bound survivor protects the recall warning interval"), new Player[] {p, traveler}, b, recall);

        p.m_21153_(1.0F);
        // Kills the only player at boss b so its arena empties while the regrowth animation is
        // pending.
        p.m_6469_(b.m_269291_().m_269333_(b), 100.0F);
        checkOrClean(() -> h.m_246336_(b.regenerationPending(),
            "Last player's accepted death starts the animation"), new Player[] {p, traveler}, b, recall);
        // At 45, past the 40 tick wipe interval, b must still be awake with regeneration pending,
        // and recall must be kept awake by its bound traveler.
        h.m_177127_(45L, () -> checkOrClean(() -> {
            h.m_246336_(!b.dormant() && b.regenerationPending(),
                "Do not reset halfway through last-kill regeneration");
            h.m_246336_(!recall.dormant(),
                "Pending recall prevents empty-arena reset");
        }, new Player[] {p, traveler}, b, recall));
        // At 75 the animation has ended, so b must be dormant with full health and no broken
        // hands, while recall is still protected.
        h.m_177127_(75L, () -> {
            checkOrClean(() -> {
                h.m_246336_(b.dormant() && b.encounter().brokenCount() == 0 && b.encounter().health() == b.encounter().maxHealth(),
                    "After animation, full HP, all hands, dormant");
                h.m_246336_(!recall.dormant(),
                    "Ongoing recall still protects encounter");
            }, new Player[] {p, traveler}, b, recall);
            try {
                // Cleaning the traveler drops its binding and UUID entry; the callback at 125 then
                // expects recall to go dormant. A failure here is rethrown unchecked because the
                // callback cannot throw checked exceptions.
                traveler.clean();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Last callback: checks recall, releases everything remaining and reports success; players
        // and bosses are released only here or in checkOrClean.
        h.m_177127_(125L, () -> {
            checkOrClean(() -> h.m_246336_(recall.dormant(),
                "Disconnected traveler cannot keep an empty encounter alive"), new Player[] {p}, b, recall);
            try {
                p.clean();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            b.adminRemove();
            recall.adminRemove();
            h.m_177412_();
        });
    }

    /** Two simultaneous deaths queue two delayed rebuilds; surviving teammates keep the encounter alive into recovery. */
    @GameTest(m_177046_ = "empty", m_177042_ = 180)
    public static void two_kills_rebuild_two_hands_without_resetting_surviving_teammates(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h, 1600);
        Player a = new Player(h.m_177100_(), b.arenaAnchor().m_82520_(18.0D, 0.0D, 0.0D));
        Player c = new Player(h.m_177100_(), b.arenaAnchor().m_82520_(-18.0D, 0.0D, 0.0D));
        Player survivor = new Player(h.m_177100_(), b.arenaAnchor().m_82520_(0.0D, 0.0D, 25.0D));
        // Both players are set to 1 health and hit for 100 in the same tick, so two accepted
        // deaths arrive before any regrowth runs.
        a.m_21153_(1.0F); c.m_21153_(1.0F);
        a.m_6469_(b.m_269291_().m_269333_(b), 100.0F);
        c.m_6469_(b.m_269291_().m_269333_(b), 100.0F);

        CompoundTag saved = new CompoundTag();
        b.m_7380_(saved);
        // One death starts regrowth at once and the second waits in the queue, so one queued
        // rebirth is expected, not two.
        checkOrClean(() -> h.m_246336_(saved.m_128451_("QueuedRebirths") == 1,
            "Simultaneous kills queue a second hand rather than overwriting the first"), new Player[] {a, c, survivor}, b);
        h.m_177127_(65L, () -> checkOrClean(() -> {
            // The expected broken counts imply the boss starts with four broken hands: four, then
            // three at 65 with the second regrowth running, then two at 125.
            h.m_246336_(b.encounter().brokenCount() == 3 && b.regeneratingHand() >= 0,
                "First hand completes, second starts");
            h.m_246336_(b.encounter().phase() == Phase.DESPERATION,
                "Surviving teammate keeps current difficulty");
        }, new Player[] {a, c, survivor}, b));
        h.m_177127_(125L, () -> {
            checkOrClean(() -> {
                h.m_246336_(b.encounter().brokenCount() == 2 && !b.regenerationPending(),
                    "Exactly two hands restored for two deaths");
                // Checks the survivor is still alive, so the encounter must not have reset to
                // dormant.
                h.m_246336_(!b.dormant() && survivor.m_6084_(),
                    "An alive teammate prevents a wipe reset");
                // With two hands restored, a 100 damage hit on the core must be refused.
                h.m_246336_(!b.hurtPart(Part.CORE, b.m_269291_().m_269264_(), 100.0F),
                    "Two restored hands protect the body");
            }, new Player[] {a, c, survivor}, b);
            try {
                // Clean failures are rethrown unchecked, and the boss is removed only if all three
                // cleans succeed.
                a.clean();
                c.clean();
                survivor.clean();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            b.adminRemove();
            h.m_177412_();
        });
    }

    /** Fire Storm does not progress through hand-death recovery, and a last-player death resets normally. */
    @GameTest(m_177046_ = "empty", m_177042_ = 60)
    public static void fire_storm_kills_do_not_rebuild_or_queue_hands(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h, 1850);
        // Phase is switched to CORE_EXPOSED before the player exists, so the death happens during
        // Fire Storm.
        b.adminPhase(Phase.CORE_EXPOSED);
        Player p = new Player(h.m_177100_(), b.arenaAnchor().m_82520_(18.0D, 0.0D, 0.0D));
        p.m_21153_(1.0F); p.m_6469_(b.m_269291_().m_269333_(b), 100.0F);
        checkOrClean(() -> h.m_246336_(!p.m_6084_() && !b.regenerationPending(),
            "A real Fire Storm death starts no regeneration"), new Player[] {p}, b);
        CompoundTag save = new CompoundTag();
        b.m_7380_(save);
        // Neither a queued count nor any HandRebirth entry may be written by a Fire Storm death.
        checkOrClean(() -> h.m_246336_(save.m_128451_("QueuedRebirths") == 0 && save.m_128469_("HandRebirth").m_128456_(),
            "No delayed hand queued by Fire Storm"), new Player[] {p}, b);
        // After 5, the last player's death must have reset the boss to dormant at full health even
        // though no hand was regrown.
        h.m_177127_(5L, () -> {
            checkOrClean(() -> h.m_246336_(b.dormant() && b.encounter().health() == b.encounter().maxHealth(),
                "Last-player Fire Storm death still resets to full dormant health"), new Player[] {p}, b);
            try {
                p.clean();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            b.adminRemove();
            h.m_177412_();
        });
    }
}
