package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.SwiftDrawMath;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Speeds up bow draws by the swift_draw enchant level. advance shortens the remaining use ticks by
 * an amount taken from SwiftDrawMath, fed by a per-actor counter; reset discards that counter;
 * crossed detects when a draw age first passes a threshold. Counters are kept per level and per
 * actor id, and every public entry point synchronizes on the class.
 */
public final class SwiftDraw {
    /**
     * Weak keys let a level's clocks be collected once nothing else holds that level.
     */
    private static final Map<Level, Map<UUID, Clock>> CLOCKS = new WeakHashMap<>();

    private SwiftDraw() {
    }

    public static boolean eligible(ItemStack item) {
        return !item.isEmpty() && (item.getItem() instanceof BowItem ||
                item.getUseAnimation().name().equals("BOW"));
    }

    public static int level(ItemStack item) {
        return eligible(item) ? SwiftDrawMath.level(AugmentEnchantments.levels(item)
                .getOrDefault("scorchedarchitect:swift_draw", 0)) : 0;
    }

    private static final class Clock { int tick; int cueAge; }
    private static Clock clock(LivingEntity actor) {
        return CLOCKS.computeIfAbsent(actor.level(), k -> new HashMap<>())
                .computeIfAbsent(actor.getUUID(), k -> new Clock());
    }

    public static synchronized void reset(LivingEntity actor) {
        var clocks = CLOCKS.get(actor.level());
        if (clocks != null) clocks.remove(actor.getUUID());
    }

    public static synchronized int advance(LivingEntity actor, ItemStack item,
            int remaining) {
        int level = level(item);
        if (level == 0 || remaining <= 1) return remaining;
        Clock clock = clock(actor);
        int elapsed = ++clock.tick;
        // The result never drops below 1, so the speed-up cannot end the use by itself; the
        // counter grows on every call until reset.
        return Math.max(1, remaining - SwiftDrawMath.extraTicks(level, elapsed));
    }

    /** True only on the call where the actor's recorded age first reaches
     *  the threshold, so a cue fires once per actor. */
    public static synchronized boolean crossed(LivingEntity actor, int age,
            int threshold) {
        Clock clock = clock(actor);
        int before = clock.cueAge;
        clock.cueAge = age;
        return before < threshold && age >= threshold;
    }
}
