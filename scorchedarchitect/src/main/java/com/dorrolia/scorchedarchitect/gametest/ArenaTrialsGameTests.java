/*
 * One Forge game test runs the boss encounter from start to finish on a live server level. It
 * spawns the boss and two survival players, rewrites a square of blocks around the arena anchor,
 * then checks in order: armor allow-lists, the healing budget, effect filtering, fracture exposure
 * and cleansing, ground-hand restraint and its key sequence, the Fire Storm trials and their
 * scheduling, cinematic packet validation, and sentinel movement. Private timers and state in
 * ArenaSurvival, GroundHands, FireStormTrial and the encounter are read and rewritten through
 * reflection, so the test shifts timestamps instead of waiting real ticks. Sections build on each
 * other: they share the per-player survival state, the captured hand and its sequence, and
 * whatever config was applied last.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.GroundHands;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.config.ConfigOptions;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.PyreCountersealEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.GroundInputPacket;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tests here belong to the scorchedarchitect_trials namespace. With prefixing turned off, the
 * "empty" template name in the test annotation is looked up exactly as written, not with the class
 * name in front.
 */
@GameTestHolder("scorchedarchitect_trials")
@PrefixGameTestTemplate(false)
public final class ArenaTrialsGameTests {
    /**
     * Looks only at fields declared on the target's own runtime class, because getDeclaredField
     * does not search superclasses. A name declared on a parent type therefore throws
     * NoSuchFieldException. setAccessible lets private members of the combat classes be read
     * without accessors.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Writing counterpart of the reader above, with the same lookup rule. The value is unboxed to
     * the field's type, so callers pass a boxed Long for long timestamps, an Integer for ints and
     * a Float for yaw. A mismatched box throws IllegalArgumentException.
     */
    private static void field(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Each call builds a new server player with a random UUID, so the two players created in the
     * test are distinct keys in every per-player map.
     */
    private static ServerPlayer player(ServerLevel level) throws Exception {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(java.util.UUID.randomUUID(), "ArenaTrialsQA"));
        // Takes connection from the shared FakePlayerFactory player for the one built here.
        player.connection = FakePlayerFactory.getMinecraft(level).connection;
        // Survival mode is set so that the damage, armor and healing rules under test apply to
        // this player.
        player.m_143403_(GameType.SURVIVAL);
        // The spawn grace timer is forced to zero so that early damage checks are not swallowed by
        // spawn invulnerability.
        Field grace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
        grace.setAccessible(true);
        grace.setInt(player, 0);
        // Both this attribute and the current value are set to 100, which makes every five-percent
        // rule below an exact step of 5 points. For example, a pulse moves 100 to 95, and a heal
        // from 50 stops at 55.
        player.m_21051_(Attributes.f_22276_).m_22100_(100d);
        player.m_21153_(100f);
        return player;
    }

