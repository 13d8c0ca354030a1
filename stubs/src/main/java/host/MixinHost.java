// The launcher's mixin service: joins the mod's mixins (named by its neoforge.mods.toml) to the stand-ins through the real Mixin library.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/**
 * Bootstraps Mixin once per JVM with the configs that the mods' {@code META-INF/neoforge.mods.toml} name in
 * {@code [[mixins]]} (as NeoForge does), and gives the {@link TransformingClassLoader} in which the host and the mod
 * run with their mixins applied. A mixin or injector that finds no target in the stand-ins is skipped (the config
 * says {@code "required": false}, {@code "defaultRequire": 0}); Mixin's warnings go to standard error, and with
 * {@code -Dhost.mixinLog=true} also its applications ("Mixing ... into ..."). Add {@code -Dmixin.debug.countInjections=true}
 * to have each injector that finds no target named (that mixin is then dropped).
 */
public final class MixinHost {
    private static TransformingClassLoader loader;

    private MixinHost() {
    }

    /** True if {@code type} was loaded with mixins applied. */
    public static boolean applied(Class<?> type) {
        return type.getClassLoader() instanceof TransformingClassLoader;
    }

    /** The loader that applies the mixins; the first call bootstraps Mixin. */
    public static synchronized TransformingClassLoader loader() {
        if (loader == null) {
            MixinBootstrap.init();
            for (String config : configs()) Mixins.addConfiguration(config);
            // MixinExtras registers its extensions with the transformer, so it comes after it.
            IMixinTransformer transformer = ((Service) MixinService.getService()).factory().createTransformer();
            MixinExtrasBootstrap.init();
            // Every phase is set to the client side, whether or not the game is actually running
            // as a client.
            for (MixinEnvironment.Phase phase : List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT))
                MixinEnvironment.getEnvironment(phase).setSide(MixinEnvironment.Side.CLIENT);
            try {
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin would not enter its default phase", e);
            }
            loader = new TransformingClassLoader(MixinHost.class.getClassLoader(), transformer);
        }
        return loader;
    }

    /** Runs {@code className}'s {@code main(String[])} as loaded by the mixin loader (with it as the context loader). */
    public static void main(String className, String[] args) throws Exception {
        ClassLoader loader = loader();
        Thread.currentThread().setContextClassLoader(loader);
        Method main = Class.forName(className, true, loader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    /** The mixin configs that the mods' neoforge.mods.toml files name. */
    static List<String> configs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> tomls = MixinHost.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                    List<Config> mixins = toml.getOrElse("mixins", List.of());
                    for (Config mixin : mixins) {
                        String config = mixin.get("config");
                        if (config != null && !configs.contains(config)) configs.add(config);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read neoforge.mods.toml", e);
        }
        return configs;
    }

    static byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream in = MixinHost.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** The mixin service: class bytes from the classpath, classes from the mixin loader. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
        private final Map<String, Boolean> invalid = new HashMap<>();

        IMixinTransformerFactory factory() {
            return getInternal(IMixinTransformerFactory.class);
        }

        @Override
        public String getName() {
            return "scorchedarchitect host";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
            return MixinEnvironment.CompatibilityLevel.JAVA_25;
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return this;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return MixinHost.class.getClassLoader().getResourceAsStream(name);
        }

        @Override
        protected ILogger createLogger(String name) {
            return new Logger(name);
        }

        // IClassProvider
        @Override
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return findClass(name, true);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, loader != null ? loader : MixinHost.class.getClassLoader());
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, MixinHost.class.getClassLoader());
        }

        // IClassBytecodeProvider
        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
            // The runTransformers flag is ignored here, so Mixin always gets the unmodified class
            // bytes from the host's own classpath.
            ClassNode node = new ClassNode();
            new ClassReader(bytes(name.replace('/', '.'))).accept(node, readerFlags);
            return node;
        }

        // IClassTracker
        @Override
        public synchronized void registerInvalidClass(String name) {
            invalid.put(name, true);
        }

        @Override
        public boolean isClassLoaded(String name) {
            return loader != null && loader.isLoaded(name);
        }

        @Override
        public synchronized String getClassRestrictions(String name) {
            return invalid.containsKey(name) ? "INVALID" : "";
        }
    }

    /** A flat key-value store for Mixin's global properties. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        @Override
        public synchronized void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value != null ? value.toString() : defaultValue;
        }
    }

    /** Warnings and errors to standard error, a line each; with -Dhost.mixinLog=true, stack traces and Mixin's applications too. */
    static final class Logger extends LoggerAdapterAbstract {
        private static final boolean VERBOSE = Boolean.getBoolean("host.mixinLog");
        private static final PrintStream ERR = System.err;

        Logger(String name) {
            super(name);
        }

        @Override
        public String getType() {
            return "host";
        }

        private static boolean shown(Level level, String message) {
            return level.ordinal() <= Level.WARN.ordinal() || VERBOSE && message.startsWith("Mixing ");
        }

        @Override
        public void catching(Level level, Throwable t) {
            if (shown(level, "")) {
                if (VERBOSE) t.printStackTrace(ERR);
                else ERR.println("[mixin/" + level + "] " + t);
            }
        }

        @Override
        public void log(Level level, String message, Object... params) {
            if (!shown(level, message)) return;
            StringBuilder text = new StringBuilder();
            int from = 0;
            int param = 0;
            for (int at; (at = message.indexOf("{}", from)) >= 0; from = at + 2)
                text.append(message, from, at).append(param < params.length ? params[param++] : "{}");
            text.append(message.substring(from));
            ERR.println("[mixin/" + level + "] " + text);
            if (VERBOSE && param < params.length && params[params.length - 1] instanceof Throwable t) t.printStackTrace(ERR);
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            if (!shown(level, message)) return;
            ERR.println("[mixin/" + level + "] " + message + (t != null && !VERBOSE ? ": " + t : ""));
            if (t != null && VERBOSE) t.printStackTrace(ERR);
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            // Hands the throwable back without logging anything, whereas Mixin's log4j-backed
            // logger also logs it at ERROR level.
            return t;
        }
    }
}
