// The launcher's class loader: loads the host's and the mod's classes itself and passes them through the mixin transformer.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for the stand-ins (net.minecraft, net.neoforged but its real event bus, com.mojang, ...), the
 * launcher package (but the mixin machinery) and the mod: each such class's bytes go through the mixin transformer
 * before it is defined; classes that only the transformer makes (mixin-generated ones) come from it too.
 * Everything else (the JDK, the real libraries, mixin itself) comes from the parent.
 */
public final class TransformingClassLoader extends ClassLoader {
    static final List<String> OWN = List.of("net.minecraft.", "net.minecraftforge.", "net.neoforged.", "com.mojang.",
            "com.geckolib.", "software.bernie.", "host.", "com.dorrolia.");
    static final List<String> PARENT = List.of("net.neoforged.bus.", "host.MixinHost", "host.TransformingClassLoader");
    /** Loaded but left unmixed: their mixins call a real device the host hasn't (OpenAL through LWJGL's natives). */
    static final List<String> UNMIXED = List.of("com.mojang.blaze3d.audio.Channel");

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("mixin-host", parent);
        this.transformer = transformer;
    }

    static boolean own(String name) {
        for (String prefix : PARENT) if (name.startsWith(prefix)) return false;
        for (String prefix : OWN) if (name.startsWith(prefix)) return true;
        return false;
    }

    public boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        byte[] bytes = null;
        try {
            if (url != null) try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes != null) {
            if (!UNMIXED.contains(name)) bytes = transformer.transformClassBytes(name, name, bytes);
        } else {
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) throw new ClassNotFoundException(name);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException alreadyDefined) {
                    // another thread defined it
                }
            }
        }
        return defineClass(name, bytes, 0, bytes.length, url != null ? domain(url, path) : null);
    }

    /** The class's code source is its class folder or jar, as the plain loader's would be (the mod loader scans it). */
    private ProtectionDomain domain(URL url, String path) {
        String text = url.toString();
        String root = text.startsWith("jar:") ? text.substring(4, text.indexOf("!/")) : text.substring(0, text.length() - path.length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(r).toURL(), (CodeSigner[]) null), null, this, null);
            } catch (MalformedURLException e) {
                return null;
            }
        });
    }
}
