/*
 * Holds a fixed catalog of bow and sword runes, each identified by a bit mask, and combines or
 * breaks them apart by mask arithmetic. A rune's mask marks which of its family's ten single-bit
 * base runes it stands for. A multi-bit rune exists only where the catalog lists that exact union.
 * byMask and byId scan the list in order; fuse joins two disjoint same-family runes by looking up
 * their union, and merge uses valid, mask, byMask and repeated fuse calls to reduce a collection
 * to fewer runes. split goes the other way, and strength scores a collection by how many of its
 * runes are combinations.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fusion, validation and lookup compare runes only by family and mask, except byId, which matches
 * on id; name, description, home and secret play no part in the logic here.
 */
public final class AugmentCatalog {
    /**
     * Runes of different families never combine, because fuse and valid both reject a mix of
     * families.
     */
    public enum Family { BOW, SWORD }
    /**
     * 0x03ff sets bits 0 through 9, the union of the ten single-bit masks that each family uses in
     * ALL_RUNES.
     */
    public static final int ALL = 0x03ff;

    /**
     * mask is a bit set over the family's ten base bits. home is 0 to 4 on every single-bit entry
     * in the list and -1 on every multi-bit entry, and secret is true on exactly the four-bit
     * entries. Bow and sword runes reuse the same masks, so family and mask together identify a
     * rune.
     */
    public record Rune(String id, Family family, int mask, String name, String description, int home, boolean secret) {
        /**
         * True when exactly one bit is set: mask 1 << 3 is base, while (1 << 0) | (1 << 3) has
         * bitCount 2 and is not. A mask of 0 would also not count as base.
         */
        public boolean base() { return Integer.bitCount(mask) == 1; }
    }

