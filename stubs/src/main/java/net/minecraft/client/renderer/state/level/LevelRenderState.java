// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState, written from the mod's callers.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public int lastEntityRenderStateCount;
    public float worldPartialTicks;
    public long gameTime;

    public void reset() { entityRenderStates.clear(); }
}
