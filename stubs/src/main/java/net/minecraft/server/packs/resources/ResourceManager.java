// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager, written from the mod's callers.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface ResourceManager extends ResourceProvider {
    ResourceManager EMPTY = of("", List.of());

    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    default Resource getResourceOrThrow(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }

    /**
     * Minecraft's ResourceManager has no such factory. This stub reads loose files under each
     * root's directory folder, and a later root wins over an earlier one.
     */
    static ResourceManager of(String directory, List<Path> roots) {
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(Identifier id) {
                for (int i = roots.size() - 1; i >= 0; i--) {
                    Path file = roots.get(i).resolve(directory).resolve(id.getNamespace()).resolve(id.getPath());
                    if (Files.isRegularFile(file)) return Optional.of(new Resource(roots.get(i).toString(), () -> Files.newInputStream(file)));
                }
                return Optional.empty();
            }

            @Override
            public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
                Map<Identifier, Resource> found = new TreeMap<>();
                for (Path root : roots) {
                    Path base = root.resolve(directory);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> namespaces = Files.list(base)) {
                        for (Path namespace : namespaces.toList()) {
                            Path start = namespace.resolve(path);
                            if (!Files.isDirectory(start)) continue;
                            try (Stream<Path> files = Files.walk(start)) {
                                for (Path file : files.filter(Files::isRegularFile).toList()) {
                                    String relative = namespace.relativize(file).toString().replace('\\', '/');
                                    Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString(), relative);
                                    if (filter.test(id)) found.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                return found;
            }
        };
    }
}
