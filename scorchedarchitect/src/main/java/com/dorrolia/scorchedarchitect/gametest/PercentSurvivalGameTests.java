/*
 * Exercises the arena survival rules that scale with a player's maximum health, driving them
 * through reflection and hand-made ticks instead of waiting on real time. One game test upgrades
 * an older config, checks that bad percent values are rejected, and then runs the same scenario
 * for four maximum-health values. It covers the shared healing allowance, the armor fracture
 * pulses, the boss phase exemptions and leaving the arena. Helpers read and rewrite the private
 * per-player state inside ArenaSurvival, so the test depends on the field names STATES, healAt,
 * fracturedAt and penaltyAt. Config values, players and the boss are restored or removed in a
 * finally block.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.config.ConfigOptions;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("scorchedarchitect_trials")
@PrefixGameTestTemplate(false)
public final class PercentSurvivalGameTests {
    /**
     * Server player whose maximum can be changed mid-test through the mutable maximum field, with
     * no attribute modifiers involved.
     */
    private static final class HealthPlayer extends ServerPlayer {
        double maximum;
        HealthPlayer(ServerLevel level, double max) throws Exception {
            super(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "PercentHealthQA"));
            // The connection is borrowed from the fake player of the same level, so this player
            // can be added to the level without a network client.
            maximum = max; connection = FakePlayerFactory.getMinecraft(level).connection;
            m_143403_(GameType.SURVIVAL); m_21153_((float) max);
            // The private spawnInvulnerableTime field of ServerPlayer is zeroed through
            // reflection, so the damage checks below are not delayed by that window.
            Field f = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime"); f.setAccessible(true); f.setInt(this, 0);
        }
        @Override public double m_21133_(Attribute attribute) {
            // For f_22276_ the field value wins whenever it is positive; zero or below falls back
            // to the normal attribute lookup. This lets the test raise the maximum from 100 to 200
            // in a single assignment.
            return attribute == Attributes.f_22276_ && maximum > 0 ? maximum : super.m_21133_(attribute);
        }
    }
    /**
     * START becomes a NeoForge PlayerTickEvent.Pre, and any other phase becomes a
     * TickEvent.PlayerTickEvent, so both entry points of ArenaSurvival.tick are exercised.
     */
    private static void tick(ServerPlayer p, TickEvent.Phase phase) { ArenaSurvival.tick(phase == TickEvent.Phase.START ? new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(p) : new TickEvent.PlayerTickEvent(phase, p)); }
    private static Object state(ServerPlayer p) throws Exception {
        // Reads the private static STATES map and returns this player's entry, which is null if no
        // tick has created one yet.
        Field f = ArenaSurvival.class.getDeclaredField("STATES"); f.setAccessible(true); return ((Map<?,?>) f.get(null)).get(p);
    }
    private static void set(Object object, String name, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(name); f.setAccessible(true); f.set(object, value);
    }
    private static void near(GameTestHelper h, double got, double expected, String label) {
        // Uses an absolute tolerance of 0.002 health, which absorbs float rounding even at a
        // maximum of 10,000.
        h.m_246336_(Math.abs(got - expected) < .002, label + ": got " + got + ", expected " + expected);
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void percentage_survival_scales_and_preserves_existing_rules(GameTestHelper h) throws Exception {
        // The current server options are captured first so the finally block can put them back
        // after the test overwrites them.
        Map<String, String> saved = ConfigOptions.current(true); ServerLevel level = h.m_177100_();
        ArrayList<HealthPlayer> actors = new ArrayList<>();
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        boss.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 5, 5))));
        // The boss is placed in the CONSTRUCTION phase, so the arena rules are active when the
        // players arrive.
        boss.resetForEndgame(); boss.adminPhase(Phase.CONSTRUCTION); level.m_7967_(boss);
        try {
            CommentedConfig legacy = CommentedConfig.inMemory();
            legacy.set("arenaSurvival.healingPerInterval", 1.0); legacy.set("armor.missingArmorDamage", 1.0);
            // correct() upgrades an in-memory config that holds only the old fixed-HP keys. The
            // asserts below require the new percent keys to appear with a default of 5 and the
            // unrelated multiplier to stay at 0.75.
            legacy.set("balance.bossDamageMultiplier", .75); ArchitectConfig.SERVER.correct(legacy);
            near(h, ((Number) legacy.get("arenaSurvival.healingPercentPerSecond")).doubleValue(), 5, "Existing configs receive the new 5 percent healing default");
            near(h, ((Number) legacy.get("armor.fractureDamagePercentPerSecond")).doubleValue(), 5, "Existing configs receive the new 5 percent fracture default");
            near(h, ((Number) legacy.get("balance.bossDamageMultiplier")).doubleValue(), .75, "Unrelated saved balance remains unchanged");
            h.m_246336_(!ConfigOptions.options(true).containsKey("arenaSurvival.healingPerInterval") &&
                !ConfigOptions.options(true).containsKey("armor.missingArmorDamage"), "Old fixed-HP settings cannot override percentage settings");
            // Each of the two percent keys is tried with four values (negative, above 100, NaN,
            // infinite), giving eight validate calls. Each call must throw
            // IllegalArgumentException.
            for (String key : List.of("arenaSurvival.healingPercentPerSecond", "armor.fractureDamagePercentPerSecond")) for (String bad : List.of("-1", "101", "NaN", "Infinity"))
                { boolean rejected = false; try { ConfigOptions.validate(true, Map.of(key, bad)); } catch (IllegalArgumentException ex) { rejected = true; }
                  h.m_246336_(rejected, "Invalid percent rejected: " + key + "=" + bad); }
            ConfigOptions.apply(true, Map.of("arenaSurvival.limitHealing", "true", "arenaSurvival.healingPercentPerSecond", "5", "arenaSurvival.healingIntervalTicks", "20",
                "armor.fracturePenalty", "true", "armor.fractureDamagePercentPerSecond", "5", "armor.missingArmorIntervalTicks", "20", "armor.missingArmorGraceTicks", "100"), false);
            // The loop runs the same scenario at each maximum, so every expected value is a
            // fraction of max. For example, at 100 a heal cap of 5 percent per 20 ticks allows 5
            // health per window.
            for (double max : new double[]{20, 100, 5_000, 10_000}) {
                HealthPlayer p = new HealthPlayer(level, max); actors.add(p); level.m_8834_(p);
                p.m_146884_(boss.arenaAnchor().m_82520_(24, 0, 0)); near(h, p.m_21233_(), max, "Health API exposes the tested maximum");
                h.m_246336_(ArenaSurvival.owner(p) == boss, "Server locates the live encounter");
                // At max 100, health starts at 50. Two full heals in one tick together reach only
                // 55, because both draw from one 5-percent allowance.
                p.m_21153_((float) (max * .5)); tick(p, TickEvent.Phase.START);
                p.m_5634_((float) max); p.m_5634_((float) max); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .55, "All heal sources share 5 percent at maximum " + max);
                // Setting health to 90 between the START and END ticks is pulled back to 55, since
                // the allowance for this window is already spent.
                tick(p, TickEvent.Phase.START); p.m_21153_((float) (max * .9)); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .55, "Direct regeneration cannot evade an exhausted cap");
                // Moving healAt back by one full interval (20 ticks) renews the allowance without
                // waiting, giving 55 + 5 = 60.
                Object s = state(p); set(s, "healAt", level.m_46467_() - 20); p.m_5634_((float) max);
                near(h, p.m_21223_(), max * .6, "Allowance renews each second");
                // With the maximum doubled to 200, health stays at 60 because the spent window is
                // not refilled. After the next renewal the allowance is 10 (5 percent of 200),
                // giving 70.
                p.maximum = max * 2; p.m_5634_((float) max); near(h, p.m_21223_(), max * .6, "Raising maximum health does not refill a spent interval");
                set(s, "healAt", level.m_46467_() - 20); p.m_5634_((float) max);
                near(h, p.m_21223_(), max * .7, "Next allowance follows the new maximum");
                // The maximum returns to 100 and the window is renewed, so a direct jump to 95 is
                // capped at 60 + 5 + 10... trimmed to 75, which is 70 plus one 5-percent
                // allowance.
                p.maximum = max; set(s, "healAt", level.m_46467_() - 20);
                tick(p, TickEvent.Phase.START); p.m_21153_((float) (max * .95)); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .75, "Direct regeneration gets the same proportional allowance");
                // With a 10-tick interval the allowance scales to 2.5 percent, so 75 becomes 77.5
                // and the rate per second stays the same.
                ArchitectConfig.ARENA_HEAL_INTERVAL.set(10); set(s, "healAt", level.m_46467_() - 10); p.m_5634_((float) max);
                near(h, p.m_21223_(), max * .775, "Half-second window grants 2.5 percent, preserving the rate");
                ArchitectConfig.ARENA_HEAL_INTERVAL.set(20);

                // Health is reset to 80 and must not change with no fracture effect present.
                p.m_21153_((float) (max * .8)); tick(p, TickEvent.Phase.START); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .8, "Missing armor alone does not cause exposure");
                // Placing fracturedAt 99 ticks in the past keeps the player inside the 100-tick
                // grace, so no damage is dealt. At exactly 100 ticks one pulse of 5 percent of the
                // maximum lands, taking 80 to 75.
                p.m_7292_(new MobEffectInstance(ModContent.ARMOR_FRACTURE.get(), 1_000)); tick(p, TickEvent.Phase.END);
                set(s, "fracturedAt", level.m_46467_() - 99); set(s, "penaltyAt", level.m_46467_()); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .8, "Full five-second fracture grace is preserved");
                set(s, "fracturedAt", level.m_46467_() - 100); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .75, "Fracture pulse deals 5 percent of maximum, not remaining health");
                tick(p, TickEvent.Phase.END); near(h, p.m_21223_(), max * .75, "No extra fracture pulse within the second");
                // A known velocity is set and hurtMarked is cleared, so the assert can show that
                // the next pulse (75 to 70) applies no knockback.
                Vec3 velocity = new Vec3(.21, .08, -.14); p.m_20256_(velocity); p.hurtMarked = false;
                set(s, "penaltyAt", level.m_46467_()); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .7, "Fracture tick size stays constant as health falls");
                h.m_246336_(p.m_20184_().equals(velocity) && !p.hurtMarked, "Fracture causes no knockback");
                // In CORE_EXPOSED, fifty forced pulses deal nothing. After returning to
                // CONSTRUCTION exactly one pulse lands (70 to 65), rather than damage built up
                // during that phase.
                boss.encounter().debugPhase(Phase.CORE_EXPOSED);
                for (int i = 0; i < 50; i++) { set(s, "penaltyAt", level.m_46467_()); tick(p, TickEvent.Phase.END); }
                near(h, p.m_21223_(), max * .7, "No fracture damage throughout Fire Storm");
                boss.encounter().debugPhase(Phase.CONSTRUCTION); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .65, "Resumes with one pulse, not accumulated Fire Storm damage");

                // A 10-tick penalty interval halves the pulse to 2.5 percent (65 to 62.5). A rate
                // of 0 and then cleansing each leave health unchanged.
                ArchitectConfig.MISSING_ARMOR_INTERVAL.set(10); set(s, "penaltyAt", level.m_46467_()); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .625, "Half-second fracture pulse deals 2.5 percent");
                ArchitectConfig.MISSING_ARMOR_INTERVAL.set(20); ArchitectConfig.FRACTURE_DAMAGE_PERCENT.set(0D);
                set(s, "penaltyAt", level.m_46467_()); tick(p, TickEvent.Phase.END); near(h, p.m_21223_(), max * .625, "Zero fracture rate disables damage");
                ArchitectConfig.FRACTURE_DAMAGE_PERCENT.set(5D); FractureCleansing.clear(p); set(s, "penaltyAt", level.m_46467_()); tick(p, TickEvent.Phase.END);
                near(h, p.m_21223_(), max * .625, "Cleansing stops exposure immediately");
                // A heal percent of 0 blocks all healing even after a renewed window.
                ArchitectConfig.ARENA_HEAL_PERCENT.set(0D); set(s, "healAt", level.m_46467_() - 20); p.m_5634_((float) max);
                near(h, p.m_21223_(), max * .625, "Zero healing cap prevents recovery");
                // At 150 blocks from the anchor, one tick releases the player from the arena
                // rules, so a heal of 10 percent applies in full (62.5 to 72.5). Back inside,
                // CURSE_BROKEN does the same (72.5 to 82.5).
                ArchitectConfig.ARENA_HEAL_PERCENT.set(5D); p.m_146884_(boss.arenaAnchor().m_82520_(150, 0, 0)); tick(p, TickEvent.Phase.END); p.m_5634_((float) (max * .1));
                near(h, p.m_21223_(), max * .725, "Ordinary healing resumes outside arena");
                p.m_146884_(boss.arenaAnchor().m_82520_(24, 0, 0)); boss.encounter().debugPhase(Phase.CURSE_BROKEN); p.m_5634_((float) (max * .1));
                near(h, p.m_21223_(), max * .825, "Ordinary healing resumes after victory"); boss.encounter().debugPhase(Phase.CONSTRUCTION); p.m_146870_();
            }
            // Logged once all four maxima have run through the loop.
            ScorchedArchitectMod.LOGGER.info("PERCENT_SURVIVAL_AUDIT PASS: 20, 100, 5000 and 10000 max HP; shared healing, dynamic maximum, interval scaling, fracture grace, Fire Storm, no knockback, cleanup and old-config upgrade");
            StringBuilder reference = new StringBuilder();
            // Writes a text reference of every option for both the server (true) and the other set
            // (false), giving key, default, description and range for each.
            for (boolean server : new boolean[]{true, false}) for (ConfigOptions.Option option : ConfigOptions.options(server).values())
                reference.append(option.key()).append("\n  Default: ").append(option.defaultText()).append("\n  ").append(option.description()).append("\n  Range: ").append(option.bounds()).append("\n\n");
            // The relative path resolves against the working directory of the test run, and any
            // missing parent directories are created first.
            Path out = Path.of("../validation/v0.18.30/config-reference.txt"); Files.createDirectories(out.getParent());
            Files.writeString(out, reference, StandardCharsets.UTF_8);
        } finally { actors.forEach(actor -> { FractureCleansing.clear(actor); actor.m_146870_(); }); boss.adminRemove(); ConfigOptions.apply(true, saved, false); }
        // Reached only if the try block completes without throwing, and only after the finally
        // block has removed the actors and boss and restored the saved options.
        h.m_177412_();
    }
}
