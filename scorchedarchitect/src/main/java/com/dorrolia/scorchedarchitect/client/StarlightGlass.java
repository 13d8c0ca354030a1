/*
 * Registers a built-in client resource pack from resourcepacks/starlight_glass at the top of the
 * pack order, but only when both the connectedglass and fusion mods are loaded. Registering it
 * sets enabled, and only then can sharesFace report that two blocks from the clear set share a
 * face. findPack must therefore run before sharesFace can return true.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.world.CivilizationBlocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class StarlightGlass {
	private static final String PATH = "resourcepacks/starlight_glass";
	private static boolean enabled;

	private StarlightGlass() {}

	static void findPack(AddPackFindersEvent event) {
		if (event.getPackType() != PackType.CLIENT_RESOURCES || !ModList.get().isLoaded("connectedglass") || !ModList.get().isLoaded("fusion")) return;
		enabled = true;
		event.addPackFinders(Identifier.fromNamespaceAndPath("scorchedarchitect", PATH), PackType.CLIENT_RESOURCES, Component.literal("Suspended Starlight \u2022 Connected Glass"), PackSource.BUILT_IN, true, Pack.Position.TOP);
	}

	/**
	 * Holder class: its block lookups run only on first use, and the && in sharesFace delays that
	 * until the pack is enabled.
	 */
	private static final class Clear {
		static final Block LAMP = CivilizationBlocks.SUSPENDED_STARLIGHT.get();
		static final Block CONNECTING = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("connectedglass", "borderless_glass"));
		static boolean contains(Block b) { return b == Blocks.GLASS || b == LAMP || b == CONNECTING; }
	}

	public static boolean sharesFace(BlockState a, BlockState b) {
		return enabled && Clear.contains(a.getBlock()) && Clear.contains(b.getBlock());
	}
}
