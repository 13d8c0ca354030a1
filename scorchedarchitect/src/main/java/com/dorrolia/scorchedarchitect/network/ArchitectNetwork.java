/*
 * Registers the mod's custom payloads with NeoForge and sends them, adapting plain packet records
 * with static encode, decode and handle methods to the CustomPacketPayload model. register must
 * run first because it opens the registrar. Each registerMessage call then builds a payload type
 * named after its numeric id, a stream codec that wraps the record in a generic Payload, and a
 * handler adapter, and records the class-to-type Definition in DEFINITIONS. The send methods look
 * a record's class up in that map to wrap it before handing it to the distributor. Client-side
 * handlers queue their work and run it through PortDispatch with Dist.CLIENT.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.ArenaAtmosphere;
import com.dorrolia.scorchedarchitect.client.CinematicCamera;
import com.dorrolia.scorchedarchitect.client.ClientEncounter;
import com.dorrolia.scorchedarchitect.client.DevouringScene;
import com.dorrolia.scorchedarchitect.client.FallenStarsAtlas;
import com.dorrolia.scorchedarchitect.client.FinaleAudio;
import com.dorrolia.scorchedarchitect.client.ItemRitualPoses;
import com.dorrolia.scorchedarchitect.client.RecallEffects;
import com.dorrolia.scorchedarchitect.client.TelegraphRenderer;
import com.dorrolia.scorchedarchitect.client.TrialProgress;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ArchitectNetwork {
    /**
     * Version string handed to the registrar, so the two release editions register their payloads
     * under different versions.
     */
    private static final int PROTOCOL = ReleaseEdition.VANILLA_FRIENDLY
            ? 12_1_11_102 : 12_1_11_101;
    /**
     * Set only inside register and read by registerMessage, so registerMessage cannot work before
     * register has assigned it.
     */
    private static PayloadRegistrar registrar;
    /**
     * Maps each registered record class to its payload type. It is filled during register, read by
     * every send path, and a second entry for the same class is rejected.
     */
    private static final Map<Class<?>, Definition<?>> DEFINITIONS = new HashMap<>();
    /**
     * Lets register return early on a repeated event instead of registering every payload a second
     * time.
     */
    private static boolean registered;

    private ArchitectNetwork() { }

    /**
     * Synchronized together with the registered flag so that repeated or concurrent calls register
     * only once. Ids need not appear in numeric order, because each id only forms the payload name
     * and never a position.
     */
    public static synchronized void register(RegisterPayloadHandlersEvent event) {
        if (registered) return;
        registered = true;
        // Must come before every registerMessage call below, since each of them uses this
        // registrar.
        registrar = event.registrar(Integer.toString(PROTOCOL));
        registerMessage(24, PedestalSnapshotPacket.class,
                PedestalSnapshotPacket::encode, PedestalSnapshotPacket::decode,
                PedestalSnapshotPacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(34, StarwireLayerPacket.class,
                StarwireLayerPacket::encode, StarwireLayerPacket::decode,
                StarwireLayerPacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(32, AstronomyViewPacket.class,
                AstronomyViewPacket::encode, AstronomyViewPacket::decode,
                AstronomyViewPacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        // Inline handlers take the same shape as the private handler methods below: they queue the
        // work on the context, then run the client-only call through PortDispatch with
        // Dist.CLIENT.
        registerMessage(23, SolarPartyCameraPacket.class,
                SolarPartyCameraPacket::encode, SolarPartyCameraPacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> CinematicCamera.acceptSolarParty(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(21, GroundEscapePacket.class,
                GroundEscapePacket::encode, GroundEscapePacket::decode,
                GroundEscapePacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(29, HandMotionPacket.class,
                HandMotionPacket::encode, HandMotionPacket::decode,
                HandMotionPacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(30, HandRemoteStoragePacket.class,
                HandRemoteStoragePacket::encode, HandRemoteStoragePacket::decode,
                HandRemoteStoragePacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(25, HandInputPacket.class,
                HandInputPacket::encode, HandInputPacket::decode,
                HandInputPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(26, GuideBuildPacket.class,
                GuideBuildPacket::encode, GuideBuildPacket::decode,
                GuideBuildPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(33, StarwireAimPacket.class,
                StarwireAimPacket::encode, StarwireAimPacket::decode,
                StarwireAimPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(31, AstronomyActionPacket.class,
                AstronomyActionPacket::encode, AstronomyActionPacket::decode,
                AstronomyActionPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(27, AugmentSettingsPacket.class,
                AugmentSettingsPacket::encode, AugmentSettingsPacket::decode,
                AugmentSettingsPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(28, HandTerminalPacket.class,
                HandTerminalPacket::encode, HandTerminalPacket::decode,
                HandTerminalPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(22, GroundInputPacket.class,
                GroundInputPacket::encode, GroundInputPacket::decode,
                GroundInputPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(18, SettingsRequestPacket.class,
                SettingsRequestPacket::encode, SettingsRequestPacket::decode,
                SettingsRequestPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(19, SettingsSnapshotPacket.class,
                SettingsSnapshotPacket::encode, SettingsSnapshotPacket::decode,
                SettingsSnapshotPacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(20, OpenSettingsPacket.class,
                OpenSettingsPacket::encode, OpenSettingsPacket::decode,
                OpenSettingsPacket::handle, Optional.of(PacketFlow.CLIENTBOUND));
        // This is the only registration with no direction, so it becomes bidirectional and
        // ArrivalReadyPacket.handle has to check the flow itself.
        registerMessage(17, ArrivalReadyPacket.class,
                ArrivalReadyPacket::encode, ArrivalReadyPacket::decode,
                ArrivalReadyPacket::handle, Optional.empty());
        registerMessage(16, RitualPosePacket.class,
                RitualPosePacket::encode, RitualPosePacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> ItemRitualPoses.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(14, AtlasPacket.class,
                AtlasPacket::encode, AtlasPacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> FallenStarsAtlas.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(15, AtlasActionPacket.class,
                AtlasActionPacket::encode, AtlasActionPacket::decode,
                AtlasActionPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(12, HandStrikePacket.class,
                HandStrikePacket::encode, HandStrikePacket::decode,
                HandStrikePacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(13, TrialProgressPacket.class,
                TrialProgressPacket::encode, TrialProgressPacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> TrialProgress.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(11, DevouringPacket.class,
                DevouringPacket::encode, DevouringPacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> DevouringScene.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(9, SceneReceiptPacket.class,
                SceneReceiptPacket::encode, SceneReceiptPacket::decode,
                SceneReceiptPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(10, FinaleCuePacket.class,
                FinaleCuePacket::encode, FinaleCuePacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> FinaleAudio.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(8, InversionMarkPacket.class,
                InversionMarkPacket::encode, InversionMarkPacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> ClientEncounter.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(7, SkipCinematicPacket.class,
                SkipCinematicPacket::encode, SkipCinematicPacket::decode,
                SkipCinematicPacket::handle, Optional.of(PacketFlow.SERVERBOUND));
        registerMessage(6, FloorHazardPacket.class,
                FloorHazardPacket::encode, FloorHazardPacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> TelegraphRenderer.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(5, RecallPacket.class,
                RecallPacket::encode, RecallPacket::decode,
                (packet, context) -> context.get().enqueueWork(() ->
                        PortDispatch.runOn(Dist.CLIENT, () ->
                                () -> RecallEffects.accept(packet))),
                Optional.of(PacketFlow.CLIENTBOUND));
        // Ids 0 to 4 route to named handler methods further down this class instead of inline
        // lambdas.
        registerMessage(4, AftermathPacket.class,
                AftermathPacket::encode, AftermathPacket::decode,
                ArchitectNetwork::aftermath, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(3, CinematicPacket.class,
                CinematicPacket::encode, CinematicPacket::decode,
                ArchitectNetwork::cinematic, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(0, SnapshotPacket.class,
                SnapshotPacket::encode, SnapshotPacket::decode,
                ArchitectNetwork::snapshot, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(1, ControlPacket.class,
                ControlPacket::encode, ControlPacket::decode,
                ArchitectNetwork::control, Optional.of(PacketFlow.CLIENTBOUND));
        registerMessage(2, ThermalInversionPacket.class,
                ThermalInversionPacket::encode, ThermalInversionPacket::decode,
                ArchitectNetwork::thermal, Optional.of(PacketFlow.CLIENTBOUND));
    }

    /**
     * Builds one payload registration. The type id is scorchedarchitect:message_ followed by the
     * id, so id 4 becomes scorchedarchitect:message_4, and two registrations with the same id
     * would get the same type id. The direction selects bidirectional, clientbound or serverbound
     * registration. The class is recorded last, so a duplicate class throws only after its
     * registrar entry already exists.
     */
    private static <M> void registerMessage(int id, Class<M> javaType,
            BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<IPayloadContext>> handler,
            Optional<PacketFlow> direction) {
        CustomPacketPayload.Type<Payload<M>> type = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                "scorchedarchitect", "message_" + id));
        // Encoding unwraps the Payload and calls the record's encoder. Decoding calls the record's
        // decoder and wraps the result with this registration's type.
        StreamCodec<RegistryFriendlyByteBuf, Payload<M>> codec =
                StreamCodec.of(
                        (buffer, message) -> encoder.accept(message.value(), buffer),
                        buffer -> new Payload<>(type, decoder.apply(buffer)));
        // Adapts NeoForge's handler signature to the Supplier-based one the packet classes use;
        // the supplier always returns this same context.
        IPayloadHandler<Payload<M>> receive = (packet, context) ->
                handler.accept(packet.value(), () -> context);
        if (direction.isEmpty()) {
            // The same adapter serves both directions, so the handler receives packets of either
            // flow.
            registrar.playBidirectional(type, codec, receive, receive);
        } else if (direction.get() == PacketFlow.CLIENTBOUND) {
            registrar.playToClient(type, codec, receive);
        } else {
            registrar.playToServer(type, codec, receive);
        }
        // put returns the earlier Definition when the class was already registered, and that case
        // is treated as an error.
        if (DEFINITIONS.put(javaType, new Definition<>(type, javaType)) != null) {
            throw new IllegalStateException("Duplicate packet registration: " + javaType);
        }
    }

    private static CustomPacketPayload payload(Object message) {
        // Looks the Definition up by the message's exact runtime class. A null message fails here
        // at getClass with a NullPointerException.
        Definition<?> definition = DEFINITIONS.get(message.getClass());
        if (definition == null) {
            // An unregistered class is rejected before anything is sent.
            throw new IllegalArgumentException("Unregistered encounter message: "
                    + message.getClass());
        }
        return definition.wrap(message);
    }

    public static void sendToServer(Object packet) {
        // Client-side send, which goes through the same registry lookup as the server-side sends.
        ClientPacketDistributor.sendToServer(payload(packet));
    }

    /**
     * Queues the atmosphere update on the context. ArenaAtmosphere is referenced only from the
     * innermost lambda, which PortDispatch runs for Dist.CLIENT.
     */
    private static void aftermath(AftermathPacket p,
            Supplier<IPayloadContext> c) {
        c.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT,
                () -> () -> ArenaAtmosphere.accept(p)));
    }

    /**
     * Snapshot, control and thermal packets all feed ClientEncounter.accept, and the overload is
     * chosen by the packet's static type.
     */
    private static void snapshot(SnapshotPacket p,
            Supplier<IPayloadContext> c) {
        c.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT,
                () -> () -> ClientEncounter.accept(p)));
    }

    private static void control(ControlPacket p,
            Supplier<IPayloadContext> c) {
        c.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT,
                () -> () -> ClientEncounter.accept(p)));
    }

    private static void thermal(ThermalInversionPacket p,
            Supplier<IPayloadContext> c) {
        c.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT,
                () -> () -> ClientEncounter.accept(p)));
    }

    /**
     * Forwards cinematic packets to CinematicCamera.accept; the solar-party packet instead reaches
     * acceptSolarParty through its inline handler in register.
     */
    private static void cinematic(CinematicPacket p,
            Supplier<IPayloadContext> c) {
        c.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT,
                () -> () -> CinematicCamera.accept(p)));
    }

    /**
     * Sends to the players tracking the entity, after wrapping the packet through the registry
     * lookup.
     */
    public static void tracking(Entity entity, Object packet) {
        PacketDistributor.sendToPlayersTrackingEntity(entity, payload(packet));
    }

    /**
     * Sends to one player and, like the other send paths, throws for an unregistered packet class.
     */
    public static void send(ServerPlayer player, Object packet) {
        PacketDistributor.sendToPlayer(player, payload(packet));
    }

    /**
     * Generic wrapper that lets any registered record travel as a CustomPacketPayload; the type
     * component also serves as the interface's type() method.
     */
    private record Payload<M>(CustomPacketPayload.Type<Payload<M>> type, M value)
            implements CustomPacketPayload { }

    /**
     * Pairs a payload type with its record class so that payload() can wrap an untyped Object. The
     * cast in wrap cannot fail there, because the lookup key is the message's own class.
     */
    private record Definition<M>(CustomPacketPayload.Type<Payload<M>> type, Class<M> javaType) {
        Payload<M> wrap(Object message) {
            return new Payload<>(type, javaType.cast(message));
        }
    }
}
