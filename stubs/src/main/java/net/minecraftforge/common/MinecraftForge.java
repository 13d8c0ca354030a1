// Stand-in for Forge's net.minecraftforge.common.MinecraftForge, written from the mod's callers.
package net.minecraftforge.common;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Forge's game bus. This host has one game bus, NeoForge.EVENT_BUS: listeners registered here are
 * joined to it, each for the NeoForge event its Forge event stands for (see Bus).
 */
public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new Bus();

    private MinecraftForge() {
    }

    /**
     * Registers Forge @SubscribeEvent methods on NeoForge.EVENT_BUS. Each Forge event class extends its
     * NeoForge namesake; a Forge listener listens for that NeoForge event, gets it as is when it is
     * already the Forge class, and otherwise gets a Forge event made from it, whose changes (cancel,
     * amount, duration, blocked damage) are written back to the NeoForge event after the call.
     */
    private static final class Bus implements IEventBus {
        private record Adapter<N extends Event, F extends N>(Class<N> source, Function<N, F> wrap, BiConsumer<F, N> back) {
        }

        private static final Map<Class<?>, Adapter<?, ?>> ADAPTERS = new HashMap<>();

        static {
            adapt(TickEvent.PlayerTickEvent.class, PlayerTickEvent.class, e -> new TickEvent.PlayerTickEvent(
                    e instanceof PlayerTickEvent.Pre ? TickEvent.Phase.START : TickEvent.Phase.END, e.getEntity()), null);
            adapt(TickEvent.ServerTickEvent.class, ServerTickEvent.class, e -> new TickEvent.ServerTickEvent(
                    e instanceof ServerTickEvent.Pre ? TickEvent.Phase.START : TickEvent.Phase.END, e.getServer()), null);
            adapt(LivingHurtEvent.class, LivingIncomingDamageEvent.class,
                    e -> new LivingHurtEvent(e.getEntity(), e.getContainer()), null);
            adapt(LivingDeathEvent.class, net.neoforged.neoforge.event.entity.living.LivingDeathEvent.class,
                    e -> new LivingDeathEvent(e.getEntity(), e.getSource()), null);
            adapt(ShieldBlockEvent.class, LivingShieldBlockEvent.class, e -> {
                ShieldBlockEvent forge = new ShieldBlockEvent(e.getEntity(), e.getDamageContainer(), e.getBlocked());
                forge.setBlockedDamage(e.getBlockedDamage());
                forge.setShieldDamage(e.shieldDamage());
                return forge;
            }, (forge, e) -> {
                e.setBlockedDamage(forge.getBlockedDamage());
                e.setShieldDamage(forge.shieldDamage());
                // Cancelling Forge's ShieldBlockEvent stops the shield block; here that is done by
                // clearing the NeoForge event's blocked flag.
                if (forge.isCanceled()) e.setBlocked(false);
            });
            adapt(EntityJoinLevelEvent.class, net.neoforged.neoforge.event.entity.EntityJoinLevelEvent.class,
                    e -> new EntityJoinLevelEvent(e.getEntity(), e.getLevel(), e.loadedFromDisk()), null);
            adapt(EntityTravelToDimensionEvent.class, net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent.class,
                    e -> new EntityTravelToDimensionEvent(e.getEntity(), e.getDimension()), null);
            adapt(AttackEntityEvent.class, net.neoforged.neoforge.event.entity.player.AttackEntityEvent.class,
                    e -> new AttackEntityEvent(e.getEntity(), e.getTarget()), null);
            adapt(PlayerEvent.Clone.class, net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone.class,
                    e -> new PlayerEvent.Clone(e.getEntity(), e.getOriginal(), e.isWasDeath()), null);
            adapt(PlayerEvent.PlayerLoggedInEvent.class, net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent.class,
                    e -> new PlayerEvent.PlayerLoggedInEvent(e.getEntity()), null);
            adapt(PlayerEvent.PlayerLoggedOutEvent.class, net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent.class,
                    e -> new PlayerEvent.PlayerLoggedOutEvent(e.getEntity()), null);
            adapt(PlayerEvent.PlayerRespawnEvent.class, net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent.class,
                    e -> new PlayerEvent.PlayerRespawnEvent(e.getEntity(), e.isEndConquered()), null);
            adapt(PlayerEvent.PlayerChangedDimensionEvent.class,
                    net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent.class,
                    e -> new PlayerEvent.PlayerChangedDimensionEvent(e.getEntity(), e.getFrom(), e.getTo()), null);
            adapt(ServerStoppingEvent.class, net.neoforged.neoforge.event.server.ServerStoppingEvent.class,
                    e -> new ServerStoppingEvent(e.getServer()), null);
            adapt(LivingEntityUseItemEvent.Start.class, net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start.class,
                    e -> new LivingEntityUseItemEvent.Start(e.getEntity(), e.getItem(), e.getDuration()), (f, e) -> e.setDuration(f.getDuration()));
            adapt(LivingEntityUseItemEvent.Tick.class, net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick.class,
                    e -> new LivingEntityUseItemEvent.Tick(e.getEntity(), e.getItem(), e.getDuration()), (f, e) -> e.setDuration(f.getDuration()));
            adapt(LivingEntityUseItemEvent.Stop.class, net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Stop.class,
                    e -> new LivingEntityUseItemEvent.Stop(e.getEntity(), e.getItem(), e.getDuration()), null);
            adapt(LivingEntityUseItemEvent.Finish.class, net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish.class,
                    e -> new LivingEntityUseItemEvent.Finish(e.getEntity(), e.getItem(), e.getDuration()), null);
        }

        private static <N extends Event, F extends N> void adapt(Class<F> forge, Class<N> source, Function<N, F> wrap, BiConsumer<F, N> back) {
            ADAPTERS.put(forge, new Adapter<>(source, wrap, back));
        }

        /** The NeoForge listeners added for each registered target, to remove them on unregister. */
        private final Map<Object, List<Consumer<? extends Event>>> listeners = new IdentityHashMap<>();

        @Override
        public synchronized void register(Object target) {
            if (listeners.containsKey(target)) return;
            boolean statics = target instanceof Class<?>;
            Class<?> type = statics ? (Class<?>) target : target.getClass();
            List<Consumer<? extends Event>> added = new ArrayList<>();
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
                if (annotation == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires "
                            + method.getParameterCount() + " arguments. Event handler methods must require a single argument.");
                }
                added.add(join(method, statics ? null : target, annotation));
            }
            if (added.isEmpty()) {
                throw new IllegalArgumentException(type + " has no " + (statics ? "static " : "") + "@SubscribeEvent methods");
            }
            listeners.put(target, added);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Consumer<? extends Event> join(Method method, Object owner, SubscribeEvent annotation) {
            Class<? extends Event> forgeType = (Class<? extends Event>) method.getParameterTypes()[0];
            MethodHandle handle;
            try {
                method.setAccessible(true);
                handle = MethodHandles.lookup().unreflect(method);
                if (owner != null) handle = handle.bindTo(owner);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Cannot access " + method, e);
            }
            MethodHandle call = handle;
            Adapter adapter = ADAPTERS.get(forgeType);
            Class<? extends Event> source = adapter == null ? forgeType : adapter.source();
            // Each call builds a new Forge event, so listeners do not share one object as they do
            // on Forge's bus: what one listener sets reaches the next only through cancellation
            // and the fields the back writer copies, such as use duration or blocked damage.
            Consumer<Event> listener = event -> {
                Event forge = event;
                if (!forgeType.isInstance(event)) {
                    forge = (Event) adapter.wrap().apply(event);
                    // Copied in so that a Forge listener registered with receiveCanceled sees a
                    // cancel made by an earlier listener, as it would on Forge.
                    if (forge instanceof ICancellableEvent f && event instanceof ICancellableEvent n) f.setCanceled(n.isCanceled());
                }
                invoke(call, forge);
                // Skipped for a Forge event posted directly, since its listeners already changed
                // that same object in place.
                if (forge != event) {
                    if (forge instanceof ICancellableEvent f && event instanceof ICancellableEvent n) n.setCanceled(f.isCanceled());
                    if (adapter.back() != null) adapter.back().accept(forge, event);
                }
            };
            // Listening on the NeoForge type lets the game's own NeoForge events reach this Forge
            // listener, not only events posted through this bus.
            NeoForge.EVENT_BUS.addListener(annotation.priority().neo(), annotation.receiveCanceled(), (Class) source, listener);
            return listener;
        }

        private static void invoke(MethodHandle call, Event event) {
            try {
                call.invoke(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized void unregister(Object target) {
            List<Consumer<? extends Event>> added = listeners.remove(target);
            if (added != null) added.forEach(NeoForge.EVENT_BUS::unregister);
        }

        @Override
        public boolean post(Event event) {
            // Every NeoForge listener for this event's type also receives it, not only the
            // listeners registered through this bus.
            NeoForge.EVENT_BUS.post(event);
            return event instanceof ICancellableEvent cancellable && cancellable.isCanceled();
        }
    }
}
