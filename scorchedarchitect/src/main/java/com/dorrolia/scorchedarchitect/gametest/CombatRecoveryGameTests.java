/*
 * Game tests that check how the Scorched Architect's hits damage players, and that its phase-five
 * attack rotation survives a save and load. player() builds a survival player with a chosen armour
 * loadout, and cleanup() undoes the fracture, cleansing and armour-escrow state before removing
 * that player. The first test changes ArchitectConfig values and measures health and absorption
 * loss across phases, maximum healths, severities and gear. Those config values are restored from
 * a snapshot in its finally block. The second test reaches into the boss's combat object by
 * reflection to force attack choices and the saved rotation beat.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.SoulFractureService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.config.ConfigOptions;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.MechanicDamage;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("scorchedarchitect_shields")
@PrefixGameTestTemplate(false)
public final class CombatRecoveryGameTests {
    /**
     * Builds a real ServerPlayer rather than a FakePlayer, but copies connection from the shared fake
     * player. gear selects the armour: 0 is the full set enchanted, 1 is the same set unenchanted,
     * 2 swaps the chest piece and keeps the enchant, 3 is no armour.
     */
    private static ServerPlayer player(GameTestHelper h, double health, int gear) throws Exception {
        ServerPlayer p = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(), new GameProfile(UUID.randomUUID(), "CombatRecoveryQA"));
        p.connection = FakePlayerFactory.getMinecraft(h.m_177100_()).connection;
        p.m_143403_(GameType.SURVIVAL);
        // Zeroing the private spawn grace timer by reflection makes the test hit count at once,
        // instead of being ignored as it would be for a freshly spawned player.
        Field timer = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
        timer.setAccessible(true);
        timer.setInt(p, 0);
        // The max-health attribute is raised before health is set, so that a budget such as 100 is
        // not clamped to the default maximum.
        p.m_21051_(Attributes.f_22276_).m_22100_(health);
        p.m_21153_((float) health);
        // The gear argument only has an effect in the vanilla-friendly edition; otherwise every
        // gear value equips the same loadout.
        if (ReleaseEdition.VANILLA_FRIENDLY) {
            if (gear != 3) {
                for (Item item : List.of(Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_)) {
                    EquipmentSlot slot = ((ArmorItem) item).m_40402_();
                    ItemStack armor = new ItemStack(slot == EquipmentSlot.CHEST && gear == 2 ? Items.f_42741_ : item);
                    if (gear != 1) armor.m_41663_(Enchantments.f_44965_, 4);
                    p.m_8061_(slot, armor);
                    // The stack's slot modifiers are applied straight away, because the hit lands
                    // before the player ever ticks.
                    p.m_21204_().m_22178_(armor.m_41638_(slot));
                }
            }
        } else for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && id.m_135827_().equals("avaritia") && id.m_135815_().contains("infinity") && item instanceof ArmorItem armor) {
                ItemStack stack = new ItemStack(item);
                p.m_8061_(armor.m_40402_(), stack);
                // A single armour tick runs each piece's worn effects before the hit.
                item.onArmorTick(stack, p.m_9236_(), p);
            }
        }
        return p;
    }

    /**
     * Each created player is cleaned up twice, once in the loop and again in the test's finally
     * block, so every call here must tolerate running a second time.
     */
    private static void cleanup(ServerPlayer p) {
        SoulFractureService.release(p);
        FractureCleansing.clear(p);
        ArmorEscrowService.restore(p);
        p.m_146870_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void ordinary_hits_respect_health_budget_absorption_and_execution(GameTestHelper h) throws Exception {
        // The config snapshot taken here is reapplied in the finally block, so the values this
        // test sets do not leak into other tests.
        Map<String, String> original = ConfigOptions.current(true);
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 4, 5))));
        b.resetForEndgame();
        b.adminPhase(Phase.CONSTRUCTION);
        h.m_177100_().m_7967_(b);
        List<ServerPlayer> created = new ArrayList<>();
        try {
            ArchitectConfig.REQUIRE_INFINITY.set(false);
            ArchitectConfig.ARMOR_FRACTURE.set(true);
            ArchitectConfig.HEALTH_DEBT.set(true);
            ArchitectConfig.DAMAGE_MULTIPLIER.set(1.0);
            // These two settings bound an ordinary hit to between a quarter and a third of the
            // target's maximum health.
            ArchitectConfig.HIT_MIN_FRACTION.set(0.25);
            ArchitectConfig.HIT_MAX_FRACTION.set(1.0 / 3.0);
            for (ModConfigSpec.DoubleValue multiplier : ArchitectConfig.PHASE_DAMAGE) multiplier.set(1.0);

            // The grid covers 2 phases, 3 maximum healths and 3 severities: 18 players, or 72 when
            // all four gear options run.
            for (Phase phase : new Phase[] {Phase.CONSTRUCTION, Phase.DESPERATION}) for (double max : new double[] {20, 40, 100}) for (double severity : new double[] {0.12, 0.38, 0.85}) for (int gear = 0; gear < (ReleaseEdition.VANILLA_FRIENDLY ? 4 : 1); gear++) {
                b.encounter().debugPhase(phase);
                ServerPlayer p = player(h, max, gear);
                created.add(p);
                p.m_146884_(b.arenaAnchor().m_82520_(12, 0, 0));
                EncounterDamage.hit(b, p, severity, 18, true);
                float loss = (float) max - p.m_21223_();
                // With a 0.02 tolerance and max=20, the loss must fall between 4.98 and about
                // 6.687.
                h.m_246336_(loss >= max * .25 - .02 && loss <= max / 3 + .02, "Ordinary hit budget: phase=" + phase + ", max=" + max + ", severity=" + severity + ", gear=" + gear + ", lost=" + loss);
                if (gear == 0) {
                    // Only the enchanted full set is checked against the exact
                    // MechanicDamage.target value; the other gear options only have to stay within
                    // the band.
                    h.m_246336_(Math.abs(loss - MechanicDamage.target(max, severity, .25, 1.0 / 3.0)) < .02, "Equipped severity retains light/heavy distinction: loss=" + loss + ", severity=" + severity + ", max=" + max);
                }
                cleanup(p);
            }

            // At max 20 and severity .85 the hit is capped at 20/3. With 4 absorption, health
            // drops by about 2.667 and absorption reaches 0. With 20 absorption, health is
            // untouched and about 13.333 absorption is left.
            for (float absorption : new float[] {4, 20}) {
                ServerPlayer p = player(h, 20, 0);
                created.add(p);
                p.m_146884_(b.arenaAnchor().m_82520_(12, 0, 0));
                p.m_7911_(absorption);
                EncounterDamage.hit(b, p, .85, 18, true);
                h.m_246336_(Math.abs(20 - p.m_21223_() - Math.max(0, 6.6666665F - absorption)) < .02, "Absorption is spent before health even with Infinity immunity");
                h.m_246336_(Math.abs(p.m_6103_() - Math.max(0, absorption - 6.6666665F)) < .02, "Only the capped hit consumes absorption");
                cleanup(p);
            }

            // A multiplier of .5 halves the 6.667 cap to about 3.333 of health lost.
            ArchitectConfig.DAMAGE_MULTIPLIER.set(.5);
            ServerPlayer scaled = player(h, 20, 0);
            created.add(scaled);
            scaled.m_146884_(b.arenaAnchor().m_82520_(12, 0, 0));
            EncounterDamage.hit(b, scaled, .85, 18, true);
            h.m_246336_(Math.abs(20 - scaled.m_21223_() - 3.3333333F) < .02, "Configured damage multiplier scales budget");
            cleanup(scaled);

            ArchitectConfig.DAMAGE_MULTIPLIER.set(0.0);
            ServerPlayer disabled = player(h, 20, 0);
            created.add(disabled);
            disabled.m_146884_(b.arenaAnchor().m_82520_(12, 0, 0));
            EncounterDamage.hit(b, disabled, .85, 18, true);
            h.m_246336_(disabled.m_21223_() == 20, "Zero damage stays zero");
            // Even with the multiplier at zero, executeTrueDeath must still kill the player.
            EncounterDamage.executeTrueDeath(b, disabled);
            h.m_246336_(!disabled.m_6084_(), "Explicit lethal mechanic bypasses ordinary hit cap and multiplier");
            cleanup(disabled);
        } finally {
            // This sweep also reaches players made before an assertion threw, which the in-loop
            // cleanup would have skipped.
            created.forEach(CombatRecoveryGameTests::cleanup);
            b.adminRemove();
            ConfigOptions.apply(true, original, false);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void phase_five_rotation_survives_resume(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 4, 5))));
        b.resetForEndgame();
        b.adminPhase(Phase.DESPERATION);
        h.m_177100_().m_7967_(b);
        Villager actor = EntityType.f_20492_.m_20615_(h.m_177100_());
        actor.m_20049_("architect_test_target");
        actor.m_146884_(b.arenaAnchor().m_82520_(15, 0, 0));
        h.m_177100_().m_7967_(actor);
        // The combat object's private actors list, chooseAttack method and pattern beat are
        // reached by reflection. The villager becomes the only actor.
        Field actors = b.combat().getClass().getDeclaredField("actors");
        actors.setAccessible(true);
        actors.set(b.combat(), List.of(actor));
        Method choose = b.combat().getClass().getDeclaredMethod("chooseAttack");
        choose.setAccessible(true);
        Field nextBeat = b.combat().getClass().getDeclaredField("pattern");
        nextBeat.setAccessible(true);
        Set<Attack> openers = new HashSet<>();
        try {
            for (int i = 0; i < 40; i++) {
                // Each round repeats the transition into DESPERATION before choosing, so every
                // pick is the phase's opener; at least 5 distinct attacks must appear over 40
                // rounds.
                b.combat().phaseChanged(Phase.DESPERATION_TRANSITION, Phase.DESPERATION);
                choose.invoke(b.combat());
                openers.add(b.attack());
            }
            h.m_246336_(openers.size() >= 5, "Phase five has varied openers rather than a forced spiral: " + openers);

            // Beat 7 is written before the save, so the load round trip can show that the beat is
            // kept.
            nextBeat.setInt(b.combat(), 7);
            CompoundTag saved = new CompoundTag();
            b.combat().save(saved);
            b.combat().load(saved);
            h.m_246336_(nextBeat.getInt(b.combat()) == 7, "Reload preserves the next rotation beat");
            // The villager is put back as the only actor after loading, before the next attack is
            // chosen.
            actors.set(b.combat(), List.of(actor));
            choose.invoke(b.combat());
            h.m_246336_(b.attack() == Attack.HELLFIRE_SALVO, "Returning continues the saved rotation, not the spiral");
        } finally {
            actor.m_146870_();
            b.adminRemove();
        }
        h.m_177412_();
    }
}
