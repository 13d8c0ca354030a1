/*
 * Declares every tunable value of the encounter, its realm and its presentation as NeoForge config
 * handles, all assigned once in one static initializer. That block fills two builders: a server
 * spec, grouped into TOML sections by push/pop pairs, and a client spec for accessibility and
 * final-image effects. Other code keeps the static handles and calls get() on them. The helper
 * methods at the end combine several handles into derived results: a phase-scaled damage factor, a
 * tithe length in ticks, a camera permission per cinematic kind, and the active EncounterRules.
 * Two validators check list entries.
 */
package com.dorrolia.scorchedarchitect.config;

import com.dorrolia.scorchedarchitect.core.AttunementRecipeRules;
import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.core.AugmentLootRules;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.EncounterRules;
import com.dorrolia.scorchedarchitect.core.ItemFilterRules;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Server and client configuration specs for the encounter, its realm and its presentation. */
public final class ArchitectConfig {
    /**
     * One loot-chance handle per augment source name, added in the augmentLoot loop below.
     * LinkedHashMap keeps the order in which the seven sources are listed there, so iteration
     * follows that order. The map reference is final but its contents are filled during class
     * initialization.
     */
    public static final Map<String, ModConfigSpec.DoubleValue> AUGMENT_LOOT_RATES = new LinkedHashMap<>();
    /**
     * Maps a rune id to its configured discovery source string. The augmentSources loop fills it,
     * and only runes whose base() is true get an entry, so lookups for other runes find nothing.
     */
    public static final Map<String, ModConfigSpec.ConfigValue<String>> AUGMENT_SOURCES = new LinkedHashMap<>();
    /**
     * These client handles are not final, yet the static block assigns each of them once, inside
     * the finalWorldEffects section of the client builder.
     */
    public static ModConfigSpec.BooleanValue EXTERNAL_FINAL_POST;
    public static ModConfigSpec.DoubleValue ARENA_EXPOSURE;
    public static ModConfigSpec.DoubleValue NOVA_STRENGTH;
    public static ModConfigSpec.DoubleValue ITERATION_COMBAT_LIGHT;
    public static ModConfigSpec.DoubleValue KAPPA_BRIGHTNESS, KAPPA_FILL, KAPPA_HAZE;

    /**
     * Built from the server builder only after every server section has been pushed, defined and
     * popped. Registering it with the platform is what makes the server handles readable.
     */
    public static final ModConfigSpec SERVER;
    /**
     * Built last from the separate client builder; its handles live in a different spec from
     * SERVER, so the two sets load independently.
     */
    public static final ModConfigSpec CLIENT;

    /**
     * VANILLA_HEALTH is assigned this same handle object, so both names read one TOML key,
     * encounter.coreHealth.
     */
    public static final ModConfigSpec.DoubleValue HEALTH;
    public static final ModConfigSpec.DoubleValue LIMB_HEALTH;
    public static final ModConfigSpec.DoubleValue DPS_CAP;
    public static final ModConfigSpec.DoubleValue ARENA_RADIUS;
    public static final ModConfigSpec.BooleanValue HEALTH_DEBT;
    public static final ModConfigSpec.BooleanValue LEGACY_RETALIATION;
    public static final ModConfigSpec.BooleanValue PROTECT_KILL;
    public static final ModConfigSpec.BooleanValue BREAK_PILLARS;
    public static final ModConfigSpec.BooleanValue CINEMATIC_LOCKS;
    public static final ModConfigSpec.BooleanValue RESET_ON_WIPE;
    public static final ModConfigSpec.BooleanValue VANILLA_TEST;
    public static final ModConfigSpec.BooleanValue RETALIATION;
    public static final ModConfigSpec.BooleanValue HIDE_CINEMATIC_HUD;
    public static final ModConfigSpec.BooleanValue GLITCH;
    public static final ModConfigSpec.BooleanValue SHOW_HP;
    public static final ModConfigSpec.IntValue WIPE_TICKS;
    public static final ModConfigSpec.IntValue MAX_MAIN_ATTACKS;
    public static final ModConfigSpec.IntValue MAX_DESPERATION_ATTACKS;
    public static final ModConfigSpec.BooleanValue PHYSICAL_ARMOR_STRIP;
    public static final ModConfigSpec.BooleanValue PORTAL_RECALL;
    public static final ModConfigSpec.BooleanValue PROTECT_ARENA;
    public static final ModConfigSpec.BooleanValue PUNISH_BUILD;
    public static final ModConfigSpec.BooleanValue CREATIVE_BUILD_BYPASS;
    public static final ModConfigSpec.BooleanValue SOUL_FRACTURE;
    public static final ModConfigSpec.BooleanValue FORCE_ENCOUNTER_DEATH;
    public static final ModConfigSpec.BooleanValue PARTY_CINEMATICS;
    public static final ModConfigSpec.BooleanValue COMBAT_FOV;

