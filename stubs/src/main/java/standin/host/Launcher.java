// Stand-in for a mod loader's launcher: starts the real Mixin library with the mod's mixin config, then runs the game through a transforming class loader and reads typed commands.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private Launcher() {
    }

    /** {@code fabric|forge|neoforge [--with jei] [--with emi] [--data DIR] [--config DIR]}, then one command a line on standard input. */
    public static void main(String[] args) throws IOException {
        Function<String, String> game = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String output = game.apply(line.trim());
            if (output == null) {
                break;
            }
            if (!output.isEmpty()) {
                System.out.println(output);
            }
        }
    }

    /** Starts the game for one loader and returns its command runner; a null answer means the game quit. */
    @SuppressWarnings("unchecked")
    public static Function<String, String> start(String[] args) {
        String loader = args.length == 0 ? "fabric" : args[0];
        // NeoForge's event bus logs through Log4j's API; the host gives it Log4j's simple logger.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        for (String config : mixinConfigs(loader)) {
            Mixins.addConfiguration(config);
        }
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        GameClassLoader classLoader = new GameClassLoader(Launcher.class.getClassLoader(), MixinService.transformerFactory.createTransformer());
        MixinService.gameClassLoader = classLoader;
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            Class<?> game = classLoader.loadClass("standin.host.Game");
            return (Function<String, String>) game.getConstructor(String[].class).newInstance((Object) args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot start the game", exception);
        }
    }

    /**
     * The mixin configs the loader's metadata names: fabric.mod.json "mixins" (Fabric), the jar manifest's
     * MixinConfigs (Forge), or the [[mixins]] entries of neoforge.mods.toml (NeoForge).
     */
    static List<String> mixinConfigs(String loader) {
        List<String> configs = new ArrayList<>();
        if (loader.equals("fabric")) {
            for (JsonElement config : JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject().getAsJsonArray("mixins")) {
                configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        } else if (loader.equals("forge")) {
            try {
                for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
                    try (InputStream in = url.openStream()) {
                        String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                        if (names != null) {
                            configs.addAll(List.of(names.trim().split("\\s*,\\s*")));
                        }
                    }
                }
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        } else {
            // NeoForge parses this file as TOML. This pattern finds only a double-quoted config
            // key that comes first in its [[mixins]] table.
            Matcher matcher = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(resource("META-INF/neoforge.mods.toml"));
            while (matcher.find()) {
                configs.add(matcher.group(1));
            }
        }
        return configs;
    }

    public static String resource(String name) {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, phase);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot enter Mixin phase " + phase, exception);
        }
    }
}
