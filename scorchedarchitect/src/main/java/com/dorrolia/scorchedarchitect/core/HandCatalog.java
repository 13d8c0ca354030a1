/*
 * Maps a victory count to one of sixteen Hand utilities and a matching passive effect, and tells
 * when each utility unlocks. Utilities and passives are both stored by reward index 0..15. ORDER
 * is the unlock sequence, so ORDER[v] is the reward index granted at position v, and victoryFor
 * inverts that lookup by linear search. The get, passive and reward accessors clamp their argument
 * instead of throwing, so any int yields an entry.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.List;

/** Mechanical order-to-utility mapping and display text, kept independent of Minecraft types. */
public final class HandCatalog {
    /**
     * The id is independent of the display name: the entry with id "facade" is shown as
     * Architect's Vault, and "lantern" as Architect's Ascendance.
     */
    public record Utility(String id, String name, String instruction, String icon) {}

    /**
     * Position in ALL is the reward index used by get, victoryFor and available, so reordering
     * these entries changes which utility each victory unlocks.
     */
    public static final List<Utility> ALL;
    static {
        java.util.ArrayList<Utility> u = new java.util.ArrayList<>(java.util.Arrays.asList(
            new Utility("surveyors_eye","Surveyor's Eye","Right-click two corners to lock a highlighted measurement. Aim for a live preview. Left-click removes the region you face. Save eight regions.","spyglass"),
            new Utility("foundation","Facewright","Extend the connected block face you point at. Uses matching inventory blocks first, then your unlocked Architect's Vault. Up to 1,000 per use.","stone_bricks"),
            new Utility("telekinesis","Worldshaper","Lift whole blocks, including unbreakable blocks, items or ordinary mobs. Look to move; scroll to adjust distance; use to place or release; left-click to throw.","lodestone"),
            new Utility("facade","Architect's Vault","Bulk storage with crafting and a furnace. Add an Efficiency book to smelt faster. Sneak + left-click two corners to link a 32 x 32 x 32 area.","chest"),
            new Utility("span","Ender Reach","Open your personal Ender Chest anywhere.","ender_chest"),
            new Utility("stair","Wayfarer","Save sixteen named destinations. Open a Wayfarer rift and walk through to return.","ender_pearl"),
            new Utility("lantern","Architect's Ascendance","Carry the Hand for Creative flight, even with another utility selected. With Ascendance selected, jump normally, then press Jump again in midair to glide. Hold Sprint for silent thrust. No elytra or rockets needed.","elytra"),
            new Utility("quarry","Quarry","Right-click: instantly mine a 5 by 5 face. Left-click: normal pickaxe.","iron_pickaxe"),
            new Utility("seam","Seamfinder","Instantly mine up to 64 matching ore blocks, including diagonal connections. Left-click: normal pickaxe.","raw_iron"),
            new Utility("timber","Timberwright","Fell up to 256 matching logs, including diagonal branches. Left-click: normal axe.","iron_axe"),
            new Utility("harvest","Seedkeeper","Harvest mature crops in a 9 by 9 area and replant from your inventory.","wheat"),
            new Utility("reclaimer","Reclaimer","Teleport dropped items within 64 blocks to your feet. Pickup ownership is preserved.","hopper"),
            new Utility("tether","Ember Tether","Grapple air, a surface or a mob. Hold use to reel yourself; hold attack to pull a mob; crouch to release.","lead"),
            new Utility("skyvault","Skyvault","Hold use to charge a boosted jump, then release. Four-second cooldown.","fire_charge"),
            new Utility("cinderstep","Cinderstep","Dash with a powerful burst and momentum carry. Usable in midair; four-second cooldown.","feather"),
            new Utility("rift_ascent","Rift Ascent","Teleport toward your cursor up to 32 blocks. Four-second cooldown. Stops at obstructing surfaces.","ender_pearl")
        ));
        // List.copyOf returns an unmodifiable list, so callers cannot reorder or replace entries
        // at runtime.
        ALL = List.copyOf(u);
    }
    /** Passive effect names, indexed 0..15. */
    public static final List<String> PASSIVES = List.of(
        "Night Vision","Hero of the Village","Strength","Health Boost","Luck","Conduit Power","Absorption","Haste",
        "Water Breathing","Resistance","Saturation","Regeneration","Dolphin's Grace","Slow Falling","Speed","Invisibility");
    /**
     * Out-of-range rewards clamp to the ends: passive(-1) gives Night Vision and passive(20) gives
     * Invisibility.
     */
    public static String passive(int reward){return PASSIVES.get(Math.max(0,Math.min(15,reward)));}
    /**
     * Same clamping as passive, so get(99) returns Rift Ascent rather than throwing.
     */
    public static Utility get(int reward){return ALL.get(Math.max(0,Math.min(15,reward)));}
    /**
     * Each index 0..15 appears exactly once. For example, the third slot holds 12, so Ember Tether
     * (ALL[12]) is the reward for victoryCount 2.
     */
    public static final int[] ORDER = {0,1,12,7,2,13,3,4,14,15,9,10,5,8,11,6};
    public static int reward(int victoryCount){return ORDER[Math.max(0,Math.min(15,victoryCount))];}
    /** Victory count at which the utility first becomes available, or 17 if it never does. */
    public static int victoryFor(int reward){for(int i=0;i<ORDER.length;i++)if(ORDER[i]==reward)return i+1;return 17;}
    /**
     * Example: Ember Tether (12) sits at ORDER index 2, so victoryFor(12) is 3; available(12,2) is
     * false and available(12,3) is true. Rewards outside 0..15 are never available.
     */
    public static boolean available(int reward,int victories){return reward>=0&&reward<16&&victoryFor(reward)<=victories;}
    /**
     * Clamps to 0..16, one wider than reward's index range, so every count of 16 or more yields
     * 16.
     */
    public static int next(int serverVictories){return Math.max(0,Math.min(16,serverVictories));}
    private HandCatalog(){}
}
