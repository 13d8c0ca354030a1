// Stand-in for Minecraft's net.minecraft.client.Options, written from the mod's callers.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, 341, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, KeyMapping.Category.INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.Type.KEYSYM, 70, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, 84, KeyMapping.Category.MULTIPLAYER);
    /** keyShift */
    public final KeyMapping f_92090_ = keyShift;

    /**
     * These options take any value here, while the game's options check values against a range,
     * such as 30 to 110 for the field of view.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Boolean> invertMouseX = new OptionInstance<>("options.invertMouseX", false);
    private final OptionInstance<Boolean> invertMouseY = new OptionInstance<>("options.invertMouseY", false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public boolean hideGui;

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Boolean> invertMouseX() { return invertMouseX; }
    public OptionInstance<Boolean> invertMouseY() { return invertMouseY; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    /**
     * Gives the option alone, while the game also caps it by the view distance the server sends.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
    /** getEffectiveRenderDistance */
    public int m_193772_() { return getEffectiveRenderDistance(); }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }

    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0F); }
    public void setSoundCategoryVolume(SoundSource source, float volume) { volumes.put(source, volume); }

    /**
     * Only these twelve bindings exist here, while the game has more, such as the hotbar slots.
     */
    public List<KeyMapping> keyMappings() {
        return List.of(keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory, keySwapOffhand, keyAttack, keyUse, keyChat);
    }
}