    public static final ModConfigSpec.IntValue DEBRIS_COUNT;
    public static final ModConfigSpec.BooleanValue CAMERA, MUSIC, THERMAL_SHADER, CUSTOM_BAR, SAFE_GUIDANCE,
            GROUND_STRESS, SHADER_SKY_BRIDGE, ATTACK_STRINGS, STAGGER, RAGE, SOULS_HUD, HIT_FEEDBACK, ATTACK_HINTS;
    public static final ModConfigSpec.IntValue GROUND_CHIPS;
    public static final ModConfigSpec.DoubleValue SHAKE, MUSIC_VOLUME;
    public static final ModConfigSpec.DoubleValue GEAR_SWORD, GEAR_SCYTHE, GEAR_SPELL, GEAR_ARMOR_MULTIPLIER,
            GEAR_ATTUNEMENT;
    public static final ModConfigSpec.DoubleValue VANILLA_HEALTH, VANILLA_LIMB_HEALTH, VANILLA_DPS_CAP, PARTY_HEALTH,
            DAMAGE_MULTIPLIER, RECOVERY_MULTIPLIER, FINAL_RECOVERY_MULTIPLIER, MELEE_DAMAGE, RANGED_DAMAGE,
            TITHE_SECONDS, TITHE_VANILLA_SECONDS, TITHE_PARTY_REDUCTION, TITHE_MINIMUM_SECONDS;
    public static final ModConfigSpec.DoubleValue HIT_MIN_FRACTION, HIT_MAX_FRACTION,
            CRYSTAL_HEAL_FRACTION, CRYSTAL_HEAL_CHANCE;
    public static final ModConfigSpec.IntValue CRYSTAL_HEAL_COOLDOWN;
    /**
     * Index 0 holds phase 1 and index 4 holds phase 5; outgoingDamage clamps any stage into 0..4
     * before indexing, so the array length of five must match that clamp.
     */
    public static final ModConfigSpec.DoubleValue[] PHASE_DAMAGE = new ModConfigSpec.DoubleValue[5];
    public static final ModConfigSpec.BooleanValue REQUIRE_INFINITY, EQUIPMENT_SEAL, ARMOR_FRACTURE, MELEE_FINISH,
            SOULBOUND_DROPS;
    public static final ModConfigSpec.IntValue FIRE_STORM_MINIMUM, RESTORATION_SECONDS, REPAIR_BUDGET_MS;
    public static final ModConfigSpec.BooleanValue EXPEDITIONS, CLASSIC_REALM_LAYOUT;
    public static final ModConfigSpec.BooleanValue RESTORATION_CAMERA, DISCOVERY_CAMERA, ARRIVAL_CAMERA, SHIELD_VOLLEYS,
            SHIELD_THRUSTS, SHIELD_SENTINELS, SHIELD_CUES;
    public static final ModConfigSpec.IntValue SHIELD_DISABLE_TICKS;
    public static final ModConfigSpec.BooleanValue REQUIRE_ATTUNEMENT, REQUIRE_ALLOWED_ARMOR, MISSING_ARMOR_PENALTY,
            FRACTURE_PENALTY;
    public static final ModConfigSpec.BooleanValue LIMIT_ARENA_HEALING, SUPPRESS_POTIONS;
    public static final ModConfigSpec.DoubleValue FRACTURE_DAMAGE_PERCENT, ARENA_HEAL_PERCENT;
    public static final ModConfigSpec.IntValue MISSING_ARMOR_INTERVAL, MISSING_ARMOR_GRACE, ARENA_HEAL_INTERVAL;
    public static final ModConfigSpec.IntValue ESCAPE_LENGTH;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_HELMETS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_CHESTS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_LEGGINGS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_BOOTS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DAMAGE_ITEM_WHITELIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DAMAGE_ITEM_BLACKLIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ATTUNEMENT_INGREDIENTS;

