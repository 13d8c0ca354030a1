package com.dorrolia.scorchedarchitect.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import host.FlatGenerator;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class ArmorEscrowServiceTest {
    /**
     * The escrow's Forge-annotated handlers, registered as the mod registers them, hear the events
     * the host posts on NeoForge's bus: a login returns the saved armor, and so does a death even
     * when another listener cancelled it.
     */
    @Test
    void forgeHandlersReturnEscrowedArmorOnTheRealBus() throws Exception {
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("escrow"), 0L);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD, FlatGenerator.overworld(), 0L);
        server.addLevel(Level.OVERWORLD, level);
        ServerPlayer login = escrowed(server, level);
        ServerPlayer dying = escrowed(server, level);
        MinecraftForge.EVENT_BUS.register(ArmorEscrowService.class);
        try {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(login));
            LivingDeathEvent death = new LivingDeathEvent(dying, level.damageSources().generic());
            death.setCanceled(true);
            NeoForge.EVENT_BUS.post(death);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(ArmorEscrowService.class);
        }
        for (ServerPlayer player : new ServerPlayer[]{login, dying}) {
            assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
            assertFalse(player.getPersistentData().contains("ArchitectArmorEscrow"));
        }
    }

    /** A player whose helmet sits in an escrow ledger saved by an earlier session. */
    private static ServerPlayer escrowed(MinecraftServer server, ServerLevel level) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Escrowed"));
        CompoundTag entry = new CompoundTag();
        entry.putString("Slot", "head");
        entry.put("Item", new ItemStack(Items.DIAMOND_HELMET).m_41739_(new CompoundTag()));
        ListTag items = new ListTag();
        items.add(entry);
        CompoundTag ledger = new CompoundTag();
        ledger.put("Items", items);
        ledger.putLong("Until", Long.MAX_VALUE);
        player.getPersistentData().put("ArchitectArmorEscrow", ledger);
        return player;
    }
}
