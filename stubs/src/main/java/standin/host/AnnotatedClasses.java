// Stand-in for a loader's class scan: finds the classes on the class path that carry an annotation, as Forge's and NeoForge's mod scanners and JEI's plugin finder do.
package standin.host;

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
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class AnnotatedClasses {
    private AnnotatedClasses() {
    }

    /**
     * Class names, in class path order, whose class carries the annotation, each with the annotation's
     * "value" (null when it has none). The class path is java.class.path, the URLs of the context loader
     * and its parents, and the jars that jars' manifests name.
     */
    public static Map<String, Object> find(Class<?> annotation) {
        String descriptor = Type.getDescriptor(annotation);
        Deque<Path> pending = new ArrayDeque<>();
        // Every class path entry is scanned, not only mod files as in the loaders' scanners, so
        // any library class carrying the annotation is found too.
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
        Map<String, Object> found = new LinkedHashMap<>();
        try {
            while (!pending.isEmpty()) {
                Path root = pending.poll().toAbsolutePath().normalize();
                if (!seen.add(root)) {
                    continue;
                }
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                            checkClass(Files.readAllBytes(file), descriptor, found);
                        }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    scanJar(root, descriptor, pending, found);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return found;
    }

    private static void scanJar(Path jar, String descriptor, Deque<Path> pending, Map<String, Object> found) throws IOException {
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
                        checkClass(in.readAllBytes(), descriptor, found);
                    }
                }
            }
        }
    }

    private static Optional<Path> toPath(String uri) {
        try {
            URI parsed = new URI(uri);
            return "file".equals(parsed.getScheme()) ? Optional.of(Path.of(parsed)) : Optional.empty();
        } catch (URISyntaxException | IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /** Only class files whose bytes hold the descriptor are parsed. */
    private static void checkClass(byte[] bytes, String descriptor, Map<String, Object> found) {
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(descriptor)) {
            return;
        }
        ClassReader reader = new ClassReader(bytes);
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                if (!annotationDescriptor.equals(descriptor)) {
                    return null;
                }
                found.put(className, null);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        // Only a "value" given as a plain constant is kept; enum, array or nested
                        // annotation values leave the entry null.
                        if (key.equals("value")) {
                            found.put(className, value);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