    static {
        // Every define call lands under the section path pushed at that moment; for example,
        // coreHealth below becomes encounter.coreHealth. Each push needs a matching pop before the
        // next section starts, or later keys would nest under the wrong path.
        ModConfigSpec.Builder s = new ModConfigSpec.Builder();
        s.push("encounter");
        // For defineInRange, the spec corrects out-of-range values when the file loads, so code
        // reading these handles can rely on the stated bounds. Here, that is 0.0 to 1.0 with a
        // default of 0.10.
        CRYSTAL_HEAL_CHANCE = s.comment("Chance per ordinary attack decision to call healing crystals, only while"
                + " core HP is below half. Zero disables natural selection; operator tests can still force it below half.")
                .defineInRange("crystalHealingChance", 0.10, 0.0, 1.0);
        // At 20 ticks per second, the default 2400 ticks is two minutes, and the range runs from
        // 600 (30 s) to 24000 (20 min).
        CRYSTAL_HEAL_COOLDOWN = s.comment("Minimum ticks between naturally selected healing-crystal attacks. Preserved"
                + " across save/load; resets with a new encounter.")
                .defineInRange("crystalHealingCooldownTicks", 2400, 600, 24000);
        CRYSTAL_HEAL_FRACTION = s.comment("Maximum fraction of current encounter max HP healed each second while every"
                + " Eclipse Conduit survives. Four crystals per active player, capped at sixteen; breaking crystals proportionally"
                + " reduces healing. Never regrows broken hands.").defineInRange("crystalHealingFraction", 0.02, 0.0, 0.10);
        VANILLA_TEST = s.comment("Opt-in rehearsal profile: fresh bosses use 100 HP and 10 HP per arm with"
                + " vanilla-scaled mechanic damage. FALSE uses the complete encounter with netherite-balanced"
                + " health and combat. /architect test reset explicitly selects the rehearsal profile; existing"
                + " boss rules remain saved.").define("vanillaTestMode", false);
        RETALIATION = s.comment("Scripted /kill rejection cinematic, followed by lethal execution of the command"
                + " issuer. Console-origin rejection targets all living online nonspectators."
                + " /architect remove always works.").define("commandRetaliation", true);
        // The upper bound of 10_000_000_000.0 is far above the default 1200; combatRules passes
        // this value straight into EncounterRules as the core health.
        HEALTH = s.comment("Logical HP, not the vanilla max_health attribute. Frozen per encounter.")
                .defineInRange("coreHealth", 1200.0, 100.0, 10_000_000_000.0);
        // No description string is attached, so the TOML shows only the key and range. combatRules
        // never lets the hand health it passes exceed the core health read alongside it.
        LIMB_HEALTH = s.defineInRange("handHealth", 260.0, 1.0, 10_000_000_000.0);
        // The default 36 applies to a window of 20 server ticks, which is one second at the normal
        // tick rate.
        DPS_CAP = s.comment("Global incoming budget over any rolling 20 server ticks; not per attacker or part.")
                .defineInRange("sharedDamagePerSecond", 36.0, 1.0, 1_000_000_000.0);
        // Defined with no description; the spec holds the radius between 24 and 80 with a default
        // of 46.
        ARENA_RADIUS = s.defineInRange("arenaRadius", 46.0, 24.0, 80.0);
        HEALTH_DEBT = s.comment("Failed telegraphs may directly lower HP after normal damage fails. Enables lethal"
                + " pressure against many invulnerability armors, but no universal third-party immortality"
                + " guarantee. Does not alter inventory. Set false for normal Forge damage only.")
                .define("mechanicHealthDebt", true);
        LEGACY_RETALIATION = s.comment("Legacy mode: reject hits >1000 and retaliate. FALSE recommended: conflicts"
                + " with endgame weapons and the 75k cap.").define("legacyOversizeRetaliation", false);
        PROTECT_KILL = s.comment("Block the entity kill() path. /architect remove always works for operators,"
                + " without loot.").define("protectCommandKill", true);
        BREAK_PILLARS = s.comment("Optional, destructive. Honors mobGriefing/LivingDestroyBlockEvent, skips block"
                + " entities and unbreakables. Validate claim-mod integration before enabling.")
                .define("breakPillars", false);
        CINEMATIC_LOCKS = s.comment("Allow server-side safe tableau holds for assembly and finale; captured attack"
                + " victims are still held.").define("cinematicMovementLocks", true);
        // Plain boolean with no description string, default true.
        RESET_ON_WIPE = s.define("resetOnWipe", true);
        // This limit and the phase 5 one below share the bounds 1 to 5, but their defaults differ:
        // 3 for phases 1-4 and 5 for phase 5.
        MAX_MAIN_ATTACKS = s.comment("Maximum concurrent attack timelines in phases 1-4, including the primary and"
                + " independent hands. Individual projectiles within an attack do not count separately. Captures and"
                + " skill checks never overlap. Lower limits affect new attacks.")
                .defineInRange("maxConcurrentMainAttacks", 3, 1, 5);
        MAX_DESPERATION_ATTACKS = s.comment("Maximum concurrent attack timelines in phase 5, including the primary and"
                + " independent hands. Fire Storm keeps its authored skill-check schedule. Range 1 to 5. Lower limits affect"
                + " new attacks.").defineInRange("maxDesperationMainAttacks", 5, 1, 5);
        ATTACK_STRINGS = s.comment("Authored attack strings: a finished opener may chain straight into a follow-up"
                + " with a shortened (never below 0.9 s) tell and no opening; only the last blow of a string leaves"
                + " the long exposed recovery. Disable for single attacks with a rest after each.")
                .define("attackStrings", true);
        STAGGER = s.comment("Posture meter: melee hits landed in openings fill it (about 12 s of pressure at the"
                + " damage cap); when full the Architect collapses for 5.5 s, takes 1.5x damage on every part and"
                + " cannot act. Each stagger makes the next harder to earn. Frozen in phase 5.")
                .define("postureStagger", true);
        RAGE = s.comment("Rage meter, the counterpart to posture: fills while nobody stands within reach of a hand,"
                + " from ranged chip and when a stagger ends; melee drains it. Full = ENRAGED for 12 s: one more blow"
                + " per attack string, shorter link tells (never below 0.9 s), 1.25x mechanic damage and faster"
                + " turning. Never touches opener tells, grabs, skill checks or Fire Storm. Frozen in phase 5.")
                .define("rageMeter", true);
        ATTACK_HINTS = s.comment("Action-bar coaching lines during attacks (\"JUMP ONCE\", \"strike now\", \"draw your bow\"...)."
                + " Off by default since the 2026-10-19 feel pass: the tells, the HUD skill-check line and the melee-finish"
                + " rule carry the information. Turn on for a guided/accessible fight.")
                .define("attackHintMessages", false);
        // The default 40 ticks is two seconds of grace; the maximum of 72_000 ticks is one hour.
        WIPE_TICKS = s.comment("Empty-arena grace before full healing and dormancy. Pending recalls protect the"
                + " encounter. A last-player boss kill finishes hand regeneration before resetting. Existing"
                + " saved values are retained.")
                .defineInRange("wipeGraceTicks", 40, 20, 72_000);
        SOUL_FRACTURE = s.comment("Endgame ONLY: when the configurable arena healing cap is disabled, each failed"
                + " mechanic imposes a 120-tick healing ceiling, preventing instant regeneration from erasing it."
                + " The arena healing cap takes precedence for players when enabled. Clears on departure/reset/death."
                + " Never unequips gear.").define("soulFracture", true);
        FORCE_ENCOUNTER_DEATH = s.comment("Permit only Architect-issued fracture/retaliation deaths (ordinary test"
                + " mechanics do not use this) even when LivingDeath is canceled by armor mods. Scoped to our"
                + " damage and active lease; no global death-rule changes. Exact modpack still needs testing.")
                .define("enforceEncounterDeath", true);
        PARTY_CINEMATICS = s.comment("Safe noncombat assembly/finale tableaus for nearby participants. Victim-only"
                + " attack cameras remain separate.").define("partyCinematics", true);
        PHYSICAL_ARMOR_STRIP = s.comment("Temporarily suppress equipped armor when Armor Fracture is applied,"
                + " including projectile and failed jump-check hits. Original equipment and metadata are restored"
                + " after expiry, before drops, or on logout/reset. No item deletion.")
                .define("physicalArmorSuppression", true);
        PORTAL_RECALL = s.comment("Bound living Survival/Adventure participants who leave an active arena receive"
                + " a portal-hand recall. Death, Creative, spectator and /architect abandon are excluded.")
                .define("portalRecall", true);
        PROTECT_ARENA = s.comment("Protect the dedicated arena from placement/breaking and explosion terrain"
                + " damage while a living encounter is active.").define("protectArenaDuringFight", true);
        PUNISH_BUILD = s.comment("Completed player block breaks trigger a warned, rate-limited judgment and"
                + " restoration. Hitting blocks does not trigger it.").define("punishArenaEdits", true);
        CREATIVE_BUILD_BYPASS = s.comment("Creative builders bypass arena block restrictions. Disable to lock"
                + " their edits too; Creative is never damaged by edit punishment.")
                .define("creativeBuildBypass", false);
        // Closes the encounter section so that the damage-item lists land under bossDamageItems
        // rather than encounter.
        s.pop();
        s.push("bossDamageItems");
        // Both lists default to an empty list through List::of. Every entry must pass
        // damageItemEntry, which hands the check to ItemFilterRules.valid, so an entry that fails
        // that check is not accepted as valid by the spec.
        DAMAGE_ITEM_WHITELIST = s.comment("Player weapons allowed to damage the Architect. Empty allows every"
                + " item. Nonempty permits only matching item IDs, namespace/path wildcards or #item tags."
                + " Example: avaritia:* and avaritia_reborn:* restrict damage to Avaritia gear. Checked against"
                + " the firing weapon for projectiles, not the item held on impact. Blacklist entries take"
                + " priority. Attunement and phase rules still apply. Next hit.")
                .defineListAllowEmpty(List.of("whitelist"), List::of, ArchitectConfig::damageItemEntry);
        DAMAGE_ITEM_BLACKLIST = s.comment("Player weapons forbidden from damaging the Architect, even if whitelisted."
                + " Empty blocks nothing. Accepts item IDs, namespace/path wildcards and #item tags."
                + " Example: minecraft:wooden_sword or avaritia:*. Next hit.")
                .defineListAllowEmpty(List.of("blacklist"), List::of, ArchitectConfig::damageItemEntry);
        s.pop();
        s.push("attunementRitual");
        // The default list comes from AttunementRecipeRules.DEFAULT via a supplier, and each entry
        // is checked by AttunementRecipeRules.valid. That keeps the parsing of the "id xN"
        // offering format in one place.
        ATTUNEMENT_INGREDIENTS = s.comment("Offerings every one of the four pedestals consumes to attune its"
                + " item. Each entry is one offering slot on the pedestal, shown in this order and outlined"
                + " with its item. Write an item ID, then an optional amount: \"minecraft:end_stone x4\" is"
                + " one slot holding four; listing an item several times gives it several slots; no amount"
                + " means 1. Any vanilla or modded item works; press F3+H in game to show item IDs in"
                + " tooltips. #item tags accept any item in that tag. An amount larger than one stack"
                + " continues in the next slot; a pedestal shows at most twelve offering slots. An empty"
                + " list asks for no offerings. The settings menu can also fill this list from your hotbar."
                + " Applies to the next ritual.")
                .defineListAllowEmpty(List.of("ingredients"), () -> AttunementRecipeRules.DEFAULT,
                        AttunementRecipeRules::valid);
        s.pop();
        s.push("balance");
        // These three assignments copy handles rather than defining new keys. The vanilla names
        // therefore read the same settings as HEALTH, LIMB_HEALTH and DPS_CAP, and changing one
        // changes what all three pairs return.
        VANILLA_HEALTH = HEALTH;
        VANILLA_LIMB_HEALTH = LIMB_HEALTH;
        VANILLA_DPS_CAP = DPS_CAP;
        // With the default 1.0, a three-player party gets two extra players' worth of health,
        // which is triple the base. With 0.5, the same party gets double.
        PARTY_HEALTH = s.comment("Additional core/hand HP per extra arena player: 1 = +100%, 0.5 = +50%, 0 = no"
                + " scaling. Frozen per boss; joining never repairs broken hands and leaving never shrinks HP.")
                .defineInRange("healthPerExtraPlayer", 1.0, 0.0, 3.0);
        DAMAGE_MULTIPLIER = s.comment("Multiplies damage from boss mechanics and its combat enemies in both editions."
                + " 0 disables that damage. Takes effect on the next hit; command retaliation is separate.")
                .defineInRange("bossDamageMultiplier", 1.0, 0.0, 5.0);
        HIT_MIN_FRACTION = s.comment("Ordinary light-hit target as a fraction of maximum health. Default 0.25 = one quarter."
                + " Protection IV is the vanilla calibration; shields and absorption can reduce actual health loss."
                + " Instant-kill mechanics and missing-armor pulses are separate. Uses the smaller/larger of the two bounds if reversed.")
                .defineInRange("ordinaryHitMinimumFraction", 0.25, 0.01, 1.0);
        HIT_MAX_FRACTION = s.comment("Ordinary heavy-hit target and maximum loss before absorption, as a fraction of maximum health."
                + " Default one third. Prevents Armor Fracture or missing enchantments from causing huge hits."
                + " Boss and phase damage multipliers scale both targets and this ceiling. Instant-kill mechanics remain lethal.")
                .defineInRange("ordinaryHitMaximumFraction", 1.0 / 3.0, 0.01, 1.0);
        // Defines five keys, phase1DamageMultiplier through phase5DamageMultiplier, each with its
        // own description built from the loop index, and stores them in PHASE_DAMAGE in phase
        // order.
        for (int i = 0; i < 5; i++) {
            PHASE_DAMAGE[i] = s.comment("Additional damage multiplier in phase " + (i + 1)
                            + ". Phase 5 also covers Fire Storm.")
                    .defineInRange("phase" + (i + 1) + "DamageMultiplier", 1.0, 0.0, 5.0);
        }
        // The range 0.5 to 4.0 means recovery can at most be halved or quadrupled from its base
        // length.
        RECOVERY_MULTIPLIER = s.comment("Recovery length between attacks in phases 1-4: lower = more frequent"
                + " attacks. Preserves a minimum grounded melee opening and never accelerates damage relative"
                + " to its telegraph. Next attack. 2026-10-19 difficulty pass: 0.85 (was 1.0).")
                .defineInRange("normalRecoveryMultiplier", 0.85, 0.5, 4.0);
        FINAL_RECOVERY_MULTIPLIER = s.comment("Recovery length in phase 5: lower = more frequent attacks. Does not"
                + " retime cinematics or skill checks. Next attack. 2026-10-20 last stand: 0.85 (was 1.0)"
                + " so phase 5 never leaves a longer opening than phase 4.")
                .defineInRange("desperationRecoveryMultiplier", 0.85, 0.5, 4.0);
        MELEE_DAMAGE = s.comment("Incoming player melee damage against the boss, before its shared cap. Next hit.")
                .defineInRange("meleeDamageMultiplier", 1.0, 0.1, 5.0);
        RANGED_DAMAGE = s.comment("Incoming non-melee damage against the boss, before its shared cap. Next hit.")
                .defineInRange("rangedDamageMultiplier", 1.0, 0.1, 5.0);
        REQUIRE_INFINITY = s.comment("Legacy setting retained for old configs; ignored. Use"
                + " armor.requireSovereignAttunement.").define("requireInfinityArmor", true);
        EQUIPMENT_SEAL = s.comment("Endgame edition only: seal unattuned armor modules and accessories inside a"
                + " living encounter. Set false to allow those modules; existing seals release on the next tick.")
                .define("sealOtherEquipment", true);
        ARMOR_FRACTURE = s.comment("Apply Armor Fracture on failed boss mechanics, in either edition. Disabling"
                + " prevents new applications; cleanse existing fracture normally.")
                .define("armorFracture", true);
        MELEE_FINISH = s.comment("Require melee to break the final armored 20% of each hand. Disabling allows"
                + " ranged-only hand finishes. Next hit.").define("requireMeleeHandFinish", true);
        // Ends balance; the armor section that follows also holds the four slot allowlists built
        // by armorList.
        s.pop();
        s.push("armor");
        REQUIRE_ATTUNEMENT = s.comment("Require Sovereign Attunement on all four worn armor pieces for Solar"
                + " System entry and boss damage, in both editions. Any armor material or mod is accepted."
                + " A personal one-use recovery entry is granted after an admitted arena death. Old Infinity"
                + " requirements and armor allowlists no longer apply.")
                .define("requireSovereignAttunement", true);
        REQUIRE_ALLOWED_ARMOR = s.comment("Legacy setting retained for old configs; ignored. Use"
                + " armor.requireSovereignAttunement.").define("requireAllowedArmor", true);
        MISSING_ARMOR_PENALTY = s.comment("Legacy switch retained for saved configs; no longer applies damage"
                + " for missing equipment. Only fracturePenalty can cause armor exposure, and never during"
                + " Fire Storm.").define("missingArmorPenalty", false);
        FRACTURE_PENALTY = s.comment("Deal armor-exposure damage until Armor Fracture is cleansed, even with"
                + " allowed armor equipped. Disabled during Fire Storm. Uses the fracture grace, pulse damage"
                + " and interval below; refreshing the fracture does not restart its grace.")
                .define("fracturePenalty", true);
        FRACTURE_DAMAGE_PERCENT = s.comment("Percent of current maximum health lost per second from Armor"
                + " Fracture; 5 = 5 percent (1 HP at 20 maximum HP, 250 HP at 5000). Pulse amount scales with"
                + " the pulse interval. Bypasses armor, shields and normal hit cooldowns. 0 disables damage."
                + " Replaces the old fixed-HP missingArmorDamage setting; never damages for missing armor"
                + " alone or during Fire Storm.")
                .defineInRange("fractureDamagePercentPerSecond", 5.0, 0.0, 100.0);
        // 100 ticks is five seconds; 0 makes exposure start at once, and the maximum 12_000 ticks
        // is ten minutes.
        MISSING_ARMOR_GRACE = s.comment("Ticks before a new Armor Fracture begins causing exposure; 100 ="
                + " 5 seconds. No exposure from arena entry or missing armor alone. Fire Storm suspends"
                + " exposure. Refreshing fracture or changing equipment does not renew grace.")
                .defineInRange("missingArmorGraceTicks", 100, 0, 12_000);
        // The lower bound of 5 ticks keeps pulses at no more than four per second; the default 20
        // gives one pulse per second.
        MISSING_ARMOR_INTERVAL = s.comment("Ticks between fracture damage pulses; 20 = one second. Pulse damage"
                + " scales with this interval to maintain the configured percentage per second. First pulse"
                + " starts after the grace period.")
                .defineInRange("missingArmorIntervalTicks", 20, 5, 1200);
        // The edition flag only chooses defaults. In the vanilla-friendly edition each slot starts
        // with netherite pieces (plus the elytra for the chest slot); otherwise every allowlist
        // starts empty.
        boolean friendly = ReleaseEdition.VANILLA_FRIENDLY;
        // armorList attaches the same description and validator to each slot. The key names
        // differ, so the four lists become separate entries under armor.
        ALLOWED_HELMETS = armorList(s, "allowedHelmets",
                friendly ? List.of("minecraft:netherite_helmet") : List.of());
        ALLOWED_CHESTS = armorList(s, "allowedChestPieces",
                friendly ? List.of("minecraft:netherite_chestplate", "minecraft:elytra") : List.of());
        ALLOWED_LEGGINGS = armorList(s, "allowedLeggings",
                friendly ? List.of("minecraft:netherite_leggings") : List.of());
        ALLOWED_BOOTS = armorList(s, "allowedBoots",
                friendly ? List.of("minecraft:netherite_boots") : List.of());
        s.pop();
        s.push("arenaSurvival");
        LIMIT_ARENA_HEALING = s.comment("Limit healing from food and other sources during an active fight."
                + " Includes direct regeneration by armor mods. Normal healing resumes outside the encounter.")
                .define("limitHealing", true);
        // The worked figures follow from the percentage: 1.5 percent of 20 HP is 0.3 HP, and of
        // 5000 HP is 75 HP, per second.
        ARENA_HEAL_PERCENT = s.comment("Maximum healing as a percent of current maximum health per second;"
                + " 1.5 = 1.5 percent (0.3 HP at 20 maximum HP, 75 HP at 5000). Shared across all healing"
                + " sources, including direct regeneration. This is a cap, not automatic healing. Scales with"
                + " the healing interval; 0 prevents healing. Replaces the old fixed-HP healingPerInterval"
                + " setting. 2026-10-19 difficulty pass: 1.5 (was 5): natural regeneration no longer"
                + " out-heals the fight; a full heal takes over a minute.")
                .defineInRange("healingPercentPerSecond", 1.5, 0.0, 100.0);
        // Allowed range 1 to 1200 ticks, which is one tick to one minute per allowance.
        ARENA_HEAL_INTERVAL = s.comment("Ticks per healing allowance. 20 = one second; the allowance scales"
                + " with this interval to maintain the configured percentage per second. Unused allowance does"
                + " not accumulate.")
                .defineInRange("healingIntervalTicks", 20, 1, 1200);
        SUPPRESS_POTIONS = s.comment("Remove and deny beneficial potion effects during active fights except"
                + " Night Vision and this mod's own combat effects (including Armor Fracture). Effects removed"
                + " on entry are not banked for later.").define("suppressPotionEffects", true);
        s.pop();
        s.push("shields");
        SHIELD_VOLLEYS = s.comment("Allow correctly faced shields to block Ashen Volley and Hellfire Salvo bolts."
                + " Other projectiles, beams, ground hazards and trial failures bypass shields. Next hit.")
                .define("blockLightVolleys", true);
        SHIELD_THRUSTS = s.comment("Allow correctly faced shields to block committed sword thrusts, including"
                + " independent hands. Sweeps, overhead blows and Crosscut bypass shields. Next hit.")
                .define("blockSwordThrusts", true);
        SHIELD_SENTINELS = s.comment("Allow correctly faced shields to block the Cinder Sentinel's close-range"
                + " melee strike. Its magic and arena hazards still bypass shields. Next hit.")
                .define("blockSentinelMelee", true);
        // The default 50 ticks is 2.5 seconds of shield cooldown; the maximum 200 ticks is ten
        // seconds.
        SHIELD_DISABLE_TICKS = s.comment("Cooldown applied to the actively raised shield when a heavy unshieldable"
                + " impact hits. 20 ticks = one second; 0 disables cooldown but never makes the impact blockable.")
                .defineInRange("heavyImpactDisableTicks", 50, 0, 200);
        s.pop();
        s.push("trials");
        // The three tithe timing values and the per-player reduction below are combined by
        // titheTicks, which picks the solo time and the floor by edition.
        TITHE_SECONDS = s.comment("Cinder Tithe solo time in seconds, endgame edition. Locks when the trial starts.")
                .defineInRange("cinderTitheSeconds", 15.0, 3.0, 120.0);
        TITHE_VANILLA_SECONDS = s.comment("Legacy rehearsal timing in seconds. The unified encounter uses"
                + " cinderTitheSeconds.").defineInRange("vanillaCinderTitheSeconds", 13.0, 3.0, 120.0);
        TITHE_PARTY_REDUCTION = s.comment("Seconds removed for each extra player, up to four extra players. Set 0 for a fixed timer.")
                .defineInRange("cinderReductionPerPlayer", 1.0, 0.0, 10.0);
        // titheTicks derives the Lite floor from this value as max(1.0, value - 2.5). With the
        // default 11.5, that floor is 9 seconds.
        TITHE_MINIMUM_SECONDS = s.comment("Minimum Cinder Tithe seconds in the endgame edition; the Lite floor is 2.5 seconds shorter. Never extends a shorter solo limit.")
                .defineInRange("cinderMinimumSeconds", 11.5, 3.0, 120.0);
        // Integer input count between 3 and 9, default 5.
        ESCAPE_LENGTH = s.comment("Number of WASD movement inputs needed to escape a ground hand (uses rebound "
                + "movement keys). Wrong input resets and randomizes the sequence. No rhythm deadline. Frozen per grab.")
            .defineInRange("groundHandEscapeInputs", 5, 3, 9);
        // An IntValue in seconds from 0 to 600, so at most ten minutes of enforced Fire Storm.
        FIRE_STORM_MINIMUM = s.comment("Minimum seconds of Fire Storm before a player can finish the core, in"
                + " addition to completing all seals. 0 retains the normal seal-driven duration. Next core hit.")
                .defineInRange("fireStormMinimumSeconds", 0, 0, 600);
        s.pop();

        s.push("exploration");
        // Seconds between 5 and 120, default 20.
        RESTORATION_SECONDS = s.comment("Target rebuild animation time in seconds, after preparation. Frozen when"
                + " repair begins. The camera tracks actual progress; large builds may take longer to respect"
                + " the time budget.").defineInRange("restorationSeconds", 20, 5, 120);
        // A server tick lasts 50 ms at 20 ticks per second, so the default 18 ms leaves most of
        // each tick for other work. The maximum of 30 ms still stays below a full tick.
        REPAIR_BUDGET_MS = s.comment("Maximum milliseconds of block-placement work per server tick during"
                + " restoration. Lower improves responsiveness but can extend the rebuild. Does not reduce"
                + " build detail.").defineInRange("restorationWorkBudgetMillis", 18, 2, 30);
        EXPEDITIONS = s.comment("A player who first reaches the liberated realm after its own five great ruins"
                + " have begun to be restored sets out on an expedition: five great ruins of their own, with"
                + " their own lights, restorations, receiving chamber and bodies, in untouched land about"
                + " 6400 blocks or more from the summit. Players who arrive while an expedition is untouched"
                + " join it. False: newcomers follow the realm's own five; players already on an expedition"
                + " stay on it.").define("expeditions", true);
        CLASSIC_REALM_LAYOUT = s.comment("A world played before v1.18 keeps the classic layout of its realm: its"
                + " land, five great ruins and wayside ruins. A new world draws its realm from the world seed;"
                + " true gives new worlds the classic layout instead. Read only when a world's layout is first"
                + " recorded (world/data/scorchedarchitect_realm_layout.txt); a recorded realm never moves.")
                .define("classicRealmLayout", false);
        // Ends the exploration section after this key, so dropSoulboundItems lives under
        // exploration even though it concerns the fight.
        SOULBOUND_DROPS = s.comment("Force inventory, equipped gear and soulbound items to drop on death inside the"
                + " arena during an active boss fight, even with keepInventory. Outside the arena, before the fight"
                + " and after defeat, normal death rules apply. False disables this override. Existing owed drops"
                + " are still returned.")
                .define("dropSoulboundItems", true);
        s.pop();
        s.push("sovereignEquipment");
        // Weapon values are stored here as plain doubles. The description says equipped gear must
        // be reloaded before a change shows.
        GEAR_SWORD = s.comment("Displayed total attack damage before enchants. Reload/re-equip gear after changing.")
                .defineInRange("greatswordDamage", 96.0, 1.0, 100_000.0);
        GEAR_SCYTHE = s.defineInRange("scytheDamage", 64.0, 1.0, 100_000.0);
        GEAR_SPELL = s.comment("Damage per scepter projectile, not guaranteed total (normal hurt cooldowns apply).")
                .defineInRange("scepterBoltDamage", 48.0, 1.0, 100_000.0);
        // The default 128 multiplies Sovereign damage against the boss only; the range allows 1 to
        // 10_000.
        GEAR_ATTUNEMENT = s.comment("Own Sovereign melee/crescent/scepter damage versus NON-test Architects only."
                + " Applied before guarded damage and the shared DPS cap. Does not affect PvP or other enemies; tune against your pack.")
                .defineInRange("architectAttunementMultiplier", 128.0, 1.0, 10_000.0);
        GEAR_ARMOR_MULTIPLIER = s.comment("Multiplies 34 total armor and 20 total toughness. Vanilla"
                + " attribute caps still apply.")
                .defineInRange("armorStatMultiplier", 1.0, 0.1, 8.0);
        s.pop();
        s.push("augmentLoot");
        // Seven sources each get one chance key. trades defaults to 0.10 and every other source to
        // 0.08. The nested ternary picks one of three descriptions: one for trades, one for
        // fishing, and one shared by the five structure sources.
        for (String source : List.of("nether_fortress", "bastion", "end_city", "desert_temple",
                "jungle_temple", "fishing", "trades")) {
            AUGMENT_LOOT_RATES.put(source, s.comment(source.equals("trades")
                            ? "Chance to replace a generated librarian enchanted-book offer with a generic base"
                            + " augment. 0 disables, 1 guarantees. Existing offers are preserved."
                            : source.equals("fishing")
                            ? "Chance for one additional generic base augment book on an eligible fishing treasure roll;"
                            + " not per cast. 0 disables, 1 guarantees."
                            : "Chance for one additional base augment book in each newly generated matching structure chest."
                            + " 0 disables, 1 guarantees. Existing looted chests are not refilled.")
                    .defineInRange(source, source.equals("trades") ? 0.10 : 0.08, 0.0, 1.0));
        }
        s.pop();
        s.push("augmentSources");
        // Only runes with base() true get a source key. Each default comes from
        // AugmentLootRules.DEFAULTS, and the validator accepts a value only if it is a String
        // contained in AugmentLootRules.SOURCES, so any other text or type fails validation.
        for (AugmentCatalog.Rune rune : AugmentCatalog.ALL_RUNES) {
            if (rune.base()) AUGMENT_SOURCES.put(rune.id(), s.comment(rune.name() + ": generic permits"
                    + " fishing treasure and librarian trades; other choices are exclusive to that structure."
                    + " Choices: generic, nether_fortress, bastion, end_city, desert_temple, jungle_temple,"
                    + " disabled. Reload/restart after editing discovery settings.")
                    .define(rune.id(), AugmentLootRules.DEFAULTS.get(rune.id()),
                            v -> v instanceof String name && AugmentLootRules.SOURCES.contains(name)));
        }
        s.pop();
        // Every server section has been popped by this point, so build() sees a balanced builder.
        SERVER = s.build();

        // A second, independent builder, so that client-only presentation settings never appear in
        // the server spec.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        c.push("accessibility");
        HIDE_CINEMATIC_HUD = c.define("hideHudDuringCinematic", true);
        GLITCH = c.comment("Low-intensity drifting red scanlines; no full-screen strobe.")
                .define("cinematicGlitch", true);
        COMBAT_FOV = c.comment("Small per-attack FOV accents without detaching the camera during dodgeable combat.")
                .define("combatFovAccents", true);
        // 0 turns the decorative debris off; the cap is 64 blocks per visible boss.
        DEBRIS_COUNT = c.comment("Maximum local decorative debris blocks per visible boss. 0 disables them"
                + " without hiding attack warnings.").defineInRange("debrisBlocks", 36, 0, 64);
        RESTORATION_CAMERA = c.comment("Detach the camera while a ruin rebuilds. Turning this off does not stop reconstruction.").define("restorationCamera", true);
        DISCOVERY_CAMERA = c.comment("Detach the camera when discovering a Dimmed Star.").define("discoveryCamera", true);
        ARRIVAL_CAMERA = c.comment("Detach the camera for the Scorched Solar System arrival; the arrival animation still runs.").define("arrivalCamera", true);
        SHIELD_CUES = c.comment("Show contextual BLOCK / DODGE instructions during combat when carrying a shield."
                + " Guardable volleys have pale sparks; other hazards remain dodge-only.").define("shieldCues", true);
        SHOW_HP = c.define("showNumericBossHealth", false);
        CAMERA = c.comment("Detached cinematic camera: captured victims, and (v1.9) a few seconds for every fighter on"
                + " the enrage roar and the first Colossus Leap. Original perspective is restored afterward."
                + " F8 skips the camera, not the mechanic. Disable for motion sensitivity.").define("cinematicCamera", true);
        // Shake strength is a fraction from 0.0 to 1.0 with no description; 0 turns the shake off.
        SHAKE = c.defineInRange("screenShakeStrength", 0.30, 0.0, 1.0);
        MUSIC = c.define("phaseMusic", true);
        MUSIC_VOLUME = c.comment("Encounter score level before Minecraft's Master and Music sliders. 1.0 is full level;"
                + " device reconnects restart the current track with a fade.").defineInRange("phaseMusicVolume", 1.0, 0.0, 1.0);
        THERMAL_SHADER = c.comment("Owned world post-processing. F9 toggles/retries. Oculus/Iris use the particle/fog fallback; other camera post-effects are not overwritten.")
                .define("thermalPostShader", true);
        SAFE_GUIDANCE = c.comment("Legacy setting retained for config compatibility; v0.10 no longer draws cyan safe cells.").define("safeAreaGuidance", false);
        SHADER_SKY_BRIDGE = c.comment("World-anchored procedural sky with smooth clouds and nebulae, composed"
                + " after vanilla or Oculus/Iris rendering. Preserves terrain and held-item silhouettes."
                + " Disable for the legacy texture sky.").define("externalShaderSkyBridge", true);
        GROUND_STRESS = c.comment("Shader fissures mark threatened floor; not a safety map. Boundary tells remain if disabled or unavailable.").define("groundStressShader", true);
        GROUND_CHIPS = c.comment("Read-only lifted floor chips per client, 0 disables cosmetic deformation.").defineInRange("groundDeformationBlocks", 48, 0, 96);
        CUSTOM_BAR = c.define("customBossBar", true);
        SOULS_HUD = c.comment("Boss-fight presentation: wide bar at the top with a delayed damage ghost, posture and"
                + " rage meters, limb pips and a small state label (no centre-screen banners); attack names and"
                + " dodge hints are hidden (skill-check instructions stay). Disable for the original bar with cues.").define("soulsPresentation", true);
        HIT_FEEDBACK = c.comment("White hit flash, sparks, a small camera punch and a ring when your melee lands on"
                + " the Architect.").define("meleeHitFeedback", true);
        c.pop();
        // Stays open until the last pop, so the exposure, lighting and nova keys all sit under
        // finalWorldEffects.
        c.push("finalWorldEffects");
        EXTERNAL_FINAL_POST = c.comment("Process the final world image after an external shader pack; disable if your pack conflicts.").define("externalShaderPost", true);
        ARENA_EXPOSURE = c.comment("Dimension-only final-image exposure. No global gamma or shader-pack settings are changed.").defineInRange("arenaExposure", 1.18, 0.65, 2.5);
        ITERATION_COMBAT_LIGHT = c.comment("IterationT arena skylight multiplier during an active fight only. 1 restores the old lighting; post-boss and other shader packs are unaffected.").defineInRange("iterationCombatLighting", 3.5, 1.0, 8.0);
        // Nested section: the three keys below become finalWorldEffects.kappaLighting.*, and the
        // pop right after them returns to finalWorldEffects before supernovaStrength.
        c.push("kappaLighting");
        KAPPA_BRIGHTNESS = c.comment("Kappa 5.3 brightness in this dimension only. Exposure stays stable while looking at attacks or dark terrain. Updates immediately; does not change the skybox.").defineInRange("brightness", 1.0, 0.25, 2.5);
        KAPPA_FILL = c.comment("Kappa 5.3 soft fill lighting for readable boss shapes and shadowed masonry. Preserves material shading and ambient occlusion.").defineInRange("shadowFill", 1.0, 0.25, 3.0);
        KAPPA_HAZE = c.comment("Kappa 5.3 atmospheric haze density in this dimension. 0 clears air fog, 1 uses the pack's density. Water and lava immersion fog are preserved.").defineInRange("hazeDensity", 0.12, 0.0, 1.0);
        c.pop();
        NOVA_STRENGTH = c.comment("Smooth one-shot nova whiteout/distortion; set to zero to reduce bright cinematic effects.").defineInRange("supernovaStrength", 1.0, 0.0, 1.0);
        c.pop();
        CLIENT = c.build();
    }

