// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener, written from the mod's callers.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import com.mojang.authlib.GameProfile;

/** The client's side of the connection: the players it knows, and where closed containers and chosen trades are reported. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    private ClientLevel level;
    private IntConsumer containerCloser = id -> {};
    private IntConsumer tradeSelector = item -> {};

    public ClientLevel getLevel() { return level; }
    public void setLevel(ClientLevel level) { this.level = level; }

    public PlayerInfo addPlayer(GameProfile profile) { return playerInfo.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile)); }
    public void removePlayer(UUID id) { playerInfo.remove(id); }
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfo.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }
    public Collection<PlayerInfo> getOnlinePlayers() { return Collections.unmodifiableCollection(playerInfo.values()); }

    /** The host says what closing a container does on its server. */
    public void setContainerCloser(IntConsumer closer) { this.containerCloser = closer; }
    public void closeContainer(int containerId) { containerCloser.accept(containerId); }
    /** The select-trade packet: the host says what choosing offer N of the open merchant menu does on its server. */
    public void setTradeSelector(IntConsumer selector) { this.tradeSelector = selector; }
    public void selectTrade(int item) { tradeSelector.accept(item); }
}
