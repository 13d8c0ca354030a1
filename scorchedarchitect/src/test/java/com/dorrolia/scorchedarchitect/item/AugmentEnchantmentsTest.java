/*
 * Starts a game, builds a rune book for the astral_lance rune and checks that applying it to a
 * cinderwake sword returns an empty result; stop sits in finally, so the game shuts down even when
 * an assertion fails.
 */
package com.dorrolia.scorchedarchitect.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;

import host.Game;
import host.Session;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class AugmentEnchantmentsTest {
    /** A bow's rune book doesn't apply to a sword (the bow's own case: AttunementJobsTest). */
    @Test
    void runeBookAppliesToItsFamilyOnly() {
        Game game = Session.newGame();
        try {
            var level = game.player().level();
            // orElseThrow fails the test outright if the catalog has no such rune.
            AugmentCatalog.Rune lance = AugmentCatalog.ALL_RUNES.stream().filter(r -> r.id().equals("astral_lance")).findFirst().orElseThrow();
            ItemStack sword = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("scorchedarchitect:cinderwake")));
            assertTrue(AugmentEnchantments.applyBook(sword, AugmentEnchantments.book(lance, level), level).isEmpty());
        } finally {
            game.stop();
        }
    }
}
