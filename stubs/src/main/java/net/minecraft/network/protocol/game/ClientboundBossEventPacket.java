// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBossEventPacket, written from the host's needs (ServerBossEvent tells its players' clients of the bar).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

/** Adds, updates or removes one boss bar on the client; an add or update carries the bar's name, progress, colour and look. */
public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    public enum Operation { ADD, REMOVE, UPDATE }

    private final Operation operation;
    private final UUID id;
    private final Component name;
    private final float progress;
    private final BossEvent.BossBarColor color;
    private final BossEvent.BossBarOverlay overlay;

    private ClientboundBossEventPacket(Operation operation, UUID id, BossEvent event) {
        this.operation = operation;
        this.id = id;
        this.name = event == null ? null : event.getName();
        this.progress = event == null ? 0.0F : event.getProgress();
        this.color = event == null ? null : event.getColor();
        this.overlay = event == null ? null : event.getOverlay();
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) { return new ClientboundBossEventPacket(Operation.ADD, event.getId(), event); }
    public static ClientboundBossEventPacket createRemovePacket(UUID id) { return new ClientboundBossEventPacket(Operation.REMOVE, id, null); }
    public static ClientboundBossEventPacket createUpdatePacket(BossEvent event) { return new ClientboundBossEventPacket(Operation.UPDATE, event.getId(), event); }

    public Operation operation() { return operation; }
    public UUID id() { return id; }
    public Component name() { return name; }
    public float progress() { return progress; }
    public BossEvent.BossBarColor color() { return color; }
    public BossEvent.BossBarOverlay overlay() { return overlay; }
}
