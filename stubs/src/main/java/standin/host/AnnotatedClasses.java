// Stand-in for a loader's class scan: finds the classes on the class path that carry an annotation, as Forge's and NeoForge's mod scanners and JEI's plugin finder do.
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class AnnotatedClasses {
    private AnnotatedClasses() {
    }

    /** Class names whose class carries the annotation, each with the annotation's "value" (null when it has none). */
    public static Map<String, Object> find(Class<?> annotation) {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        Map<String, Object> found = new HashMap<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            for (byte[] bytes : classFiles(Path.of(entry))) {
                scan(bytes, descriptor, found);
            }
        }
        return found;
    }

    private static List<byte[]> classFiles(Path entry) {
        List<byte[]> classes = new ArrayList<>();
        try {
            if (Files.isDirectory(entry)) {
                try (Stream<Path> files = Files.walk(entry)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                        classes.add(Files.readAllBytes(file));
                    }
                }
            } else if (entry.toString().endsWith(".jar") && Files.isRegularFile(entry)) {
                try (JarFile jar = new JarFile(entry.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry jarEntry = entries.nextElement();
                        if (jarEntry.getName().endsWith(".class") && !jarEntry.getName().startsWith("META-INF")) {
                            try (InputStream in = jar.getInputStream(jarEntry)) {
                                classes.add(in.readAllBytes());
                            }
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return classes;
    }

    private static void scan(byte[] bytes, String descriptor, Map<String, Object> found) {
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            private String name;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                this.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                if (!annotationDescriptor.equals(descriptor)) {
                    return null;
                }
                found.put(name, null);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if (key.equals("value")) {
                            found.put(name, value);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
