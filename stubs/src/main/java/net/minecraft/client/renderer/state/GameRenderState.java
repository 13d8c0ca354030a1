// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState, written from the mod's callers.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final PlayerRenderState playerRenderState = new PlayerRenderState();
}
