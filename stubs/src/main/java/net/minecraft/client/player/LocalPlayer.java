// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, written from the mod's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The player on this client; its input is read each tick. */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The input is read, NeoForge's hook may change it, then it moves the player. */
    @Override public void aiStep() {
        input.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.getMoveVector().x;
        zza = input.getMoveVector().y;
        setJumping(input.keyPresses.jump());
        super.aiStep();
    }

    @Override public void closeContainer() {
        ClientPacketListener link = connection != null ? connection : minecraft.getConnection();
        if (link != null) link.closeContainer(containerMenu.containerId);
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.gui.setScreen(null);
    }
}
