/*
 * Client-only subscriber for the scorchedarchitect mod: it forwards client setup to
 * ClientModEvents and, when client extensions are registered, walks every registered item and
 * attaches visuals chosen by the item's class.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.CinderwakeItem;
import com.dorrolia.scorchedarchitect.item.FracturedArmorItem;
import com.dorrolia.scorchedarchitect.item.HorizonPiercerItem;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;
import com.dorrolia.scorchedarchitect.item.SovereignArmorItem;
import com.dorrolia.scorchedarchitect.item.WorldEaterItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "scorchedarchitect", value = Dist.CLIENT)
public final class PortClientSetup {

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		ClientModEvents.setup(event);
	}

	@SubscribeEvent
	public static void extensions(RegisterClientExtensionsEvent event) {
		// Checks run in order, so each item takes at most one branch; items of none of these
		// classes get no extension.
		for (var item : BuiltInRegistries.ITEM) {
			if (item instanceof FracturedArmorItem)
				event.registerItem(new FracturedArmorVisuals(), item);
			else if (item instanceof SovereignArmorItem)
				event.registerItem(new SovereignArmorVisuals(), item);
			else if (item instanceof SolarSystemItem solar)
				solar.initializeClient(extension -> event.registerItem(extension, item));
			else if (item instanceof CinderwakeItem
					|| item instanceof HorizonPiercerItem
					|| item instanceof WorldEaterItem)
				event.registerItem(new RelicItemVisuals(), item);
		}
	}
}
