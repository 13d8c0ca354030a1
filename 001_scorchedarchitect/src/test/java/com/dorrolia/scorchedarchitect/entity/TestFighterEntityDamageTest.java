package com.dorrolia.scorchedarchitect.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import host.FlatGenerator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A fighter in a server level takes hits through its own hurtServer: armor, the damage events, death and removal. */
class TestFighterEntityDamageTest {
    @TempDir Path dir;

    @Test
    void armoredHitWoundsThenLethalHitKillsAndTheBodyLeavesTheLevel() {
        MinecraftServer server = new MinecraftServer(dir, 0L);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD, FlatGenerator.overworld(), 0L);
        EntityType<TestFighterEntity> type = EntityType.Builder.<TestFighterEntity>of(TestFighterEntity::new, MobCategory.CREATURE)
            .sized(0.6F, 1.95F).build(null);
        DefaultAttributes.put(type, TestFighterEntity.attributes().build());
        TestFighterEntity fighter = type.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        fighter.snapTo(0.5, 100.0, 0.5, 0.0F, 0.0F);
        fighter.setNoGravity(true);
        assertTrue(level.addFreshEntity(fighter));

        List<Event> seen = new ArrayList<>();
        Consumer<LivingIncomingDamageEvent> incoming = seen::add;
        Consumer<LivingDamageEvent.Post> dealt = seen::add;
        Consumer<LivingDeathEvent> death = seen::add;
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, incoming);
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, dealt);
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, death);
        try {
            // 600 health, armor 24 and toughness 10: a 100 hit keeps 20% armor, 100 * (1 - 4.8 / 25) = 80.8.
            assertTrue(fighter.hurtServer(level, level.damageSources().generic(), 100.0F));
            assertEquals(600.0F - 80.8F, fighter.getHealth(), 0.01F);
            assertEquals(2, seen.size());
            assertEquals(80.8F, ((LivingDamageEvent.Post) seen.get(1)).getNewDamage(), 0.01F);

            fighter.invulnerableTime = 0;
            assertTrue(fighter.hurtServer(level, level.damageSources().generic(), 5000.0F));
            assertTrue(fighter.isDeadOrDying());
            assertTrue(seen.get(seen.size() - 1) instanceof LivingDeathEvent);

            for (int i = 0; i < 20; i++) level.tick(() -> true);
            assertTrue(fighter.isRemoved());
            assertFalse(level.getEntity(fighter.getUUID()) == fighter);
        } finally {
            NeoForge.EVENT_BUS.unregister(incoming);
            NeoForge.EVENT_BUS.unregister(dealt);
            NeoForge.EVENT_BUS.unregister(death);
        }
    }
}
