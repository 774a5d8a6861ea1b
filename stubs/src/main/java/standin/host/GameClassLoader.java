// Stand-in for a loader's transforming class loader: loads the game's, the loaders' and the mods' classes through the Mixin transformer.
package standin.host;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
    /** Classes shared with the launcher: the JDK, libraries, Mixin itself and the launcher's own classes. */
    private static final String[] SHARED = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.", "com.google.",
        "org.slf4j.", "org.apache.", "org.junit.", "org.opentest4j.", "org.lwjgl.", "net.jodah.", "net.neoforged.bus.",
        "standin.host.Launcher", "standin.host.MixinService", "standin.host.GlobalPropertyService", "standin.host.GameClassLoader"
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = isShared(name) ? getParent().loadClass(name) : findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private static boolean isShared(String name) {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = readClassBytes(getParent(), name);
        // Mixin makes some classes itself (such as records nested in a mixin): they have no bytes on the class path.
        byte[] transformed = bytes == null
                ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                : transformer.transformClassBytes(name, name, bytes);
        if (transformed == null) {
            throw new ClassNotFoundException(name);
        }
        // Classes are defined without a code source, so getProtectionDomain().getCodeSource() is
        // null, whereas Fabric's loader gives each class its jar's.
        return defineClass(name, transformed, 0, transformed.length);
    }

    static byte[] readClassBytes(ClassLoader loader, String name) {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }
}