    /**
     * Order matters, because byId and byMask return the first match, so a later entry with a
     * repeated id or a repeated family-and-mask pair would never be found. Each family has its ten
     * single-bit runes, one rune for every one of the 45 two-bit combinations, no three-bit masks
     * and eight four-bit secret runes, 63 per family. List.of makes the list unmodifiable.
     */
    public static final List<Rune> ALL_RUNES = List.of(
            new Rune("eventide_repeater", Family.BOW, 1 << 0, "Eventide Repeater", "Sustained automatic fire with a controlled, even cadence.", 0, false),
            new Rune("astral_lance", Family.BOW, 1 << 1, "Astral Lance", "Charged shots pierce enemies along a narrow line.", 2, false),
            new Rune("falling_constellation", Family.BOW, 1 << 2, "Falling Constellation", "Designate a location for an overhead volley.", 2, false),
            new Rune("binary_stars", Family.BOW, 1 << 3, "Binary Stars", "Mark an enemy; a follow-up hit consumes the mark.", 3, false),
            new Rune("twin_eclipse", Family.BOW, 1 << 4, "Twin Eclipse", "Two curved projectiles converge at the aimed point.", 3, false),
            new Rune("echo_string", Family.BOW, 1 << 5, "Echo String", "A spectral afterimage repeats the shot after a delay.", 4, false),
            new Rune("comet_rider", Family.BOW, 1 << 6, "Comet Rider", "Converts shot recoil into directional movement.", 1, false),
            new Rune("solar_fuse", Family.BOW, 1 << 7, "Solar Fuse", "Impacts plant a short-lived charge that detonates.", 0, false),
            new Rune("seeking_choir", Family.BOW, 1 << 8, "Seeking Choir", "Automatically aims and homes toward nearby hostile mobs within line of sight.", 4, false),
            new Rune("horizon_severance", Family.BOW, 1 << 9, "Horizon Severance", "Release a broad traveling crescent.", 1, false),

            new Rune("pulsar_drill", Family.BOW, (1 << 0) | (1 << 1), "Pulsar Drill", "Rapid piercing pulses reward keeping enemies lined up.", -1, false),
            new Rune("starfall_barrage", Family.BOW, (1 << 0) | (1 << 2), "Starfall Barrage", "Maintain a moving marker to call down staggered overhead bursts.", -1, false),
            new Rune("resonance_engine", Family.BOW, (1 << 0) | (1 << 3), "Resonance Engine", "A sequence of bolts builds and consumes a stellar mark.", -1, false),
            new Rune("binary_battery", Family.BOW, (1 << 0) | (1 << 4), "Binary Battery", "Alternating bolts finish each burst with a converging pair.", -1, false),
            new Rune("afterimage_arsenal", Family.BOW, (1 << 0) | (1 << 5), "Afterimage Arsenal", "A spectral bow repeats a shortened burst during the firing pause.", -1, false),
            new Rune("redshift_drive", Family.BOW, (1 << 0) | (1 << 6), "Redshift Drive", "Rhythmic bursts produce spaced, controlled recoil boosts.", -1, false),
            new Rune("solar_battery", Family.BOW, (1 << 0) | (1 << 7), "Solar Battery", "Bolts feed one shared charge that detonates after the burst.", -1, false),
            new Rune("pursuit_battery", Family.BOW, (1 << 0) | (1 << 8), "Pursuit Battery", "Short guided bursts track a maintained visible target lock.", -1, false),
            new Rune("razor_tempest", Family.BOW, (1 << 0) | (1 << 9), "Razor Tempest", "Alternating crescent flurries are separated by deliberate recovery beats.", -1, false),

            new Rune("heavenly_spear", Family.BOW, (1 << 1) | (1 << 2), "Heavenly Spear", "Overhead lances plunge through enemies in the designated area.", -1, false),
            new Rune("resonant_needle", Family.BOW, (1 << 1) | (1 << 3), "Resonant Needle", "A first lance marks its target; an accurate follow-up releases a stronger piercing strike.", -1, false),
            new Rune("eclipse_drill", Family.BOW, (1 << 1) | (1 << 4), "Eclipse Drill", "Two spiraling lances converge and continue as one piercing shot.", -1, false),
            new Rune("double_horizon", Family.BOW, (1 << 1) | (1 << 5), "Double Horizon", "A delayed spectral lance repeats the original firing corridor.", -1, false),
            new Rune("recoil_lance", Family.BOW, (1 << 1) | (1 << 6), "Recoil Lance", "A heavy piercing shot delivers a controlled backward boost.", -1, false),
            new Rune("sunpiercer", Family.BOW, (1 << 1) | (1 << 7), "Sunpiercer", "Pierced enemies receive charges that erupt along the lance path.", -1, false),
            new Rune("guiding_lance", Family.BOW, (1 << 1) | (1 << 8), "Guiding Lance", "A guided approach straightens into a committed piercing pass.", -1, false),
            new Rune("horizon_guillotine", Family.BOW, (1 << 1) | (1 << 9), "Horizon Guillotine", "The lance unfolds into a cutting crescent after its first impact.", -1, false),

            new Rune("falling_verdict", Family.BOW, (1 << 2) | (1 << 3), "Falling Verdict", "An opening volley marks targets for a concentrated follow-up.", -1, false),
            new Rune("meteor_twins", Family.BOW, (1 << 2) | (1 << 4), "Meteor Twins", "Paired diagonal projectiles converge inside the targeting circle.", -1, false),
            new Rune("echoing_firmament", Family.BOW, (1 << 2) | (1 << 5), "Echoing Firmament", "A weaker constellation follows the first after a readable delay.", -1, false),
            new Rune("cometfall", Family.BOW, (1 << 2) | (1 << 6), "Cometfall", "A targeted overhead volley accompanies a controlled retreat.", -1, false),
            new Rune("meteor_furnace", Family.BOW, (1 << 2) | (1 << 7), "Meteor Furnace", "Falling projectiles embed charges before staggered eruptions.", -1, false),
            new Rune("celestial_hunt", Family.BOW, (1 << 2) | (1 << 8), "Celestial Hunt", "A targeting circle follows a visible lock, then settles before impact.", -1, false),
            new Rune("crescent_rain", Family.BOW, (1 << 2) | (1 << 9), "Crescent Rain", "Descending crescent blades sweep the marked area at alternating angles.", -1, false),

            new Rune("twin_verdict", Family.BOW, (1 << 3) | (1 << 4), "Twin Verdict", "The leading projectile marks; its partner consumes the mark.", -1, false),
            new Rune("reverberation", Family.BOW, (1 << 3) | (1 << 5), "Reverberation", "The original marks the target and its delayed echo consumes the mark.", -1, false),
            new Rune("marked_retreat", Family.BOW, (1 << 3) | (1 << 6), "Marked Retreat", "Mark and retreat, then land a stronger follow-up.", -1, false),
            new Rune("delayed_supernova", Family.BOW, (1 << 3) | (1 << 7), "Delayed Supernova", "A stellar mark charges visibly; a second hit can detonate it early.", -1, false),
            new Rune("pursuit_brand", Family.BOW, (1 << 3) | (1 << 8), "Pursuit Brand", "A mark becomes a temporary guidance point for subsequent shots.", -1, false),
            new Rune("execution_arc", Family.BOW, (1 << 3) | (1 << 9), "Execution Arc", "Crescents leave marks for focused secondary cuts; no automatic execution.", -1, false),

            new Rune("parallax_quartet", Family.BOW, (1 << 4) | (1 << 5), "Parallax Quartet", "A converging pair is followed by a weaker spectral pair.", -1, false),
            new Rune("splitstream", Family.BOW, (1 << 4) | (1 << 6), "Splitstream", "Side-launched projectiles converge while the shooter retreats.", -1, false),
            new Rune("sunburst_mirror", Family.BOW, (1 << 4) | (1 << 7), "Sunburst Mirror", "Nearby twin charges merge into one stronger detonation.", -1, false),
            new Rune("gemini_pursuit", Family.BOW, (1 << 4) | (1 << 8), "Gemini Pursuit", "Two projectiles approach a visible locked enemy from different sides.", -1, false),
            new Rune("convergent_razor", Family.BOW, (1 << 4) | (1 << 9), "Convergent Razor", "Crossing crescents concentrate their force at the intersection.", -1, false),

            new Rune("phantom_wake", Family.BOW, (1 << 5) | (1 << 6), "Phantom Wake", "A spectral bow fires from the position the shooter just left.", -1, false),
            new Rune("afterburn", Family.BOW, (1 << 5) | (1 << 7), "Afterburn", "An echo strengthens and accelerates the original shot's solar charge.", -1, false),
            new Rune("choir_of_echoes", Family.BOW, (1 << 5) | (1 << 8), "Choir of Echoes", "The delayed echo corrects toward the same target's new position.", -1, false),
            new Rune("returning_horizon", Family.BOW, (1 << 5) | (1 << 9), "Returning Horizon", "A spectral return crescent retraces the unobstructed flight corridor.", -1, false),

            new Rune("recoil_sun", Family.BOW, (1 << 6) | (1 << 7), "Recoil Sun", "A retreating shot plants a delayed solar charge.", -1, false),
            new Rune("comet_hound", Family.BOW, (1 << 6) | (1 << 8), "Comet Hound", "A backward boost preserves the established target lock.", -1, false),
            new Rune("crescent_reversal", Family.BOW, (1 << 6) | (1 << 9), "Crescent Reversal", "A broad advancing crescent accompanies a sharp retreat.", -1, false),

            new Rune("hunting_ember", Family.BOW, (1 << 7) | (1 << 8), "Hunting Ember", "A slower guided charge attaches before detonating.", -1, false),
            new Rune("scorching_horizon", Family.BOW, (1 << 7) | (1 << 9), "Scorching Horizon", "A crescent leaves suspended embers that erupt after it passes.", -1, false),
            new Rune("moonchaser", Family.BOW, (1 << 8) | (1 << 9), "Moonchaser", "A broad crescent gradually curves toward a visible target.", -1, false),

            new Rune("redshift_engine", Family.BOW, (1 << 0) | (1 << 4) | (1 << 5) | (1 << 6), "Redshift Engine", "Four spectral firing points alternate coordinated volleys and controlled recoil.", -1, true),
            new Rune("astral_tribunal", Family.BOW, (1 << 2) | (1 << 3) | (1 << 5) | (1 << 8), "Astral Tribunal", "Designated targets receive an opening mark and a delayed overhead judgment.", -1, true),
            new Rune("black_sun_crucible", Family.BOW, (1 << 1) | (1 << 3) | (1 << 7) | (1 << 9), "Black Sun Crucible", "A charged black star ruptures into cutting rays and a final solar burst.", -1, true),
            new Rune("parallax_storm", Family.BOW, (1 << 2) | (1 << 4) | (1 << 5) | (1 << 9), "Parallax Storm", "A tilted blade formation sweeps downward, then returns at reduced strength.", -1, true),
            new Rune("comet_harpoon", Family.BOW, (1 << 1) | (1 << 6) | (1 << 7) | (1 << 8), "Comet Harpoon", "A guided spear embeds; releasing its tether drives a retreat and detonation.", -1, true),
            new Rune("eclipse_loom", Family.BOW, (1 << 0) | (1 << 4) | (1 << 8) | (1 << 9), "Eclipse Loom", "Alternating guided blades trace a lattice and finish with a concentrated cross-cut.", -1, true),
            new Rune("starforged_heart", Family.BOW, (1 << 0) | (1 << 2) | (1 << 4) | (1 << 7), "Starforged Heart", "Feed a suspended molten star, then release it as one heavy meteor.", -1, true),
            new Rune("last_light", Family.BOW, (1 << 1) | (1 << 3) | (1 << 5) | (1 << 6), "Last Light", "A marked retreat leaves a spectral bow for a synchronized intersecting-lance attack.", -1, true),

            new Rune("ember_rhythm", Family.SWORD, 1 << 0, "Ember Rhythm", "Well-timed full-strength hits build a three-strike combination.", 0, false),
            new Rune("rift_step", Family.SWORD, 1 << 1, "Rift Step", "Use to rift-step up to ten blocks along clear ground, preparing the next slash.", 2, false),
            new Rune("sundering_edge", Family.SWORD, 1 << 2, "Sundering Edge", "Repeated accurate hits weaken ordinary enemies' armor briefly.", 1, false),
            new Rune("gravitic_cleave", Family.SWORD, 1 << 3, "Gravitic Cleave", "A full-strength sweep draws nearby ordinary enemies toward the cut.", 2, false),
            new Rune("phantom_cut", Family.SWORD, 1 << 4, "Phantom Cut", "A delayed afterimage repeats a portion of a landed slash.", 4, false),
            new Rune("cinder_brand", Family.SWORD, 1 << 5, "Cinder Brand", "Consecutive hits prime a mark, then ignite it with a finishing strike.", 0, false),
            new Rune("sovereign_guard", Family.SWORD, 1 << 6, "Sovereign Guard", "Classic sword combat: hold use to block frontal attacks; left-click strikes have no attack recharge.", 1, false),
            new Rune("comet_descent", Family.SWORD, 1 << 7, "Comet Descent", "Use while airborne to commit to a downward strike and landing shockwave.", 3, false),
            new Rune("dawn_siphon", Family.SWORD, 1 << 8, "Dawn Siphon", "A completed melee combination returns a limited ember of healing.", 4, false),
            new Rune("horizon_rend", Family.SWORD, 1 << 9, "Horizon Rend", "Use to send a short-range cutting wave forward; it counts as ranged damage.", 3, false),

            new Rune("flashfire_waltz", Family.SWORD, (1 << 0) | (1 << 1), "Flashfire Waltz", "Timed combinations shorten the recovery of a clear-ground dash.", -1, false),
            new Rune("furnace_cadence", Family.SWORD, (1 << 0) | (1 << 2), "Furnace Cadence", "The third clean strike drives a stronger armor-weakening blow.", -1, false),
            new Rune("vortex_rhythm", Family.SWORD, (1 << 0) | (1 << 3), "Vortex Rhythm", "The final combo sweep gathers nearby enemies before the cut.", -1, false),
            new Rune("echo_waltz", Family.SWORD, (1 << 0) | (1 << 4), "Echo Waltz", "A completed combination produces one delayed spectral finisher.", -1, false),
            new Rune("kindling_refrain", Family.SWORD, (1 << 0) | (1 << 5), "Kindling Refrain", "Timed hits build a brand that the final strike detonates.", -1, false),
            new Rune("sovereign_tempo", Family.SWORD, (1 << 0) | (1 << 6), "Sovereign Tempo", "A successful timed guard primes the next combination's finisher.", -1, false),
            new Rune("meteor_cadence", Family.SWORD, (1 << 0) | (1 << 7), "Meteor Cadence", "An aerial finisher turns accumulated combo momentum into a landing pulse.", -1, false),
            new Rune("dawn_chorus", Family.SWORD, (1 << 0) | (1 << 8), "Dawn Chorus", "Completing a clean combination releases a bounded healing ember.", -1, false),
            new Rune("rending_refrain", Family.SWORD, (1 << 0) | (1 << 9), "Rending Refrain", "The third full-strength strike launches a short-range cutting wave.", -1, false),

            new Rune("riftbreaker", Family.SWORD, (1 << 1) | (1 << 2), "Riftbreaker", "A dash primes the next accurate hit to weaken armor.", -1, false),
            new Rune("gravity_slip", Family.SWORD, (1 << 1) | (1 << 3), "Gravity Slip", "A clear-ground dash ends with a short inward sweeping cut.", -1, false),
            new Rune("phantom_passage", Family.SWORD, (1 << 1) | (1 << 4), "Phantom Passage", "An afterimage repeats the slash from the position just vacated.", -1, false),
            new Rune("scorchstep", Family.SWORD, (1 << 1) | (1 << 5), "Scorchstep", "A dash primes the next melee hit to leave a faster-burning brand.", -1, false),
            new Rune("royal_reversal", Family.SWORD, (1 << 1) | (1 << 6), "Royal Reversal", "A well-timed guard opens a brief window for a controlled counter-dash.", -1, false),
            new Rune("falling_rift", Family.SWORD, (1 << 1) | (1 << 7), "Falling Rift", "An airborne use commits to a diagonal descent and focused landing strike.", -1, false),
            new Rune("dawnstride", Family.SWORD, (1 << 1) | (1 << 8), "Dawnstride", "A hit after a dash returns a small healing ember, with a recovery interval.", -1, false),
            new Rune("rift_horizon", Family.SWORD, (1 << 1) | (1 << 9), "Rift Horizon", "A dash leaves a short-range cutting wave along the original attack direction.", -1, false),

            new Rune("gravity_breaker", Family.SWORD, (1 << 2) | (1 << 3), "Gravity Breaker", "A heavy cleave weakens the armor of ordinary enemies it gathers.", -1, false),
            new Rune("fractured_reflection", Family.SWORD, (1 << 2) | (1 << 4), "Fractured Reflection", "A delayed spectral strike follows an armor-weakening hit.", -1, false),
            new Rune("searing_fault", Family.SWORD, (1 << 2) | (1 << 5), "Searing Fault", "A brand detonating on a weakened target delivers a stronger local burst.", -1, false),
            new Rune("iron_verdict", Family.SWORD, (1 << 2) | (1 << 6), "Iron Verdict", "A timed guard primes a concentrated armor-weakening counterstrike.", -1, false),
            new Rune("faultline_descent", Family.SWORD, (1 << 2) | (1 << 7), "Faultline Descent", "A downward strike applies armor pressure to enemies near its landing.", -1, false),
            new Rune("tempered_dawn", Family.SWORD, (1 << 2) | (1 << 8), "Tempered Dawn", "Finishing a combination against a weakened enemy returns a bounded healing ember.", -1, false),
            new Rune("breach_wave", Family.SWORD, (1 << 2) | (1 << 9), "Breach Wave", "A cutting wave carries reduced armor pressure; it remains ranged damage.", -1, false),

            new Rune("spectral_undertow", Family.SWORD, (1 << 3) | (1 << 4), "Spectral Undertow", "A gathering cleave is followed by a delayed spectral sweep.", -1, false),
            new Rune("cinder_vortex", Family.SWORD, (1 << 3) | (1 << 5), "Cinder Vortex", "A gathering sweep brings ordinary enemies toward a branded target before ignition.", -1, false),
            new Rune("sentinel_vortex", Family.SWORD, (1 << 3) | (1 << 6), "Sentinel Vortex", "A timed guard primes the next inward sweep without moving bosses.", -1, false),
            new Rune("gravity_well", Family.SWORD, (1 << 3) | (1 << 7), "Gravity Well", "A committed descent gathers nearby ordinary enemies toward the landing pulse.", -1, false),
            new Rune("dawnwell", Family.SWORD, (1 << 3) | (1 << 8), "Dawnwell", "A completed gathering combination returns one healing ember, not one per enemy.", -1, false),
            new Rune("gravity_crescent", Family.SWORD, (1 << 3) | (1 << 9), "Gravity Crescent", "A short-range wave nudges ordinary enemies inward along its path.", -1, false),

            new Rune("haunting_brand", Family.SWORD, (1 << 4) | (1 << 5), "Haunting Brand", "A delayed cut advances the original strike's brand without duplicating detonations.", -1, false),
            new Rune("phantom_sentinel", Family.SWORD, (1 << 4) | (1 << 6), "Phantom Sentinel", "A successful guard creates one delayed spectral countercut.", -1, false),
            new Rune("afterfall", Family.SWORD, (1 << 4) | (1 << 7), "Afterfall", "A spectral landing pulse follows the first at reduced strength.", -1, false),
            new Rune("dawn_reflection", Family.SWORD, (1 << 4) | (1 << 8), "Dawn Reflection", "A completed spectral combination returns one bounded healing ember.", -1, false),
            new Rune("echoing_horizon", Family.SWORD, (1 << 4) | (1 << 9), "Echoing Horizon", "A weaker cutting wave follows the first along its clear corridor.", -1, false),

            new Rune("ashen_verdict", Family.SWORD, (1 << 5) | (1 << 6), "Ashen Verdict", "A timed guard primes the next strike to ignite an existing brand.", -1, false),
            new Rune("falling_pyre", Family.SWORD, (1 << 5) | (1 << 7), "Falling Pyre", "A descent detonates nearby brands in one shared landing burst.", -1, false),
            new Rune("phoenix_ember", Family.SWORD, (1 << 5) | (1 << 8), "Phoenix Ember", "A completed brand sequence returns a healing ember after its burst.", -1, false),
            new Rune("burning_horizon", Family.SWORD, (1 << 5) | (1 << 9), "Burning Horizon", "A cutting wave carries a reduced brand that a melee hit can consume.", -1, false),

            new Rune("skyward_bastion", Family.SWORD, (1 << 6) | (1 << 7), "Skyward Bastion", "An airborne brace transitions into a controlled downward counterstrike.", -1, false),
            new Rune("dawnwarden", Family.SWORD, (1 << 6) | (1 << 8), "Dawnwarden", "A timed blockable guard returns a small healing ember on a successful counterhit.", -1, false),
            new Rune("sovereign_crescent", Family.SWORD, (1 << 6) | (1 << 9), "Sovereign Crescent", "A successful guard primes a short-range crescent counterattack.", -1, false),

            new Rune("dawnfall", Family.SWORD, (1 << 7) | (1 << 8), "Dawnfall", "A successful landing strike returns one healing ember regardless of targets hit.", -1, false),
            new Rune("falling_horizon", Family.SWORD, (1 << 7) | (1 << 9), "Falling Horizon", "A landing strike releases a low outward cutting wave.", -1, false),
            new Rune("dawns_edge", Family.SWORD, (1 << 8) | (1 << 9), "Dawn's Edge", "A melee combination strengthens the next wave and returns a limited healing ember.", -1, false),

            new Rune("ashen_tempest", Family.SWORD, (1 << 0) | (1 << 1) | (1 << 3) | (1 << 4), "Ashen Tempest", "A controlled dash begins a three-beat combination; a spectral sweep closes the sequence.", -1, true),
            new Rune("cinder_tribunal", Family.SWORD, (1 << 2) | (1 << 4) | (1 << 5) | (1 << 6), "Cinder Tribunal", "A timed guard primes a marked target for an armor-weakening strike and delayed spectral judgment.", -1, true),
            new Rune("falling_sovereign", Family.SWORD, (1 << 1) | (1 << 3) | (1 << 6) | (1 << 7), "Falling Sovereign", "An airborne brace commits to a diving strike, an inward gathering pulse and a grounded countercut.", -1, true),
            new Rune("dawn_requiem", Family.SWORD, (1 << 0) | (1 << 4) | (1 << 8) | (1 << 9), "Dawn Requiem", "A completed melee combination releases spectral crescents and one bounded healing ember.", -1, true),
            new Rune("faultline_eclipse", Family.SWORD, (1 << 2) | (1 << 3) | (1 << 7) | (1 << 9), "Faultline Eclipse", "A heavy landing sends short-range faultline waves through gathered ordinary enemies.", -1, true),
            new Rune("phoenix_reversal", Family.SWORD, (1 << 1) | (1 << 5) | (1 << 6) | (1 << 8), "Phoenix Reversal", "Guard, reposition and ignite a marked enemy; completing the counter sequence restores a limited ember.", -1, true),
            new Rune("spectral_cataclysm", Family.SWORD, (1 << 4) | (1 << 5) | (1 << 7) | (1 << 9), "Spectral Cataclysm", "A branded downward strike leaves a delayed spectral landing cut and an outward burning wave.", -1, true),
            new Rune("kingbreaker", Family.SWORD, (1 << 0) | (1 << 1) | (1 << 2) | (1 << 6), "Kingbreaker", "Timed guards and deliberate dashes build a three-strike armor-breaking counter combination.", -1, true)
    );

