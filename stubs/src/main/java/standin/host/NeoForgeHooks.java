// Stand-in for NeoForge's mod loading and client events: constructs the @Mod class neoforge.mods.toml names with (IEventBus, ModContainer), posts key registration on its mod bus and the client events on the game bus.
package standin.host;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NeoForgeHooks implements LoaderHooks {
    private final Minecraft minecraft;
    private final Path configDir;
    private final Set<String> mods;

    NeoForgeHooks(Minecraft minecraft, Path configDir, Set<String> mods) {
        this.minecraft = minecraft;
        this.configDir = configDir;
        this.mods = mods;
    }

    @Override
    public void start() {
        FMLPaths.setConfigDir(configDir);
        ModList.of(mods);
        IEventBus modBus = BusBuilder.builder().build();
        for (String modId : ForgeHooks.modIds(Launcher.resource("META-INF/neoforge.mods.toml"))) {
            try {
                Class<?> modClass = Class.forName(ForgeHooks.modClass(Mod.class, modId), true, NeoForgeHooks.class.getClassLoader());
                Constructor<?> constructor = modClass.getConstructors()[0];
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int i = 0; i < arguments.length; i++) {
                    Class<?> type = constructor.getParameterTypes()[i];
                    // Parameters other than IEventBus and ModContainer get null here, whereas
                    // NeoForge also supplies types such as Dist.
                    arguments[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? new ModContainer() : null;
                }
                constructor.newInstance(arguments);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot construct mod " + modId, exception);
            }
        }
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
    }

    @Override
    public void tickStart() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
    }

    @Override
    public void tickEnd() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void screenOpened(Screen screen) {
    }

    @Override
    public boolean allowScroll(Screen screen, double mouseX, double mouseY, double amount) {
        return !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, amount)).isCanceled();
    }

    @Override
    public void afterRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY));
    }
}
