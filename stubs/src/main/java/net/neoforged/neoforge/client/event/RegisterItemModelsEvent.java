// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterItemModelsEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mods name their item model types here; item definitions pick one by its id in "type". */
public class RegisterItemModelsEvent extends Event implements IModBusEvent {
    public RegisterItemModelsEvent() {}

    public void register(Identifier id, MapCodec<? extends ItemModel.Unbaked> codec) {
        net.minecraft.client.Minecraft.getInstance().getModelManager().registerItemModelType(id, codec);
    }
}
