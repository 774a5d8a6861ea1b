// Stand-in for JEI 19's plugin finder: scans the class path's folders and jars with ASM for classes annotated @JeiPlugin and creates them.
package mezz.jei.library.startup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class PluginFinder {
    private static final String DESCRIPTOR = Type.getDescriptor(JeiPlugin.class);
    private static final byte[] DESCRIPTOR_BYTES = DESCRIPTOR.getBytes(StandardCharsets.UTF_8);

    private PluginFinder() {
    }

    /** Creates each annotated class through the thread's context class loader, in class path order. */
    public static List<IModPlugin> createPlugins() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<IModPlugin> plugins = new ArrayList<>();
        for (String className : findAnnotatedClasses()) {
            try {
                Class<?> pluginClass = Class.forName(className, true, loader);
                plugins.add(pluginClass.asSubclass(IModPlugin.class).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException exception) {
                throw new IllegalStateException("Cannot create JEI plugin " + className, exception);
            }
        }
        return plugins;
    }

    /** The class path is java.class.path, the URLs of the context loader and its parents, and the jars that jars' manifests name. */
    static Set<String> findAnnotatedClasses() {
        Deque<Path> pending = new ArrayDeque<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                pending.add(Path.of(entry));
            }
        }
        for (ClassLoader loader = Thread.currentThread().getContextClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    toPath(url.toString()).ifPresent(pending::add);
                }
            }
        }
        Set<Path> seen = new LinkedHashSet<>();
        Set<String> found = new LinkedHashSet<>();
        try {
            while (!pending.isEmpty()) {
                Path root = pending.poll().toAbsolutePath().normalize();
                if (!seen.add(root)) {
                    continue;
                }
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                            checkClass(Files.readAllBytes(file), found);
                        }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    scanJar(root, pending, found);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return found;
    }

    private static void scanJar(Path jar, Deque<Path> pending, Set<String> found) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath != null) {
                for (String entry : classPath.trim().split("\\s+")) {
                    toPath(jar.getParent().toUri().resolve(entry).toString()).ifPresent(pending::add);
                }
            }
            for (JarEntry entry : file.stream().toList()) {
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = file.getInputStream(entry)) {
                        checkClass(in.readAllBytes(), found);
                    }
                }
            }
        }
    }

    private static java.util.Optional<Path> toPath(String uri) {
        try {
            URI parsed = new URI(uri);
            return "file".equals(parsed.getScheme()) ? java.util.Optional.of(Path.of(parsed)) : java.util.Optional.empty();
        } catch (URISyntaxException | IllegalArgumentException exception) {
            return java.util.Optional.empty();
        }
    }

    /** Only class files whose constant pool holds the descriptor are parsed. */
    private static void checkClass(byte[] bytes, Set<String> found) {
        if (!containsDescriptor(bytes)) {
            return;
        }
        ClassReader reader = new ClassReader(bytes);
        boolean[] annotated = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                annotated[0] |= DESCRIPTOR.equals(descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (annotated[0]) {
            found.add(reader.getClassName().replace('/', '.'));
        }
    }

    private static boolean containsDescriptor(byte[] bytes) {
        outer:
        for (int start = 0; start <= bytes.length - DESCRIPTOR_BYTES.length; start++) {
            for (int i = 0; i < DESCRIPTOR_BYTES.length; i++) {
                if (bytes[start + i] != DESCRIPTOR_BYTES[i]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