    /**
     * START builds a NeoForge PlayerTickEvent.Pre and any other phase builds a Forge
     * PlayerTickEvent with that phase, and both are passed to ArenaSurvival.tick. The tests pair
     * START and END around heals to mark where one tick's healing window opens and closes.
     */
    private static void tick(ServerPlayer player, TickEvent.Phase phase) {
        ArenaSurvival.tick(phase == TickEvent.Phase.START ? new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(player) : new TickEvent.PlayerTickEvent(phase, player));
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void active_rules_sequences_and_six_trials(GameTestHelper helper) throws Exception {
        // Snapshot of the current options, restored in the outer finally so later tests see the
        // original configuration even if an assertion here throws.
        var saved = ConfigOptions.current(true);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(level);
        ServerPlayer other = player(level);
        // The boss is reset for the endgame and put into CONSTRUCTION before being added to the
        // level, so its encounter is already in the chosen phase when the players join.
        ScorchedArchitectEntity boss = ((EntityType<ScorchedArchitectEntity>) EntityRegistry.SCORCHED_ARCHITECT.get())
                .m_20615_(level);
        boss.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(5, 5, 5))));
        boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);
        level.m_7967_(boss);
        level.m_8834_(player);
        level.m_8834_(other);
        // Players stand 24 and 25 blocks from the anchor on x, a range the owner() check below
        // proves is inside the arena. Moving to 150 blocks is used later as "outside".
        Vec3 anchor = boss.arenaAnchor();
        player.m_146884_(anchor.m_82520_(24, 0, 0));
        other.m_146884_(anchor.m_82520_(25, 0, 0));
        // The loop covers a 73 by 73 square, from -36 to 36 on both axes, which includes every
        // offset used later (15, 24, 25, 28). In each column it overwrites five layers from anchor
        // height up with one block state and the layer just below with another. Flag 2 sends the
        // change to clients without triggering neighbor updates.
        BlockPos solid = BlockPos.m_274446_(anchor);
        for (int x = -36; x <= 36; x++)
            for (int z = -36; z <= 36; z++) {
                level.m_46865_(solid.m_7918_(x, 0, z));
                for (int y = 0; y < 5; y++)
                    level.m_7731_(solid.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                level.m_7731_(solid.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
            }
        try {
            // The Avaritia section runs only in the edition where VANILLA_FRIENDLY is false. It
            // first empties all four allow-lists; the assertion message ties empty lists to the
            // endgame default set.
            if (!ReleaseEdition.VANILLA_FRIENDLY) {
            ConfigOptions.apply(true, Map.of("armor.allowedHelmets", "", "armor.allowedChestPieces", "",
                    "armor.allowedLeggings", "", "armor.allowedBoots", ""), false);
            // found must end at exactly 4. That means four armor items in the avaritia namespace
            // with "infinity" in their path, each equipped in the slot its own ArmorItem reports.
            // A fifth match, or two items sharing a slot, would make the count differ from the set
            // actually worn.
            int found = 0;
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
                if (id != null && id.m_135827_().equals("avaritia") && id.m_135815_().contains("infinity")
                        && item instanceof ArmorItem armor) {
                    player.m_8061_(armor.m_40402_(), new ItemStack(item));
                    found++;
                }
            }
            helper.m_246336_(found == 4 && ArenaSurvival.equipped(player),
                    "Actual Avaritia Infinity equipment matches empty-list endgame defaults");
            ScorchedArchitectMod.LOGGER.info("TRIALS_AUDIT: actual Avaritia Infinity armor verified in all four slots");
            // Fracture is set to 5 percent per second with a 100-tick grace, and missing-armor
            // penalty is off, so any damage measured next can only come from fracture.
            ConfigOptions.apply(true, Map.of("armor.fracturePenalty", "true",
                    "armor.fractureDamagePercentPerSecond", "5", "armor.missingArmorGraceTicks", "100",
                    "armor.missingArmorPenalty", "false"), false);
            // The private fracture routine is called directly with 200 as its int argument,
            // bypassing the attack that would normally apply it.
            Method fracture = EncounterDamage.class.getDeclaredMethod("fracture", ScorchedArchitectEntity.class,
                    LivingEntity.class, int.class);
            fracture.setAccessible(true);
            fracture.invoke(null, boss, player, 200);
            tick(player, TickEvent.Phase.END);
            // STATES is a static map keyed by player; its entry is read after one END tick has run
            // for this player. Setting fracturedAt 100 ticks back ends the grace, and penaltyAt
            // equal to now makes a pulse due on the next tick.
            Field states = ArenaSurvival.class.getDeclaredField("STATES");
            states.setAccessible(true);
            Object survival = ((java.util.Map<?, ?>) states.get(null)).get(player);
            field(survival, "fracturedAt", level.m_46467_() - 100L);
            field(survival, "penaltyAt", level.m_46467_());
            float before = player.m_21223_();
            tick(player, TickEvent.Phase.END);
            // Expected loss is max health times 0.05, which is 100 × 0.05 = 5, so exactly one
            // pulse must land.
            helper.m_246336_(player.m_21223_() == before - player.m_21233_() * 0.05f,
                    "Actual Infinity fracture takes configured exposure damage after grace");
            // After clear, equipped() must be true again, showing the Infinity pieces are back in
            // their slots.
            FractureCleansing.clear(player);
            helper.m_246336_(ArenaSurvival.equipped(player),
                    "Cleansing restores the original Infinity set");
            // All four slots are emptied so the later "bare player" checks start unarmored. The
            // single tick taken 150 blocks away runs while the player is outside the arena.
            for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET })
                player.m_8061_(slot, ItemStack.f_41583_);
            player.m_146884_(anchor.m_82520_(150, 0, 0));
            tick(player, TickEvent.Phase.END);
            player.m_146884_(anchor.m_82520_(24, 0, 0));
            }
            // The options are split across two apply calls because Map.of accepts at most ten
            // key-value pairs, and this first map already has ten. The chest list holds two ids
            // separated by a comma. Healing is capped at 5 percent per 20-tick interval.
            ConfigOptions.apply(true,
                    Map.of("armor.allowedHelmets", "minecraft:netherite_helmet", "armor.allowedChestPieces",
                            "minecraft:netherite_chestplate, minecraft:elytra", "armor.allowedLeggings",
                            "minecraft:netherite_leggings", "armor.allowedBoots", "minecraft:netherite_boots",
                            "armor.requireAllowedArmor", "true", "balance.requireInfinityArmor", "true",
                            "arenaSurvival.limitHealing", "true", "arenaSurvival.healingPercentPerSecond", "5",
                            "arenaSurvival.healingIntervalTicks", "20", "armor.missingArmorPenalty", "true"),
                    false);
            ConfigOptions.apply(true, Map.of("armor.missingArmorGraceTicks", "100",
                    "armor.fracturePenalty", "true", "armor.fractureDamagePercentPerSecond", "5"), false);

            // owner() returns the boss only while the encounter is live and the player is in
            // range. Later checks expect null outside the arena and after CURSE_BROKEN.
            helper.m_246336_(ArenaSurvival.owner(player) == boss,
                    "Only live local encounter scopes survival rules");
            // With no armor worn, both the general mayDamage gate and the direct hurtPart path on
            // a hand must refuse the player's attack.
            helper.m_246336_(!ArenaSurvival.mayDamage(boss, player), "Bare player cannot hurt boss");
            helper.m_246336_(!boss.hurtPart(Part.LEFT_LOWER,
                    player.m_269291_().m_269075_(player), 10f),
                    "Actual hand damage rejects an unarmored attacker");
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42482_));
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42483_));
            // The message names the set as netherite plus elytra; it passes only if every slot's
            // item appears in that slot's list.
            helper.m_246336_(ArenaSurvival.equipped(player) && ArenaSurvival.mayDamage(boss, player),
                    "Configured full netherite plus elytra accepted in either edition");
            // A single boot outside the list is enough to fail the whole set. The following apply
            // then changes only the boots list to admit the boots just equipped, with no restart
            // in between.
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42475_));
            helper.m_246336_(!ArenaSurvival.equipped(player), "One disallowed piece rejects set");
            ConfigOptions.apply(true, Map.of("armor.allowedBoots", "minecraft:diamond_boots"), false);
            helper.m_246336_(ArenaSurvival.equipped(player), "Changing item list applies without reboot");
            // validate must throw IllegalArgumentException for an id containing a space; any other
            // outcome leaves rejected false and fails the check.
            boolean rejected = false;
            try {
                ConfigOptions.validate(true, Map.of("armor.allowedBoots", "missing space:id"));
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            helper.m_246336_(rejected, "Malformed resource IDs rejected");
            // Round-trips the full option map through encode and decode using request id 77 and an
            // empty first map. The Netty buffer is reference counted, so it is released in
            // finally.
            FriendlyByteBuf codec = new FriendlyByteBuf(Unpooled.buffer());
            try {
                var packet = new com.dorrolia.scorchedarchitect.network.SettingsRequestPacket(77, Map.of(),
                        ConfigOptions.current(true));
                com.dorrolia.scorchedarchitect.network.SettingsRequestPacket.encode(packet, codec);
                helper.m_246336_(com.dorrolia.scorchedarchitect.network.SettingsRequestPacket.decode(codec)
                        .values().equals(packet.values()), "Whole schema including item lists survives network serialization");
            } finally {
                codec.release();
            }

            // Worked budget: health is 50 and the START tick opens the window. The two 20-point
            // heals together may add only 5 percent of 100, so the END tick leaves exactly 55, not
            // 90.
            player.m_21153_(50f);
            tick(player, TickEvent.Phase.START);
            player.m_5634_(20f);
            player.m_5634_(20f);
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == 55f,
                    "Repeated food/direct heal events share a five-percent budget");
            // Health is then set straight to 90 inside a new window, but the budget is already
            // spent. The END tick puts it back to 55.
            tick(player, TickEvent.Phase.START);
            player.m_21153_(90f);
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == 55f,
                    "Direct health mutation cannot evade exhausted allowance");
            // This is the same STATES map read again, now typed by player. The state object
            // fetched here is reused by every survival section that follows (healAt, enteredAt,
            // penaltyAt, fracturedAt).
            Field stateField = ArenaSurvival.class.getDeclaredField("STATES");
            stateField.setAccessible(true);
            var states = (java.util.Map<ServerPlayer, ?>) stateField.get(null);
            Object state = states.get(player);
            // Moving healAt back by one full 20-tick interval renews the allowance. A 10-point
            // heal is then capped at 5, giving 55 + 5 = 60.
            field(state, "healAt", level.m_46467_() - 20L);
            player.m_5634_(10f);
            helper.m_246336_(player.m_21223_() == 60f,
                    "Allowance renews after configured interval");
            // Four effects are applied and one END tick runs. Only the second effect may be
            // removed; the assertion message names it as strength and says the other three must
            // stay.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 100));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100));
            player.m_7292_(new MobEffectInstance(ModContent.ARMOR_FRACTURE.get(), 100));
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21023_(MobEffects.f_19611_) && !player.m_21023_(MobEffects.f_19600_)
                            && player.m_21023_(MobEffects.f_19597_)
                            && player.m_21023_(ModContent.ARMOR_FRACTURE.get()),
                    "Keep night vision, harmful effects and own fracture; deny strength");
            // The allowance is renewed before the instant potion so the next check can show it was
            // not spent. The potion is driven through both of its entry points, and health must
            // not change through either.
            field(state, "healAt", level.m_46467_() - 20L);
            float stableHealth = player.m_21223_();
            MobEffects.f_19601_.m_19461_(null, null, player, 1, 1.0d);
            MobEffects.f_19601_.m_6742_(player, 1);
            helper.m_246336_(player.m_21223_() == stableHealth,
                    "Instant beneficial potions cannot bypass suppression");
            // A 1-point heal still goes through afterwards, which proves the suppressed potion
            // took nothing from the fresh 5-point budget.
            player.m_5634_(1f);
            helper.m_246336_(player.m_21223_() == stableHealth + 1f,
                    "Suppressed instant potions do not consume ordinary healing allowance");
            // Effects are cleared and escrowed armor restored, then boots are removed to leave the
            // player partly armored with the legacy missing-armor switch still on.
            // invulnerableTime is zeroed so that any damage would show. Moving enteredAt 1000
            // ticks back puts the player far past the 100-tick grace.
            player.m_21219_();
            ArmorEscrowService.restore(player);
            player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            player.invulnerableTime = 0;
            float exposed = player.m_21223_();
            tick(player, TickEvent.Phase.END);
            field(state, "enteredAt", level.m_46467_() - 1000L);
            field(state, "penaltyAt", level.m_46467_());
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == exposed,
                    "Missing armor alone never causes damage, including old configs with the legacy switch enabled");
            // Boots go back on and the legacy switch is turned off, so only fracture can cause
            // damage from here on.
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42475_));
            ConfigOptions.apply(true, Map.of("armor.missingArmorPenalty", "false"), false);

            // penaltyAt of -1 means no pulse has been recorded yet. With a fresh mark, this tick
            // must fall inside the grace period even though the armor is valid, so health stays at
            // full.
            FractureCleansing.mark(boss, player);
            player.m_7292_(new MobEffectInstance(ModContent.ARMOR_FRACTURE.get(), 200));
            float full = player.m_21223_();
            field(state, "penaltyAt", -1L);
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == full && ArenaSurvival.equipped(player),
                    "Full correct armor still receives fracture grace" + " health=" + player.m_21223_()
                            + " before=" + full + " equipped=" + ArenaSurvival.equipped(player)
                            + " start=" + field(state, "fracturedAt")
                            + " now=" + level.m_46467_());
            // Marking again while a fracture is already bound must keep the original start tick;
            // otherwise a repeated hit would keep pushing the grace out forever.
            long firstStart = FractureCleansing.startedAt(player, level.m_46467_());
            FractureCleansing.mark(boss, player);
            helper.m_246336_(FractureCleansing.startedAt(player, level.m_46467_()) == firstStart,
                    "Refreshing a bound fracture does not renew its timer");
            // Boundary check: 99 ticks after the start must not pulse, and 100 ticks (five seconds
            // at 20 ticks per second) must take exactly 5 points.
            field(state, "fracturedAt", level.m_46467_() - 99L);
            field(state, "penaltyAt", level.m_46467_());
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == full, "Fracture damage waits the entire five seconds");
            field(state, "fracturedAt", level.m_46467_() - 100L);
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == full - 5f,
                    "Fracture pulses after five seconds through allowed armor"
                            + " health=" + player.m_21223_() + " before=" + full
                            + " now=" + level.m_46467_()
                            + " fractureAt=" + field(state, "fracturedAt")
                            + " pulseAt=" + field(state, "penaltyAt"));
            // Arbitrary nonzero motion. A pulse must leave velocity and hurtMarked untouched.
            Vec3 motion = new Vec3(0.21, 0.08, -0.14);
            // hurtMarked is cleared first so that a pulse that set it would be detected. Comparing
            // with equals requires the motion vector to be unchanged down to the last component.
            player.m_20256_(motion);
            player.hurtMarked = false;
            field(state, "penaltyAt", level.m_46467_());
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_20184_().equals(motion) && !player.hurtMarked, "Fracture exposure causes no knockback");
            float suppressedHealth = player.m_21223_();
            // CORE_EXPOSED is the Fire Storm phase. Forcing a pulse due on each of 200 ticks must
            // still deal nothing there.
            boss.encounter().debugPhase(Phase.CORE_EXPOSED);
            for (int tick = 0; tick < 200; tick++) {
                field(state, "penaltyAt", level.m_46467_());
                tick(player, TickEvent.Phase.END);
            }
            helper.m_246336_(player.m_21223_() == suppressedHealth,
                    "Fire Storm suppresses fracture exposure even after its grace expired");
            // Back in CONSTRUCTION, one tick must take exactly one 5-point pulse, not one per
            // suppressed tick. The next tick must take nothing, because the pulse just taken
            // restarts the normal spacing.
            boss.encounter().debugPhase(Phase.CONSTRUCTION);
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == suppressedHealth - 5f,
                    "Exposure resumes with one pulse after Fire Storm, without accumulated catch-up damage");
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == suppressedHealth - 5f, "Normal pulse spacing resumes");
            // Cleansing state lives in the player's persistent tag under ArchitectCleansing, and
            // its "At" vector is the circle center. Height 1.24·|sin(p·π/12)| rises from 0 to 1.24
            // at p=6 and falls back to 0 at p=12, repeating once. That gives two jumps across 24
            // ticks that must not reset progress.
            var ward = player.getPersistentData().m_128469_("ArchitectCleansing");
            Vec3 cleansingAt = ParallelAssault.vector(ward, "At");
            for (int progress = 0; progress < 24; progress++) {
                player.m_146884_(cleansingAt.m_82520_(0d, 1.24d * Math.abs(Math.sin(progress * Math.PI / 12d)), 0d));
                FractureCleansing.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            helper.m_246336_(!FractureCleansing.bound(player)
                            && !player.m_21023_(ModContent.ARMOR_FRACTURE.get()),
                    "Jumping within circle completes cleansing without resetting progress");
            // Once cleansing ends, a pulse forced due right away must not land.
            float cleansedHealth = player.m_21223_();
            field(state, "penaltyAt", level.m_46467_());
            tick(player, TickEvent.Phase.END);
            helper.m_246336_(player.m_21223_() == cleansedHealth,
                    "Cleansing immediately ends the fracture pulse");

            // Health is set one below the earlier exposed value and the player moves 150 blocks
            // out. owner() becomes null and a 5-point heal applies in full (exposed − 1 + 5),
            // although limitHealing is still enabled.
            player.m_21153_(exposed - 1f);
            player.m_146884_(anchor.m_82520_(150, 0, 0));
            helper.m_246336_(ArenaSurvival.owner(player) == null, "Outside arena is not restricted");
            player.m_5634_(5f);
            helper.m_246336_(player.m_21223_() == exposed + 4f, "Normal healing outside active arena");

            player.m_146884_(anchor.m_82520_(24, 0, 0));
            // Under CURSE_BROKEN no owner is returned. The boss is then moved to DESPERATION for
            // the ground-hand section, with healing limits and armor penalties switched off so
            // they cannot interfere.
            boss.encounter().debugPhase(Phase.CURSE_BROKEN);
            helper.m_246336_(ArenaSurvival.owner(player) == null, "After victory no survival restrictions");
            boss.adminPhase(Phase.DESPERATION);
            ConfigOptions.apply(true, Map.of("armor.missingArmorPenalty", "false",
                    "arenaSurvival.limitHealing", "false"), false);
            player.m_21219_();
            player.m_21153_(100f);

            // A real ground lock of 60 is put in place so the later groundHeld checks have
            // something to verify.
            helper.m_246336_(PlayerControlService.lockGround(boss, player, 60),
                    "Establish actual movement restraint");
            // hands is the live list inside the boss's GroundHands, so adding to it registers a
            // hand with the running mechanic. The Hand constructor is taken as the first one
            // declared and called with (position, creation tick, yaw). The creation tick is set 40
            // ticks in the past.
            List<Object> activeHands = (List<Object>) field(boss.groundHands(), "hands");
            Class<?> handClass = Class.forName("com.dorrolia.scorchedarchitect.combat.GroundHands$Hand");
            Constructor<?> constructor = handClass.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Object hand = constructor.newInstance(player.m_20182_(), level.m_46467_() - 40L, 0f);
            // touches(hand, player, 40d) is private and is tested directly with four cases:
            // centered, swept crossing, distant and raised.
            Method sampledContact = GroundHands.class.getDeclaredMethod("touches", handClass,
                    ServerPlayer.class, double.class);
            sampledContact.setAccessible(true);
            Vec3 contactCenter = player.m_20182_();
            // Each yaw is sampled with xo/yo/zo equal to the current position,
            // so only the present spot is tested.
            for (float angle : new float[] { 0f, 45f, 90f, 180f, 270f }) {
                field(hand, "yaw", angle);
                player.xo = player.m_20185_();
                player.yo = player.m_20186_();
                player.zo = player.m_20189_();
                helper.m_246336_((Boolean) sampledContact.invoke(null, hand, player, 40d),
                        "Open palm catches player at center, yaw=" + angle);
            }
            // Lateral movement between ticks is caught by its swept path.
            player.m_146884_(contactCenter.m_82520_(3d, 0d, 0d));
            player.xo = contactCenter.f_82479_ - 3d;
            player.yo = player.m_20186_();
            player.zo = player.m_20189_();
            helper.m_246336_((Boolean) sampledContact.invoke(null, hand, player, 40d),
                    "Swept contact catches a fast crossing between ticks");
            // With the previous x at the current spot, the player is a stationary 3 blocks away
            // and must not be caught.
            player.xo = player.m_20185_();
            helper.m_246336_(!(Boolean) sampledContact.invoke(null, hand, player, 40d),
                    "Distant player is not grabbed");
            // A player 5 blocks straight above the palm, with no movement, must not be caught.
            player.m_146884_(contactCenter.m_82520_(0d, 5d, 0d));
            player.xo = player.m_20185_();
            player.yo = player.m_20186_();
            player.zo = player.m_20189_();
            helper.m_246336_(!(Boolean) sampledContact.invoke(null, hand, player, 40d),
                    "Player above fingers is not grabbed");
            // A fresh hand is created and added to the live list, then victim, caught and heldAt
            // are written directly so it behaves as if it had already grabbed this player.
            // randomize is then called once to produce the first sequence.
            player.m_146884_(contactCenter);
            hand = constructor.newInstance(player.m_20182_(), level.m_46467_() - 40L, 0f);
            activeHands.add(hand);
            field(hand, "victim", player.m_20148_());
            field(hand, "caught", level.m_46467_());
            field(hand, "heldAt", player.m_20182_());
            Method generate = GroundHands.class.getDeclaredMethod("randomize", handClass,
                    ServerPlayer.class, boolean.class);
            generate.setAccessible(true);
            generate.invoke(boss.groundHands(), hand, player, false);
            // id, revision and sequence are captured so later packets can target this hand. The
            // sequence is cloned because the hand's array can be replaced or rewritten.
            java.util.UUID id = (java.util.UUID) field(hand, "id");
            int revision = (int) field(hand, "revision");
            int[] sequence = ((int[]) field(hand, "sequence")).clone();
            // Across 100 rerolls every generated key must lie in 0–3, which are the only four
            // accepted codes.
            for (int attempt = 0; attempt < 100; attempt++) {
                for (int key : (int[]) field(hand, "sequence"))
                    helper.m_246336_(key >= 0 && key < 4, "Only WASD keys generated");
                generate.invoke(boss.groundHands(), hand, player, false);
            }
            // Revision and sequence are re-read because each reroll above replaced them.
            revision = (int) field(hand, "revision");
            sequence = ((int[]) field(hand, "sequence")).clone();
            // Key codes outside WASD (shift, control, jump and out-of-range values) must be ignored.
            int[] forbidden = { -1, 4, 5, 6, 255 };
            for (int key : forbidden)
                boss.groundHands().input(player, new GroundInputPacket(boss.m_20148_(), id, revision, 0, key));
            helper.m_246336_((int) field(hand, "revision") == revision
                            && (int) field(hand, "progress") == 0,
                    "Shift/control/jump are ignored without resetting the sequence");
            helper.m_246336_(sequence.length == 5, "Five inputs by default");
            helper.m_246336_(!boss.groundHands().strikeEntity(id, player.m_269291_().m_269075_(player)),
                    "Melee no longer releases held hand");
            // A correct key from the other player must not advance the victim's hand.
            boss.groundHands().input(other, new GroundInputPacket(boss.m_20148_(), id, revision, 0, sequence[0]));
            helper.m_246336_((int) field(hand, "progress") == 0, "Another player cannot answer victim sequence");
            // (key+1) mod 4 is always a different valid key; for example, 3 becomes 0. So this is
            // a genuine wrong answer, and it must bump the revision, reset progress to 0 and
            // produce a different sequence.
            boss.groundHands().input(player,
                    new GroundInputPacket(boss.m_20148_(), id, revision, 0, (sequence[0] + 1) % 4));
            helper.m_246336_((int) field(hand, "revision") != revision && (int) field(hand, "progress") == 0
                            && !Arrays.equals(sequence, (int[]) field(hand, "sequence")),
                    "Wrong key resets and randomizes");
            // This packet carries the old revision, so even the old correct first key must be
            // ignored.
            boss.groundHands().input(player,
                    new GroundInputPacket(boss.m_20148_(), id, revision, 0, sequence[0]));
            helper.m_246336_((int) field(hand, "progress") == 0, "Stale input cannot advance new sequence");
            // After the current revision and sequence are read, the correct first key leaves
            // progress at 1. The attack checks below require that partial progress to survive.
            revision = (int) field(hand, "revision");
            sequence = ((int[]) field(hand, "sequence")).clone();
            boss.groundHands().input(player,
                    new GroundInputPacket(boss.m_20148_(), id, revision, 0, sequence[0]));

            // The named villager at 15 blocks gives forced attacks something to aim at, and it is
            // removed in finally whatever the outcome.
            Villager actor = EntityType.f_20492_.m_20615_(level);
            actor.m_20049_("architect_test_target");
            actor.m_146884_(anchor.m_82520_(15, 0, 0));
            level.m_7967_(actor);
            try {
                for (Attack attack : new Attack[] { Attack.ECLIPSE_LANCE, Attack.EXTINCTION_SPIRAL,
                        Attack.RIFT_CROSS }) {
                    // Each forced attack must start while the hand keeps its hold, its progress of
                    // 1 and its revision, so a change of attack cannot free the player or wipe
                    // partial input.
                    helper.m_246336_(boss.combat().forceAttack(attack, null), "Next attack starts " + attack);
                    helper.m_246336_(PlayerControlService.groundHeld(player)
                                    && (int) field(hand, "progress") == 1
                                    && (int) field(hand, "revision") == revision,
                            "Attack transition preserves restraint and partial sequence");
                }
            } finally {
                actor.m_146870_();
            }
            // After cancelling the attack and reporting the move from DESPERATION to CORE_EXPOSED,
            // the player must still be held.
            boss.combat().cancelAttack(0);
            boss.combat().phaseChanged(Phase.DESPERATION, Phase.CORE_EXPOSED);
            helper.m_246336_(PlayerControlService.groundHeld(player),
                    "Final trial transition does not grant a free escape");
            // Keys 1 through 4 are sent in order with the current revision. Only after the last
            // one may the hold end and dismissed hold a tick value of zero or more.
            for (int i = 1; i < sequence.length; i++)
                boss.groundHands().input(player,
                        new GroundInputPacket(boss.m_20148_(), id, revision, i, sequence[i]));
            helper.m_246336_(!PlayerControlService.groundHeld(player) && (long) field(hand, "dismissed") >= 0,
                    "Only complete ordered sequence releases player");

            // The three private FireStormTrial steps are called directly: startCheck begins a
            // trial from a tag, tickCheck judges it, and clearWarden removes any spawned helper
            // entity.
            boss.adminPhase(Phase.CORE_EXPOSED);
            Method challenge = FireStormTrial.class.getDeclaredMethod("startCheck", ScorchedArchitectEntity.class,
                    ServerPlayer.class, CompoundTag.class, int.class);
            challenge.setAccessible(true);
            Method validate = FireStormTrial.class.getDeclaredMethod("tickCheck", ScorchedArchitectEntity.class,
                    ServerPlayer.class, CompoundTag.class);
            validate.setAccessible(true);
            Method cleanWarden = FireStormTrial.class.getDeclaredMethod("clearWarden", ServerPlayer.class,
                    CompoundTag.class);
            cleanWarden.setAccessible(true);
            Set<Integer> kinds = new HashSet<>();
            // Arguments 0–5 are passed (kind, plus 3 when tempered). The SkillKind each call
            // stores is recorded, and six distinct values must appear. The stored kind is not the
            // argument, so the branches below test for 6, 7 and 8.
            for (int kind = 0; kind < 3; kind++) {
                for (boolean tempered : new boolean[] { false, true }) {
                    // Each run starts from a new tag holding only Owner, stored under
                    // ArchitectFireMaze, with the player reset to a fixed position and facing so
                    // no earlier run carries over.
                    CompoundTag data = new CompoundTag();
                    data.m_128362_("Owner", boss.m_20148_());
                    player.getPersistentData().m_128365_("ArchitectFireMaze", data);
                    player.m_146922_(0f);
                    player.m_146926_(0f);
                    player.m_146884_(anchor.m_82520_(24, 0, 0));
                    challenge.invoke(null, boss, player, data, kind + (tempered ? 3 : 0));
                    helper.m_246336_(data.m_128441_("SkillStart"), "Trial spawned successfully " + kind + "/" + tempered);
                    kinds.add(data.m_128451_("SkillKind"));
                    if (data.m_128451_("SkillKind") == 7) {
                        var button = (PyreCountersealEntity) level.m_8791_(data.m_128342_("Warden"));
                        helper.m_246336_(button.buttons() && button.m_20205_() < 1f,
                                "Button uses an accurate compact interaction target");
                        helper.m_246336_(button.m_6096_(other, InteractionHand.MAIN_HAND) == InteractionResult.PASS,
                                "Other player cannot steal button");
                        helper.m_246336_(!button.m_6469_(player.m_269291_().m_269075_(player), 10f),
                                "Buttons reject weapon hits");
                        // Before each click the player is turned to face the button: yaw =
                        // atan2(−dx, dz) and pitch = −atan2(dy, horizontal distance), both in
                        // degrees. lastButton is moved 4 ticks back so the first click is
                        // accepted, and a second click in the same tick must be refused.
                        for (int clicks = 0; clicks < 6; clicks++) {
                            Vec3 aim = button.m_20191_().m_82399_().m_82546_(player.m_146892_());
                            player.m_146922_((float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_)));
                            player.m_146926_((float) -Math.toDegrees(Math.atan2(aim.f_82480_, aim.m_165924_())));
                            field(button, "lastButton", level.m_46467_() - 4L);
                            helper.m_246336_(button.m_6096_(player, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME,
                                    "Owner can click reachable button " + clicks);
                            helper.m_246336_(button.hits() == clicks + 1,
                                    "Exactly one button credited per interaction");
                            helper.m_246336_(button.m_6096_(player, InteractionHand.MAIN_HAND) == InteractionResult.FAIL,
                                    "Duplicate same-tick click rejected");
                        }
                        // After six credited clicks, one tickCheck must finish the trial.
                        // TrialMask must then hold exactly the single bit of this kind's seal, and
                        // SkillStart must be removed.
                        validate.invoke(null, boss, player, data);
                        helper.m_246336_(data.m_128451_("TrialMask") == 1 << PyrePattern.sealIndex(7)
                                && !data.m_128441_("SkillStart"),
                                "Buttons can be first and credit only their independent seal");
                    }
                    // Starting the trial 2 ticks ago must set FragmentLaunch, the warning before
                    // launch. The player is then placed 5 blocks off the locked target and 0.8
                    // lower, with launch 12 ticks ago and start 32 ticks ago. Bit 0 of Passed must
                    // be set and nothing may be marked failed.
                    if (data.m_128451_("SkillKind") == 6) {
                        data.m_128356_("SkillStart", level.m_46467_() - 2L);
                        validate.invoke(null, boss, player, data);
                        helper.m_246336_(data.m_128441_("FragmentLaunch"), "Fragment shows its warning before launch");
                        Vec3 target = ParallelAssault.vector(data, "FragmentTo");
                        player.m_146884_(target.m_82520_(5, -0.8, 0));
                        data.m_128356_("SkillStart", level.m_46467_() - 32L);
                        data.m_128356_("FragmentLaunch", level.m_46467_() - 12L);
                        validate.invoke(null, boss, player, data);
                        helper.m_246336_((data.m_128451_("Passed") & 1) != 0
                                        && data.m_128451_("Failed") == 0,
                                "Stepping away from locked fragment trajectory succeeds");
                    }
                    // Type 10 is the NBT compound tag id, so CombatEnemies is read as a list of
                    // compounds, one per guard. Each guard is killed with 9999 damage and Kills
                    // must rise by exactly one. Firing the death event again by hand must not
                    // raise it further.
                    if (data.m_128451_("SkillKind") == 8) {
                        var squad = data.m_128437_("CombatEnemies", 10);
                        helper.m_246336_(squad.size() == 3 && FireStormTrial.combatCheck(boss, player),
                                "Three owned guards form the combat check");
                        for (int slot = 0; slot < 3; slot++) {
                            var block = squad.m_128728_(slot);
                            var sentinel = (CinderSentinelEntity) level.m_8791_(block.m_128342_("Id"));
                            helper.m_246336_(sentinel.m_6469_(player.m_269291_().m_269075_(player), 9999f),
                                    "Trial guard takes melee damage");
                            helper.m_246336_(data.m_128451_("Kills") == slot + 1,
                                    "Guard death credited exactly once");
                            FireStormTrial.sentinelDeath(new LivingDeathEvent(sentinel,
                                    player.m_269291_().m_269075_(player)));
                            helper.m_246336_(data.m_128451_("Kills") == slot + 1,
                                    "Repeated death event cannot duplicate credit");
                        }
                        validate.invoke(null, boss, player, data);
                        helper.m_246336_(data.m_128451_("TrialMask") == 1 << PyrePattern.sealIndex(8)
                                && !data.m_128441_("SkillStart"),
                                "Combat can be first and credits only its independent seal");
                    }
                    // A finished trial sets NextTrialAt to now + 40, which is two seconds at 20
                    // ticks per second, and records its seal in LastTrialSeal.
                    if (!data.m_128441_("SkillStart")) {
                        helper.m_246336_(data.m_128454_("NextTrialAt") == level.m_46467_() + 40L,
                                "Completed trials reserve two seconds of recovery");
                        helper.m_246336_(data.m_128451_("LastTrialSeal") == PyrePattern.sealIndex(data.m_128451_("SkillKind")),
                                "Independent seal id matches completed trial");
                    }
                    // The helper entity and the maze tag are removed before the next kind starts.
                    cleanWarden.invoke(null, player, data);
                    player.getPersistentData().m_128473_("ArchitectFireMaze");
                }
            }
            helper.m_246336_(kinds.size() == 6,
                    "All six unique skills exercised");
            // Six crouch orders are tried. The player alternates 4 blocks to either side of the
            // trial center along its angle, so both halves of the circle are covered.
            for (int order = 0; order < 6; order++) {
                CompoundTag data = new CompoundTag();
                data.m_128362_("Owner", boss.m_20148_());
                player.getPersistentData().m_128365_("ArchitectFireMaze", data);
                player.m_146884_(anchor.m_82520_(24, 0, 0));
                challenge.invoke(null, boss, player, data, 0);
                data.m_128405_("CrouchOrder", PyrePattern.crouchOrder(order));
                Vec3 origin = ParallelAssault.vector(data, "SkillAt");
                double angle = data.m_128459_("SkillAngle");
                double lateral = order % 2 == 0 ? -4d : 4d;
                int processed = 0;
                // The sweep index is the number of passed bits so far, capped at 3 because Passed
                // must end at 15 (binary 1111, four sweeps). For each age the player's height (0
                // or 1.1) and crouch state follow the pattern for that sweep. SkillStart is then
                // set age ticks back and one tickCheck runs.
                for (int age = 0; age <= PyrePattern.duration(5); age++) {
                    int sweep = Math.min(3, processed);
                    boolean crouched = PyrePattern.crouch(sweep, data.m_128451_("CrouchOrder"));
                    player.m_146884_(origin.m_82520_(
                            Math.cos(angle) * lateral,
                            crouched ? 0d : 1.1d,
                            Math.sin(angle) * lateral));
                    player.m_20260_(crouched);
                    player.m_6853_(crouched);
                    data.m_128356_("SkillStart", level.m_46467_() - age);
                    validate.invoke(null, boss, player, data);
                    processed = Integer.bitCount(data.m_128451_("Passed"));
                }
                helper.m_246336_(data.m_128451_("Failed") == 0
                                && data.m_128451_("Passed") == 15
                                && (data.m_128451_("Tempered") & 1) != 0,
                        "Randomized sweeps judge real contact across both halves of the circle: order="
                                + order);
            }
            // Crouching is turned off and the player moves to 28 blocks so the camera packets use
            // a fixed player position.
            player.m_20260_(false);
            player.m_6853_(true);
            player.m_146884_(anchor.m_82520_(28, 0, 0));
            // Variants 0–2 of the phase-three cinematic are each encoded and decoded, and the
            // decoded copy must pass sane(). Each buffer is released in finally.
            for (int variant = 0; variant <= 2; variant++) {
                CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), boss.m_20148_(),
                        level.m_46472_().m_135782_(), player.m_19879_(), player.m_20148_(),
                        CinematicKind.PHASE_THREE, anchor, player.m_20182_(), 0f, level.m_46467_(),
                        level.m_46467_(), 130, variant, false, false);
                FriendlyByteBuf cameraBuffer = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    CinematicPacket.encode(packet, cameraBuffer);
                    helper.m_246336_(CinematicPacket.decode(cameraBuffer).sane(),
                            "All three sword camera variants survive network validation");
                } finally {
                    cameraBuffer.release();
                }
            }

            // A tempered maze with a fixed TrialOrder is built by hand, and phaseTicks is forced
            // to 405 for the scheduling checks below.
            CompoundTag maze = new CompoundTag();
            maze.m_128362_("Owner", boss.m_20148_());
            maze.m_128405_("Tempered", 1);
            maze.m_128385_("TrialOrder", new int[] { 1, 2, 3, 4, 5, 0 });
            player.getPersistentData().m_128365_("ArchitectFireMaze", maze);
            Method trial = FireStormTrial.class.getDeclaredMethod("challenge",
                    ScorchedArchitectEntity.class, ServerPlayer.class, CompoundTag.class, int.class);
            trial.setAccessible(true);
            field(boss.encounter(), "phaseTicks", 405);
            // For each of the 40 remaining recovery ticks, challenge at 165 must start neither a
            // trial nor a filler volley (BoltAt), and protectedCheck must hold throughout.
            for (int waiting = 40; waiting > 0; waiting--) {
                maze.m_128356_("NextTrialAt", level.m_46467_() + waiting);
                trial.invoke(null, boss, player, maze, 165);
                helper.m_246336_(!maze.m_128441_("SkillStart") && !maze.m_128441_("BoltAt"),
                        "No trial or filler volley interrupts recovery, ticks remaining=" + waiting);
                helper.m_246336_(FireStormTrial.protectedCheck(boss, player),
                        "Ground hands and leftover projectiles respect recovery");
            }
            // When NextTrialAt equals now, the next trial starts straight away, and the kind it
            // takes must be 3.
            maze.m_128356_("NextTrialAt", level.m_46467_());
            trial.invoke(null, boss, player, maze, 165);
            helper.m_246336_(maze.m_128441_("SkillStart") && maze.m_128451_("SkillKind") == 3,
                    "Next trial starts between the old fixed beats");
            cleanWarden.invoke(null, player, maze);
            maze.m_128473_("SkillStart");
            // Mask 27 is binary 11011 (bits 0, 1, 3 and 4). With the cursor at 0, the call at 205
            // must skip those bits and start kind 4 directly.
            maze.m_128405_("Seals", 3);
            maze.m_128405_("Tempered", 3);
            maze.m_128405_("TrialMask", 27);
            maze.m_128405_("TrialCursor", 0);
            trial.invoke(null, boss, player, maze, 205);
            helper.m_246336_(maze.m_128441_("SkillStart") && maze.m_128451_("SkillKind") == 4,
                    "Skipped completed seals no longer force a full-cycle wait");
            cleanWarden.invoke(null, player, maze);
            player.getPersistentData().m_128473_("ArchitectFireMaze");
            player.m_146884_(anchor.m_82520_(24, 0, 0));

            // In each listed phase the combat's active list is set to just this player, an
            // ECLIPSE_LOCK attack is begun, and a sentinel bound to slot 0 is ticked by hand 45
            // times. It must stay alive, move away from its start, and not strike.
            for (Phase phase : new Phase[] { Phase.CONSTRUCTION, Phase.FRACTURE, Phase.INVERSION, Phase.UNRAVELING, Phase.DESPERATION }) {
                boss.adminPhase(phase);
                field(boss.combat(), "active", List.of(player));
                boss.beginAttack(Attack.ECLIPSE_LOCK, new Attack.Timing(60, 60, 60), player.m_20182_(), 0d);
                CinderSentinelEntity sentinel = ((EntityType<CinderSentinelEntity>) EntityRegistry.CINDER_SENTINEL.get())
                        .m_20615_(level);
                sentinel.m_146884_(anchor.m_82520_(15, 0, 0));
                sentinel.bind(boss, 0);
                level.m_7967_(sentinel);
                try {
                    Vec3 start = sentinel.m_20182_();
                    for (int i = 0; i < 45; i++)
                        sentinel.m_8119_();
                    helper.m_246336_(!sentinel.m_213877_(), "Sentinel remains active in " + phase);
                    helper.m_246336_(sentinel.m_20182_().m_82546_(start).m_165925_() > 0.05d,
                            "Sentinel continues repositioning during a protected mechanic in " + phase);
                    helper.m_246336_(sentinel.slashAge() == 0,
                            "Repositioning does not interrupt skill checks with a strike");
                } finally {
                    sentinel.m_146870_();
                }
            }
        } finally {
            // Runs whether the body finished or threw. Effects are cleared before escrowed armor
            // is restored, and the saved options are reapplied before the players are removed.
            player.m_21219_();
            ArmorEscrowService.restore(player);
            FractureCleansing.clear(player);
            PlayerControlService.releaseGroundForCapture(boss, player);
            player.getPersistentData().m_128473_("ArchitectFireMaze");
            boss.adminRemove();
            ConfigOptions.apply(true, saved, false);
            player.m_146870_();
            other.m_146870_();
        }
        // Reached only when no step above threw.
        helper.m_177412_();
    }
}
