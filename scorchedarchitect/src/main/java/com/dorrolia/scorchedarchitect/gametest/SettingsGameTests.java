/*
 * Runs one server-side game test that checks how configuration edits are validated, combined and
 * carried into a live boss encounter. It first records the current settings, then applies several
 * batches in order, and each later check relies on the batches before it. For example, the boss
 * spawned later picks up the health values and the party scaling already applied. Along the way it
 * round-trips request and snapshot packets, reaches into private combat state by reflection to
 * drive attack lanes directly, and saves and reloads the entity. A finally block puts back the
 * recorded settings whatever fails.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterCombat;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.config.ArchitectSettings;
import com.dorrolia.scorchedarchitect.config.ConfigOptions;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.network.SettingsRequestPacket;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Live validation of settings, compounding, boundaries, and compatibility. */
@GameTestHolder("scorchedarchitect_settings")
@PrefixGameTestTemplate(false)
public final class SettingsGameTests {
    /**
     * Each check pairs a condition with a failure message; the body is wrapped so that config
     * changes never outlive the test.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 60)
    public static void validated_settings_and_actual_combat_limits(GameTestHelper helper) throws Exception {
        // Snapshot of every server setting, replayed in the outer finally so later tests see the
        // world as it was.
        Map<String, String> original = ConfigOptions.current(true);
        try {
            helper.m_246336_(ConfigOptions.options(true).keySet().containsAll(List.of(
                "encounter.maxConcurrentMainAttacks", "encounter.maxDesperationMainAttacks",
                "balance.bossDamageMultiplier", "balance.healthPerExtraPlayer",
                "trials.cinderTitheSeconds", "exploration.restorationSeconds")),
                "Server settings are discoverable from the TOML schema");
            // Covers a non-number, an infinity, a negative, a value the test expects to be above
            // the allowed range, and plain text; each must throw IllegalArgumentException.
            for (String bad : new String[] {"NaN", "Infinity", "-1", "6", "text"}) {
                boolean rejected = false;
                try { ConfigOptions.validate(true, Map.of("balance.bossDamageMultiplier", bad)); }
                catch (IllegalArgumentException expected) { rejected = true; }
                helper.m_246336_(rejected, "Invalid number rejected: " + bad);
            }
            boolean rejected = false;
            // Pairs a valid multiplier with an out-of-range attack cap, so the batch as a whole
            // must fail.
            try { ConfigOptions.apply(true, Map.of(
                "balance.bossDamageMultiplier", "2",
                "encounter.maxConcurrentMainAttacks", "99"), false); } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            // Assumes the multiplier was 1.0 before the batch; a leftover partial write of "2"
            // would show up here.
            helper.m_246336_(rejected && ArchitectConfig.DAMAGE_MULTIPLIER.get() == 1.0,
                "Invalid batch is atomic; no partial damage change");
            rejected = false;
            try { ConfigOptions.validate(true, Map.of("some.unknownFile", "1")); }
            catch (IllegalArgumentException expected) { rejected = true; }
            helper.m_246336_(rejected, "Unknown keys rejected");

            // Worked example: global 2 times the phase3 value 1.5 gives the expected 3.0 at index
            // 2, while index 0 gets only the global 2.0.
            ConfigOptions.apply(true, Map.of(
                "balance.bossDamageMultiplier", "2", "balance.phase3DamageMultiplier", "1.5",
                "balance.healthPerExtraPlayer", "0.5"), false);
            helper.m_246336_(ArchitectConfig.outgoingDamage(2) == 3.0
                && ArchitectConfig.outgoingDamage(0) == 2.0,
                "Per-phase damage compounds with global damage");
            // These figures are taken before any tithe setting is changed, so they pin the
            // built-in defaults for both boolean editions.
            helper.m_246336_(ArchitectConfig.titheTicks(1, false) == 300
                && ArchitectConfig.titheTicks(5, false) == 230
                && ArchitectConfig.titheTicks(1, true) == 260
                && ArchitectConfig.titheTicks(5, true) == 180,
                "Default timers remain unchanged in both editions");
            // At 20 ticks per second, 8 seconds is 160 ticks, and a per-player reduction of 0
            // keeps five players at the same 160.
            ConfigOptions.apply(true, Map.of(
                "trials.cinderTitheSeconds", "8", "trials.cinderReductionPerPlayer", "0"), false);
            helper.m_246336_(ArchitectConfig.titheTicks(1, false) == 160
                && ArchitectConfig.titheTicks(5, false) == 160,
                "Shorter solo limit and disabled scaling honored");
            FakePlayer visitor = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "ConfigVisitor"));
            visitor.m_143403_(GameType.SURVIVAL);
            helper.m_246336_(!ArchitectSettings.mayEdit(visitor), "Ordinary multiplayer visitor cannot change world rules");
            SettingsRequestPacket packet = new SettingsRequestPacket(12, Map.of(
                "balance.bossDamageMultiplier", "2.0"), Map.of(
                "balance.bossDamageMultiplier", "1.0"));
            // Each Netty buffer is released in a finally so a failed check does not leak it.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                SettingsRequestPacket.encode(packet, buffer);
                helper.m_246336_(SettingsRequestPacket.decode(buffer).equals(packet),
                    "Typed request round trip");
            } finally { buffer.release(); }
            buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // Only two numbers are written, the second 129, with nothing after them; decode
                // must throw rather than size or read entries for that count.
                buffer.m_130130_(1);
                buffer.m_130130_(129);
                rejected = false;
                try { SettingsRequestPacket.decode(buffer); } catch (IllegalArgumentException expected) { rejected = true; }
                helper.m_246336_(rejected, "Oversized settings packet rejected before allocation");
            } finally { buffer.release(); }

            // Both editions get distinct health values so the check below can tell which pair the
            // boss actually used.
            ConfigOptions.apply(true, Map.of(
                "encounter.health", "12345", "encounter.limbHealth", "2345",
                "balance.vanillaHealth", "987", "balance.vanillaLimbHealth", "135"), false);
            ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(helper.m_177100_());
            boss.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(3, 5, 3))));
            boss.resetForEndgame();
            boss.adminPhase(Phase.CONSTRUCTION);
            // Keeps the visitor 14 blocks from the boss along x.
            visitor.m_146884_(boss.m_20182_().m_82520_(14, 0, 0));
            helper.m_246336_(boss.encounter().maxHealth()
                    == (ReleaseEdition.VANILLA_FRIENDLY ? 987 : 12345)
                && boss.encounter().rules().limbHealth()
                    == (ReleaseEdition.VANILLA_FRIENDLY ? 135 : 2345),
                "New boss uses the correct edition-specific configured health");
            // Replaces the private actor list with the visitor alone, so targeting does not depend
            // on who else is in the level.
            var actors = EncounterCombat.class.getDeclaredField("actors");
            actors.setAccessible(true);
            actors.set(boss.combat(), java.util.List.of(visitor));
            boss.beginAttack(Attack.HELLFIRE_SALVO,
                new Attack.Timing(1, 300, 0), visitor.m_20182_(), 0);
            // Backdates the attack start to the level value minus 30, so the first salvo already
            // has age when lanes are ticked.
            var dataField = ScorchedArchitectEntity.class.getDeclaredField("ATTACK_START");
            dataField.setAccessible(true);
            EntityDataAccessor<Long> accessor = (EntityDataAccessor<Long>) dataField.get(null);
            boss.m_20088_().m_135381_(accessor,
                helper.m_177100_().m_46467_() - 30);
            // A cap of 1 with one attack already running must leave the tick unable to add a lane.
            ArchitectConfig.MAX_MAIN_ATTACKS.set(1);
            boss.parallel().tick();
            helper.m_246336_(boss.activeMainTimelines() == 1,
                "Limit one prevents additional attacks");

            ArchitectConfig.MAX_MAIN_ATTACKS.set(5);
            var next = ParallelAssault.class.getDeclaredField("nextLane");
            next.setAccessible(true);
            // Zeroing nextLane before each tick lets every tick try to open a lane; eight tries
            // against a cap of 5 show the cap holds, and the message dumps state to explain a
            // miss.
            for (int i = 0; i < 8; i++) {
                next.setLong(boss.parallel(), 0);
                boss.parallel().tick();
            }
            helper.m_246336_(boss.activeMainTimelines() == 5,
                "Five concurrent timelines can be reached but never exceeded; count="
                    + boss.activeMainTimelines() + ", limit="
                    + ArchitectConfig.MAX_MAIN_ATTACKS.get() + ", age="
                    + boss.attackAge(0) + ", valid=" + EncounterDamage.valid(visitor)
                    + ", held=" + CinematicService.tableauHeld(visitor)
                    + ", phase=" + boss.encounter().phase()
                    + ", time=" + helper.m_177100_().m_46467_());
            // The tithe trial is started on top of the running lanes; one tick must collapse them
            // to a single timeline.
            boss.beginAttack(Attack.CINDER_TITHE,
                Attack.CINDER_TITHE.timing(1, false), visitor.m_20182_(), 0);
            boss.parallel().tick();
            helper.m_246336_(boss.activeMainTimelines() == 1,
                "Exclusive trial clears overlapping attacks regardless of cap");

            // 120 seconds is 2400 ticks, set for both editions so the expected value holds
            // whichever one is active.
            ConfigOptions.apply(true, Map.of(
                "trials.cinderTitheSeconds", "120",
                "trials.vanillaCinderTitheSeconds", "120"), false);
            var start = EncounterCombat.class.getDeclaredMethod("start", Attack.class, ServerPlayer.class);
            start.setAccessible(true);
            // Invoked reflectively with a null player to start the trial through the private path
            // with the new timer.
            start.invoke(boss.combat(), Attack.CINDER_TITHE, null);
            SnapshotPacket longest = SnapshotPacket.of(boss);
            buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                SnapshotPacket.encode(longest, buffer);
                SnapshotPacket received = SnapshotPacket.decode(buffer);
                // The decoded snapshot must pass its own sanity check and still carry the full
                // 2400 ticks.
                helper.m_246336_(received.sane() && received.timing().active() == 2400,
                    "Maximum configured trial timer reaches the client without rejection or truncation");
            } finally { buffer.release(); }

            // The 0.5 comes from the healthPerExtraPlayer batch applied earlier, captured when
            // this boss was made.
            helper.m_246336_(boss.encounter().partyHealthStep() == 0.5,
                "New boss captures configured scaling");
            CompoundTag saved = new CompoundTag();
            boss.m_7380_(saved);
            ScorchedArchitectEntity reloaded = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(helper.m_177100_());
            // A fresh entity loaded from the saved tag must carry the same scaling, independent of
            // the current config.
            reloaded.m_7378_(saved);
            helper.m_246336_(reloaded.encounter().partyHealthStep() == 0.5,
                "Scaling survives entity save/load");
        } finally { ConfigOptions.apply(true, original, false); }
        // Reached only if nothing above threw, after the settings have been restored.
        helper.m_177412_();
    }
}
