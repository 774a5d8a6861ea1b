// Stand-in for Forge's mod loading and client events: constructs the @Mod class mods.toml names, posts key registration on its mod bus and the client events on the game bus.
package standin.host;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

final class ForgeHooks implements LoaderHooks {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private final Minecraft minecraft;
    private final Path configDir;
    private final Set<String> mods;

    ForgeHooks(Minecraft minecraft, Path configDir, Set<String> mods) {
        this.minecraft = minecraft;
        this.configDir = configDir;
        this.mods = mods;
    }

    /** The modId of each [[mods]] entry of a mods.toml text. */
    static Set<String> modIds(String toml) {
        Set<String> ids = new LinkedHashSet<>();
        String table = "";
        for (String line : toml.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                table = trimmed;
            }
            // Only a double-quoted modId alone on its line is matched, whereas FML parses
            // mods.toml as full TOML.
            Matcher matcher = MOD_ID.matcher(trimmed);
            if (table.equals("[[mods]]") && matcher.matches()) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }

    /** The class annotated with the loader's @Mod for a mod id. */
    static String modClass(Class<?> modAnnotation, String modId) {
        for (Map.Entry<String, Object> entry : AnnotatedClasses.find(modAnnotation).entrySet()) {
            if (modId.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        throw new IllegalStateException("No @Mod class for " + modId);
    }

    @Override
    public void start() {
        FMLPaths.setConfigDir(configDir);
        ModList.of(mods);
        IEventBus modBus = BusBuilder.builder().build();
        for (String modId : modIds(Launcher.resource("META-INF/mods.toml"))) {
            try {
                Class.forName(modClass(Mod.class, modId), true, ForgeHooks.class.getClassLoader())
                        .getConstructor(FMLJavaModLoadingContext.class)
                        .newInstance(new FMLJavaModLoadingContext(modBus));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot construct mod " + modId, exception);
            }
        }
        // Of FML's start-up events on the mod bus, only key registration is posted here; the
        // common and client setup events are not.
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
    }

    @Override
    public void tickStart() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
    }

    @Override
    public void tickEnd() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Forge posts ScreenEvent.Init.Pre and Post when a screen initializes; this stub posts
     * nothing.
     */
    @Override
    public void screenOpened(Screen screen) {
    }

    @Override
    public boolean allowScroll(Screen screen, double mouseX, double mouseY, double amount) {
        return !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, amount));
    }

    @Override
    public void afterRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY));
    }
}
