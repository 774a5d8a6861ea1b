// Stand-in for Fabric Loader and Fabric API at start-up and run time: runs the entry points fabric.mod.json names and fires Fabric API's client events.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class FabricHooks implements LoaderHooks {
    private final Minecraft minecraft;
    private final Path configDir;
    private final Set<String> mods;

    FabricHooks(Minecraft minecraft, Path configDir, Set<String> mods) {
        this.minecraft = minecraft;
        this.configDir = configDir;
        this.mods = mods;
    }

    @Override
    public void start() {
        FabricLoaderImpl.INSTANCE.setup(configDir, mods);
        JsonObject entrypoints = JsonParser.parseString(Launcher.resource("fabric.mod.json")).getAsJsonObject().getAsJsonObject("entrypoints");
        for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Game.instantiate(entry.getAsString())).onInitialize();
        }
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Game.instantiate(entry.getAsString())).onInitializeClient();
        }
    }

    /**
     * Fabric API fires START_CLIENT_TICK at the start of each tick; this stub fires nothing here.
     */
    @Override
    public void tickStart() {
    }

    @Override
    public void tickEnd() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    @Override
    public void screenOpened(Screen screen) {
        // Fabric API also fires BEFORE_INIT before this, and fires both on every init; this stub
        // fires only AFTER_INIT.
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, screen.width, screen.height);
    }

    @Override
    public boolean allowScroll(Screen screen, double mouseX, double mouseY, double amount) {
        // The horizontal scroll amount is always 0 here.
        return ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, mouseX, mouseY, 0.0D, amount);
    }

    @Override
    public void afterRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        ScreenEvents.afterRender(screen).invoker().afterRender(screen, graphics, mouseX, mouseY, 0.0F);
    }
}
