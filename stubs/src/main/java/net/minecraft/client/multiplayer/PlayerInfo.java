// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo, written from the mod's callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return skin != null ? skin : DefaultPlayerSkin.get(profile.getId()); }
    public void setSkin(PlayerSkin skin) { this.skin = skin; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType mode) { this.gameMode = mode; }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    /**
     * Nothing sets latency here, so it is always 0; Minecraft's comes from the server's
     * player-info updates.
     */
    public int getLatency() { return latency; }
}