    /**
     * Shared definer for the four armor slots. It adds one description and the armorEntry
     * validator, and it supplies the given defaults lazily through a lambda.
     */
    private static ModConfigSpec.ConfigValue<List<? extends String>> armorList(
            ModConfigSpec.Builder s, String name, List<String> defaults) {
        return s.comment("Allowed item IDs or #item-tag IDs for this slot. Comma-separated in the menu; TOML"
                + " array in files. Empty keeps the slot defaults, not any armor. Up to 24 entries.")
                .defineListAllowEmpty(List.of(name), () -> defaults, ArchitectConfig::armorEntry);
    }

    /**
     * Accepts only strings of at most 160 characters. A leading "#" (tag form) is removed before
     * parsing, and the remaining id must contain a colon and parse as an Identifier. For example,
     * "#minecraft:foo" is checked as "minecraft:foo" and passes, while "stone" fails because it
     * has no colon. Non-string values are rejected.
     */
    public static boolean armorEntry(Object value) {
        if (!(value instanceof String text) || text.length() > 160) return false;
        String id = text.startsWith("#") ? text.substring(1) : text;
        return id.contains(":") && Identifier.tryParse(id) != null;
    }

    /**
     * Kept as a method reference target for the damage-item lists, so that their rules stay in
     * ItemFilterRules.
     */
    public static boolean damageItemEntry(Object value) {
        return ItemFilterRules.valid(value);
    }

