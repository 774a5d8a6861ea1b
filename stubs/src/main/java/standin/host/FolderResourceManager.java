// Stand-in for the game's server resource manager: the files of one data pack folder (data/<namespace>/<path>).
package standin.host;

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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class FolderResourceManager implements ResourceManager {
    private final Path dataRoot;

    FolderResourceManager(Path packRoot) {
        // Only the data folder of this one pack is read, so nothing is stacked or overridden as it
        // is across the packs in the game's resource manager.
        this.dataRoot = packRoot.resolve("data");
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        Path file = dataRoot.resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(file) ? Optional.of(new Resource(file)) : Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path namespace : children(dataRoot)) {
            Path folder = namespace.resolve(path);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    String relative = namespace.relativize(file).toString().replace('\\', '/');
                    ResourceLocation id = ResourceLocation.tryParse(namespace.getFileName() + ":" + relative);
                    if (id != null && filter.test(id)) {
                        found.put(id, new Resource(file));
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return found;
    }

    static List<Path> children(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(Files::isDirectory).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
