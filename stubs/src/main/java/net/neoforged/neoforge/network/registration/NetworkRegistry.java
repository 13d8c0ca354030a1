// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry, written from the mod's callers.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The registered payload types and the connections between server players and their clients.
 * Sending encodes the payload with its codec; on the receiving side's next tick it is decoded again
 * as that side would, and that side's handler runs with a context naming the receiving side's player.
 */
public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient,
            IPayloadHandler<T> toServer, String version) {
    }

    /** A server player and the client player that plays it. */
    private record Connection(ServerPlayer server, Supplier<? extends Player> client) {
    }

    private static final Map<Identifier, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    private static final List<Connection> CONNECTIONS = new ArrayList<>();
    /** What the server received from its client, oldest first, as it decoded it. */
    private static final List<CustomPacketPayload> RECEIVED_BY_SERVER = new ArrayList<>();

    private NetworkRegistry() {
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient,
            IPayloadHandler<T> toServer, String version) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        PAYLOADS.put(type.id(), new Registration<>(type, codec, toClient, toServer, version));
    }

    public static synchronized boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return PAYLOADS.containsKey(type.id());
    }

    /** Joins a server player to the client that plays it; payloads for the player reach that client. */
    public static synchronized void connect(ServerPlayer server, Supplier<? extends Player> client) {
        disconnect(server);
        CONNECTIONS.add(new Connection(server, client));
    }

    public static synchronized void disconnect(ServerPlayer server) {
        CONNECTIONS.removeIf(c -> c.server() == server);
    }

    public static synchronized List<CustomPacketPayload> receivedByServer() {
        return List.copyOf(RECEIVED_BY_SERVER);
    }

    public static synchronized List<ServerPlayer> connectedPlayers() {
        return CONNECTIONS.stream().map(Connection::server).toList();
    }

    /** Sends to the client of a server player; a player with no client (a fake player) gets nothing. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Connection connection;
        synchronized (NetworkRegistry.class) {
            connection = CONNECTIONS.stream().filter(c -> c.server() == player).findFirst().orElse(null);
        }
        if (connection == null) return;
        send(PacketFlow.CLIENTBOUND, payload, connection);
    }

    /** Sends from this client to the server, as its connected player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Connection connection;
        synchronized (NetworkRegistry.class) {
            connection = CONNECTIONS.isEmpty() ? null : CONNECTIONS.get(0);
        }
        if (connection == null) throw new IllegalStateException("Not connected to a server");
        send(PacketFlow.SERVERBOUND, payload, connection);
    }

    /** A packet on its way: encoded when sent, decoded and handled when the receiving side next ticks. */
    private record InFlight(PacketFlow flow, Registration<?> registration, RegistryFriendlyByteBuf bytes, Connection connection) {
    }

    private static final java.util.ArrayDeque<InFlight> IN_FLIGHT = new java.util.ArrayDeque<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void send(PacketFlow flow, CustomPacketPayload payload, Connection connection) {
        Registration registration;
        synchronized (NetworkRegistry.class) {
            registration = PAYLOADS.get(payload.type().id());
        }
        if (registration == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        if ((flow == PacketFlow.CLIENTBOUND ? registration.toClient() : registration.toServer()) == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + flow);
        }
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), connection.server().registryAccess());
        registration.codec().encode(out, payload);
        synchronized (NetworkRegistry.class) {
            IN_FLIGHT.add(new InFlight(flow, registration, out, connection));
        }
    }

    /**
     * The receiving side's tick: every packet sent its way so far is decoded and handled, in the
     * order sent, as a connection hands them to the main thread. Packets of a dropped connection are lost.
     */
    public static void receive(PacketFlow flow) {
        while (true) {
            InFlight next = null;
            synchronized (NetworkRegistry.class) {
                for (var it = IN_FLIGHT.iterator(); it.hasNext(); ) {
                    InFlight packet = it.next();
                    if (packet.flow() != flow) continue;
                    it.remove();
                    if (CONNECTIONS.contains(packet.connection())) {
                        next = packet;
                        break;
                    }
                }
            }
            if (next == null) return;
            Player receiver = flow == PacketFlow.CLIENTBOUND ? next.connection().client().get() : next.connection().server();
            if (receiver != null) deliver(next, receiver);
        }
    }

    /**
     * What passes between two of the player's actions (many frames): the server handles what its
     * clients sent, then the clients what the server sent.
     */
    public static void exchange() {
        receive(PacketFlow.SERVERBOUND);
        receive(PacketFlow.CLIENTBOUND);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(InFlight packet, Player receiver) {
        Registration registration = packet.registration();
        IPayloadHandler handler = packet.flow() == PacketFlow.CLIENTBOUND ? registration.toClient() : registration.toServer();
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(packet.bytes(), receiver.registryAccess());
        Object received = registration.codec().decode(in);
        if (in.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + registration.type().id() + " left " + in.readableBytes() + " bytes unread");
        }
        if (packet.flow() == PacketFlow.SERVERBOUND) {
            synchronized (NetworkRegistry.class) {
                RECEIVED_BY_SERVER.add((CustomPacketPayload) received);
            }
        }
        handler.handle(received, new Context(receiver, packet.flow()));
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        /** Handlers already run on the receiving side's main-thread tick, so the work runs there at once. */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
