/*
 * Client event listener that hooks streaming sounds and keeps the score ticking while a book is
 * open. It can also log audit lines when the scorchedarchitect.scoreAudit system property is true.
 * source flags this mod's record discs as spatial and attaches the position and finish callbacks
 * of ArchitectMusic to channels implementing ScoreChannelTime. If paused is set when the stream
 * starts, it pauses the new channel. tick acts once per client tick, in the post phase.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;

@EventBusSubscriber(modid = "scorchedarchitect", value = Dist.CLIENT)
public final class ScoreDiagnostics {
    /**
     * This flag is read when a stream starts, and when true the new channel begins paused.
     */
    public static volatile boolean paused;
    private static int ticks;
    private static String lastScreen = "";

    private ScoreDiagnostics() {}

    @SubscribeEvent
    public static void source(PlayStreamingSourceEvent event) {
        SoundInstance sound = event.getSound();
        // Only non-relative RECORDS sounds in this mod's namespace whose path starts with
        // "record." are marked as spatial.
        if (sound != null && sound.getSource() == SoundSource.RECORDS && !sound.isRelative()
                && "scorchedarchitect".equals(sound.getIdentifier().getNamespace())
                && sound.getIdentifier().getPath().startsWith("record.")) {
            if (event.getChannel() instanceof ScoreChannelTime channel) channel.architect$spatialRecord();
        }
        if (!(event.getSound() instanceof ArchitectMusic music)) return;
        if (paused) event.getChannel().pause();
        if (event.getChannel() instanceof ScoreChannelTime channel)
            channel.architect$watch(music::sourcePosition, music::sourceFinished);
        if (Boolean.getBoolean("scorchedarchitect.scoreAudit"))
            ScorchedArchitectMod.LOGGER.info("SCORE_AUDIT started {} {}",
                    System.identityHashCode(music), music.diagnostic());
    }

    @SubscribeEvent
    public static void tickPre(ClientTickEvent.Pre event) { tick(event); }

    @SubscribeEvent
    public static void tickPost(ClientTickEvent.Post event) { tick(event); }

    public static void tick(ClientTickEvent event) {
        // Pre maps to START, so only the Post event gets past this line, even though both phases
        // are subscribed.
        if ((event instanceof ClientTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;

        Minecraft mc = Minecraft.getInstance();
        // While the game is paused with a book open, the score entry is still ticked from here.
        if (mc.isPaused() && mc.gui.screen() instanceof BookViewScreen) {
            EncounterScore.tick(ClientEncounter.scoreEntry());
        }
        // The system property is read on every tick, so the audit can be turned on only through
        // the JVM property.
        if (!Boolean.getBoolean("scorchedarchitect.scoreAudit")) return;
        String screen = mc.gui.screen() == null ? "none"
                : mc.gui.screen().getClass().getSimpleName();
        // The counter advances only while auditing, so a line is logged every 20 such ticks or at
        // once when the screen changes.
        if (++ticks % 20 == 0 || !screen.equals(lastScreen)) {
            ScorchedArchitectMod.LOGGER.info("SCORE_AUDIT screen={} paused={} dimension={} {}",
                    screen, mc.isPaused(), mc.level == null ? "none"
                            : mc.level.dimension().identifier(), EncounterScore.diagnostic());
        }
        lastScreen = screen;
    }
}
