// Stand-in for Minecraft's net.minecraft.client.player.KeyboardInput, written from the mod's callers.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** Reads the movement keys from the options' key mappings. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(),
            options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        float forward = (keyPresses.forward() ? 1F : 0F) - (keyPresses.backward() ? 1F : 0F);
        float left = (keyPresses.left() ? 1F : 0F) - (keyPresses.right() ? 1F : 0F);
        float length = (float) Math.sqrt(left * left + forward * forward);
        moveVector = length > 0F ? new Vec2(left / length, forward / length) : Vec2.ZERO;
    }
}
