// Stand-in for Forge's net.minecraftforge.client.event.RegisterShadersEvent, written from the mod's callers.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus when shaders load: each registered shader is handed to its callback once loaded. */
public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceManager resourceManager;

    public RegisterShadersEvent(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        onLoaded.accept(shader);
    }
}