    /**
     * Linear scan in list order that returns null when no id matches. A null id matches nothing,
     * since equals(null) is false.
     */
    public static Rune byId(String id) { return ALL_RUNES.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null); }
    /**
     * Both family and mask must match exactly. A mask the catalog lacks, such as any three-bit
     * union, yields null rather than an exception, and fuse and merge rely on that null to mean
     * the pair cannot combine.
     */
    public static Rune byMask(Family family, int mask) {
        return ALL_RUNES.stream().filter(r -> r.family() == family && r.mask() == mask).findFirst().orElse(null);
    }
    /**
     * Returns the catalog rune whose mask is the union of the two inputs, or null when the inputs
     * can't be combined or no such rune exists.
     */
    public static Rune fuse(Rune a, Rune b) {
        // Overlapping bits are rejected so a base bit is never counted twice. For example,
        // eventide_repeater and pulsar_drill fail here because both contain bit 0.
        if (a == null || b == null || a.family() != b.family() || (a.mask() & b.mask()) != 0) return null;
        // Example: eventide_repeater (1 << 0) with astral_lance (1 << 1) gives mask 3, found as
        // pulsar_drill. binary_battery (bits 0, 4) with phantom_wake (bits 5, 6) gives
        // redshift_engine. A two-bit rune plus a base rune makes three bits, which has no entry,
        // so the result is null.
        return byMask(a.family(), a.mask() | b.mask());
    }
    /**
     * Reduces a collection of disjoint same-family runes to fewer catalog runes, trying the whole
     * union first and then fusing pairs greedily. The caller's collection is never modified. For
     * valid input the result always covers the same total mask, because each fuse keeps the union
     * of the two masks it replaces.
     */
    public static List<Rune> merge(Collection<Rune> input) {
        // An empty input, mixed families and overlapping masks all return the same empty list, so
        // the result alone can't tell these cases apart. A null collection throws on isEmpty.
        if (input.isEmpty() || !valid(input)) return List.of();
        // Copied so the fusion loop can replace and remove entries without touching the caller's
        // collection.
        List<Rune> parts = new ArrayList<>(input);
        // valid has already shown that every rune shares one family, so the first element's family
        // stands for all of them.
        Rune whole = byMask(parts.get(0).family(), mask(parts));
        // Example: base runes at bits 0, 4, 5 and 6 have a union equal to redshift_engine's mask,
        // so that single rune comes back without running the loop.
        if (whole != null) return List.of(whole);
        boolean changed;
        // Each successful fuse replaces parts[i] with the combined rune and drops parts[k], so the
        // list shrinks by one. The loop therefore ends after at most size minus one fusions, on
        // the first pass that finds no pair to fuse.
        do {
            changed = false;
            // The labelled break restarts the scan from index 0 after every fusion, because the
            // new rune at i may now fuse with an earlier or a later entry. The result depends on
            // input order. With bases at bits 0, 1 and 2, the first pass fuses bits 0 and 1 into
            // pulsar_drill. pulsar_drill with bit 2 then gives a three-bit mask and fails, so the
            // result is pulsar_drill and falling_constellation.
            outer:
            for (int i = 0; i < parts.size(); i++) {
                for (int k = i + 1; k < parts.size(); k++) {
                    Rune next = fuse(parts.get(i), parts.get(k));
                    // k is always greater than i, so removing index k never shifts the fused rune
                    // just stored at i.
                    if (next != null) { parts.set(i, next); parts.remove(k); changed = true; break outer; }
                }
            }
        } while (changed);
        // Returns an unmodifiable copy. More than one rune here means no remaining pair had its
        // union in the catalog.
        return List.copyOf(parts);
    }
    /**
     * Collects the base runes of r's family whose bit lies in r's mask, in catalog order. For
     * example, pulsar_drill gives eventide_repeater and astral_lance, and a base rune gives a list
     * holding only itself. A null r throws, and the list from Stream.toList is unmodifiable.
     */
    public static List<Rune> split(Rune r) {
        return ALL_RUNES.stream().filter(e -> e.family() == r.family() && e.base() && (r.mask() & e.mask()) != 0).toList();
    }
    /**
     * Accepts a collection only if every rune shares one family and no bit appears twice; an empty
     * collection counts as valid. A rune listed twice fails because its mask overlaps itself.
     */
    public static boolean valid(Collection<Rune> runes) {
        int mask = 0; Family family = null;
        for (Rune r : runes) {
            // && binds tighter than ||, so the test reads as a family mismatch after the first
            // element, or any bit already taken. The first element can only fail on bits, because
            // family starts as null.
            if (family != null && family != r.family() || (mask & r.mask()) != 0) return false;
            family = r.family(); mask |= r.mask();
        }
        return true;
    }
    /**
     * Bitwise union of all masks. An empty collection gives 0, which matches no catalog rune.
     */
    public static int mask(Collection<Rune> runes) { int result = 0; for (Rune r : runes) result |= r.mask(); return result; }
    /**
     * Adds 0.06 for each rune that is not base and caps the total at 1.30. Two combination runes
     * and one base rune give 1.12, and five or more combination runes reach the cap. Base runes
     * never raise the value, so a collection of only base runes, or an empty one, gives 1.0.
     */
    public static double strength(Collection<Rune> runes) { return Math.min(1.30D, 1.0D + runes.stream().filter(r -> !r.base()).count() * 0.06D); }
    /**
     * Any family other than BOW, including null, maps to "Crownfall".
     */
    public static String awakened(Family family) { return family == Family.BOW ? "Starless Requiem" : "Crownfall"; }
    /**
     * Blocks instantiation, since every member is static.
     */
    private AugmentCatalog() {}
}