    /**
     * Private and empty, so the class serves only as a holder for static handles and helpers.
     */
    private ArchitectConfig() {
    }

    /** Boss damage multiplier combined with the multiplier of the given phase (0-based, clamped to 0-4). */
    public static double outgoingDamage(int stage) {
        // Clamping keeps the index inside the array. Stage 7 reads phase 5, and stage -1 reads
        // phase 1. With a boss multiplier of 1.5 and a phase factor of 2.0, the result is 3.0.
        return DAMAGE_MULTIPLIER.get() * PHASE_DAMAGE[Math.max(0, Math.min(4, stage))].get();
    }

    /** Cinder Tithe length in ticks for the given party size, never below the configured minimum. */
    public static int titheTicks(int players, boolean vanilla) {
        // Picks the solo time by edition: the vanilla path uses the legacy rehearsal seconds, and
        // the other path uses the endgame seconds.
        double solo = vanilla ? TITHE_VANILLA_SECONDS.get() : TITHE_SECONDS.get();
        // The vanilla floor is the configured minimum less 2.5 seconds, but never under 1 second;
        // the endgame floor is the minimum itself.
        double floor = vanilla ? Math.max(1.0, TITHE_MINIMUM_SECONDS.get() - 2.5) : TITHE_MINIMUM_SECONDS.get();
        // Keeps the floor from raising a short solo time. With solo 5 s and a minimum of 11.5 s,
        // the floor becomes 5 s, so the result is 5 s instead of 11.5 s.
        floor = Math.min(solo, floor);
        // The player count is clamped to 1..5, so at most four extra players reduce the time. With
        // the endgame defaults (solo 15, reduction 1) and three players, this is 15 - 1 × 2 = 13
        // s. With eight players it is 15 - 4 = 11 s, and with zero players it is 15 s.
        double seconds = solo - TITHE_PARTY_REDUCTION.get() * (Math.max(1, Math.min(5, players)) - 1);
        // Applies the floor, then converts to ticks. Three players give max(11.5, 13) = 13 s,
        // which is 260 ticks. Eight players give max(11.5, 11) = 11.5 s, which is 230 ticks.
        return (int) Math.round(20.0 * Math.max(floor, seconds));
    }

