// The launcher's load phase: what FML and NeoForge do to load one mod, and no more.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.server.packs.PackType;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mod as FML would: constructs its @Mod class with a mod bus and a container, subscribes
 * its @EventBusSubscriber classes, then posts the mod-bus events in the loader's order. Failures
 * of a step are reported (and kept in {@link #problems()}) and loading goes on with the next step.
 */
public final class ModLoader {
    /** Vanilla fills these registries first, in this order; the rest follow in creation order. */
    private static final List<String> REGISTRY_ORDER = List.of(
            "sound_event", "fluid", "mob_effect", "block", "entity_type", "item", "potion",
            "particle_type", "block_entity_type", "menu");
    /** The client's registration events, posted on the mod bus after client setup (client owner's classes). */
    private static final List<String> CLIENT_EVENTS = List.of(
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterLayerDefinitions",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterRenderers",
            "net.neoforged.neoforge.client.event.RegisterMenuScreensEvent",
            "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
            "net.neoforged.neoforge.client.event.RegisterGuiLayersEvent",
            "net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent",
            "net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent",
            "net.neoforged.neoforge.client.event.RegisterItemModelsEvent",
            "net.neoforged.neoforge.client.event.AddClientReloadListenersEvent");

    private final String modClassName;
    private final Dist dist;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<String> problems = new ArrayList<>();
    private final Consumer<String> log;
    private ModContainer container;
    private Object modInstance;

    public ModLoader(String modClassName, Dist dist, Consumer<String> log) {
        this.modClassName = modClassName;
        this.dist = dist;
        this.log = log;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    public Object modInstance() {
        return modInstance;
    }

    /** What went wrong while loading, one line each. */
    public List<String> problems() {
        return problems;
    }

    /** What each creative tab lists, once buildCreativeTabs has run. */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs() {
        return net.minecraft.world.item.CreativeModeTabs.contents();
    }

    /** Runs every load step in order. */
    public ModLoader load() {
        FMLEnvironment.setDist(dist);
        Class<?> modClass;
        try {
            modClass = Class.forName(modClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Mod class not found: " + modClassName, e);
        }
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalStateException(modClassName + " has no @Mod annotation");
        container = new ModContainer(mod.value(), modBus);
        ModList.get().add(container);
        ModLoadingContext.get().setActiveContainer(container);
        // The game's own bootstrap: its built-in blocks, items, effects, potions, attributes and entity types
        // are in their registries before any mod loads.
        step("bootstrap the game's registries", () -> {
            for (Class<?> builtIn : List.of(net.minecraft.world.level.block.Blocks.class, net.minecraft.world.item.Items.class,
                    net.minecraft.world.effect.MobEffects.class, net.minecraft.world.item.alchemy.Potions.class, net.minecraft.world.entity.ai.attributes.Attributes.class,
                    net.minecraft.world.entity.EntityTypes.class)) {
                try {
                    Class.forName(builtIn.getName(), true, builtIn.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        step("construct " + modClass.getSimpleName(), () -> construct(modClass));
        step("subscribe @EventBusSubscriber classes", () -> subscribeAll(modClass, mod.value()));
        step("touch NeoForge registries", () -> NeoForgeRegistries.ENTITY_DATA_SERIALIZERS.key());
        for (Registry<?> registry : orderedRegistries()) {
            step("RegisterEvent " + registry.key().identifier(), () -> modBus.post(new RegisterEvent(registry.key(), registry)));
        }
        step("EntityAttributeCreationEvent", this::attributes);
        step("RegisterPayloadHandlersEvent", () -> modBus.post(new RegisterPayloadHandlersEvent()));
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
            step("config " + config.getFileName(), () -> {
                config.load(configFolder(config));
                modBus.post(new ModConfigEvent.Loading(config));
            });
        }
        step("FMLCommonSetupEvent", () -> modBus.post(new FMLCommonSetupEvent()));
        for (PackType type : PackType.values()) {
            if (type == PackType.CLIENT_RESOURCES && dist != Dist.CLIENT) continue;
            step("AddPackFindersEvent " + type, () -> modBus.post(new AddPackFindersEvent(type)));
        }
        step("RegisterGameTestsEvent", () -> modBus.post(new net.neoforged.neoforge.event.RegisterGameTestsEvent()));
        if (dist == Dist.CLIENT) {
            step("FMLClientSetupEvent", () -> modBus.post(new FMLClientSetupEvent()));
            for (String name : CLIENT_EVENTS) step(name.substring(name.lastIndexOf('.') + 1), () -> postByName(name));
            step("resource reload", () -> {
                // The client's resources are the mod's assets (the game's own aren't here).
                var minecraft = net.minecraft.client.Minecraft.getInstance();
                minecraft.setResourceManager(net.minecraft.server.packs.resources.ResourceManager.of("assets",
                        List.of(root(modClass))));
                minecraft.reloadResources();
            });
        }
        ModLoadingContext.get().setActiveContainer(null);
        return this;
    }

    /** The mod's folder or jar. */
    private static Path root(Class<?> modClass) {
        try {
            return Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SYNCED configs are the world's (world/serverconfig); the others live in config/. */
    private static Path configFolder(ModConfig config) {
        return config.getType() == ModConfig.Type.SYNCED
                ? FMLPaths.GAMEDIR.get().resolve("world").resolve("serverconfig")
                : FMLPaths.CONFIGDIR.get();
    }

    private void step(String name, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
            String line = name + " failed: " + describe(cause);
            problems.add(line);
            log.accept("[load] " + line);
        }
    }

    /** The exception and where it came from: the first frame outside the JDK and the host. */
    static String describe(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root
                && (root instanceof InvocationTargetException || root.getMessage() == null || root instanceof IllegalStateException && root.getCause() != null)) {
            root = root.getCause();
        }
        for (StackTraceElement frame : root.getStackTrace()) {
            String c = frame.getClassName();
            if (c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("sun.") || c.startsWith("host.")) continue;
            return root + " (at " + frame + ")";
        }
        return root.toString();
    }

    private void construct(Class<?> modClass) {
        // The first public constructor found whose parameters are all IEventBus, ModContainer or
        // Dist is used, in reflection order. NeoForge instead requires exactly one public
        // constructor and also accepts an FMLModContainer parameter.
        Constructor<?> constructor = Arrays.stream(modClass.getConstructors())
                .filter(c -> Arrays.stream(c.getParameterTypes()).allMatch(
                        p -> p == IEventBus.class || p == ModContainer.class || p == Dist.class))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(modClass + " has no constructor FML can call"));
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(p -> p == IEventBus.class ? modBus : p == ModContainer.class ? container : dist)
                .toArray();
        try {
            modInstance = constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("mod constructor threw", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finds the mod's @EventBusSubscriber classes by scanning its own classes, and subscribes them. */
    private void subscribeAll(Class<?> modClass, String modId) {
        for (String name : scan(modClass)) {
            Class<?> type;
            try {
                type = Class.forName(name, false, modClass.getClassLoader());
            } catch (Throwable e) {
                problems.add("load " + name + " failed: " + e);
                continue;
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) continue;
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) continue;
            if (!Arrays.asList(subscriber.value()).contains(dist)) continue;
            step("subscribe " + type.getSimpleName(), () -> subscribe(type));
        }
    }

    /**
     * Subscribes each static @SubscribeEvent method: mod-bus events (IModBusEvent) on the mod bus,
     * the others on NeoForge.EVENT_BUS.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void subscribe(Class<?> type, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + " to be static");
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " must take exactly one Event");
            }
            Class<? extends Event> eventType = (Class<? extends Event>) method.getParameterTypes()[0];
            MethodHandle handle;
            try {
                method.setAccessible(true);
                handle = MethodHandles.lookup().unreflect(method);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Cannot access " + method, e);
            }
            Consumer listener = event -> {
                try {
                    handle.invoke(event);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            };
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class) eventType, listener);
        }
    }

    private void subscribe(Class<?> type) {
        subscribe(type, modBus);
    }

    /** Names of the classes next to the mod class (its folder or jar) that carry @EventBusSubscriber. */
    static List<String> scan(Class<?> modClass) {
        byte[] marker = ("L" + EventBusSubscriber.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        // Only the mod class's own package and its subpackages are searched, while FML scans every
        // class in the mod file. A class matches if its bytes contain the annotation's descriptor
        // anywhere, even if it only mentions the annotation, which is why subscribeAll still
        // checks getAnnotation.
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        List<String> found = new ArrayList<>();
        Path root = root(modClass);
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve(prefix))) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        if (contains(Files.readAllBytes(file), marker)) {
                            found.add(className(root.relativize(file).toString().replace('\\', '/')));
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.getName().startsWith(prefix) || !entry.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (contains(in.readAllBytes(), marker)) found.add(className(entry.getName()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + root, e);
        }
        found.sort(null);
        return found;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i <= data.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Every registry, the vanilla-ordered ones first. */
    private static List<Registry<?>> orderedRegistries() {
        List<Registry<?>> all = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(all::add);
        all.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return all;
    }

    private static int rank(Registry<?> registry) {
        int index = REGISTRY_ORDER.indexOf(registry.key().identifier().getPath());
        return index < 0 ? REGISTRY_ORDER.size() : index;
    }

    private void attributes() {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(map));
        map.forEach(DefaultAttributes::put);
    }

    /** Posts a client registration event, made with its no-argument constructor, if the class exists. */
    private void postByName(String name) {
        Class<?> type;
        try {
            type = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no " + name + " in this host");
        }
        try {
            modBus.post((Event) type.getConstructor().newInstance());
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + name + ": " + e);
        }
    }

    /**
     * Fills the creative tabs, as the client does when it joins a world (the tabs' items may need
     * its registries): each registered tab's own items, then those the mod adds to it on the mod bus.
     */
    @SuppressWarnings("unchecked")
    public void buildCreativeTabs(net.minecraft.core.HolderLookup.Provider holders) {
        Registry<CreativeModeTab> tabs = (Registry<CreativeModeTab>) (Registry<?>)
                BuiltInRegistries.REGISTRY.getValue(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB.identifier());
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        if (tabs != null) {
            for (var entry : tabs.entrySet()) keys.add(entry.getKey());
        }
        for (var field : net.minecraft.world.item.CreativeModeTabs.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    ResourceKey<CreativeModeTab> key = (ResourceKey<CreativeModeTab>) field.get(null);
                    if (!keys.contains(key)) keys.add(key);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Both arguments are fixed: the default feature flags and permission true. So
        // operator-only items are always listed, whereas the client passes the world's enabled
        // features and whether the player may see the operator tab.
        var parameters = new CreativeModeTab.ItemDisplayParameters(net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS, true, holders);
        creativeTabs().clear();
        for (ResourceKey<CreativeModeTab> key : keys) {
            List<ItemStack> items = new ArrayList<>();
            CreativeModeTab tab = tabs == null ? null : tabs.getValue(key);
            if (tab != null) {
                tab.buildContents(parameters);
                items.addAll(tab.getDisplayItems());
            }
            // The mod's additions are appended after the tab's own display items, once per key.
            // This includes keys that come only from CreativeModeTabs fields and have no
            // registered tab.
            items.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries());
            creativeTabs().put(key, items);
        }
    }
}