    /**
     * Turning off the master cinematic camera disables every kind. Restoration, star-discovery and
     * arrival kinds each need their own switch as well, and any other kind falls to the default
     * branch, which allows it.
     */
    public static boolean cameraAllowed(CinematicKind kind) {
        if (!CAMERA.get()) return false;
        return switch (kind) {
            case RESTORATION -> RESTORATION_CAMERA.get();
            case STAR_ONE, STAR_TWO, STAR_THREE, STAR_FOUR, STAR_FIVE, STARS_COMPLETE -> DISCOVERY_CAMERA.get();
            case GROUND_ARRIVAL, ARENA_ARRIVAL, PORTAL_ARRIVAL -> ARRIVAL_CAMERA.get();
            default -> true;
        };
    }

    /** Rehearsal rules when vanilla test mode is on outside the vanilla-friendly edition, otherwise combat rules. */
    public static EncounterRules rules() {
        // The vanilla-friendly edition always gets combatRules, whatever VANILLA_TEST holds. Only
        // the other edition switches to EncounterRules.testing() when test mode is on.
        return ReleaseEdition.VANILLA_FRIENDLY || !VANILLA_TEST.get()
                ? combatRules() : EncounterRules.testing();
    }

    public static EncounterRules combatRules() {
        // Reads both health handles once, so the cap on the next line compares values from the
        // same moment.
        double health = HEALTH.get(), limb = LIMB_HEALTH.get();
        // Hand health is capped at core health. With the defaults 1200 and 260, the hands keep
        // 260, but with a core of 100 and hands of 260, the hands get 100. The last three
        // arguments are fixed literals and are not read from config.
        return new EncounterRules(health, Math.min(health, limb), DPS_CAP.get(),
                0.35, 2, true);
    }
}
