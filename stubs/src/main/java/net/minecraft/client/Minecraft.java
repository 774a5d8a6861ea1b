// Stand-in for Minecraft's client: the window, font, player, level, open screen and resources; the host drives its ticks and frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final Window window;
    private final ResourceManager resourceManager;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private final Deque<Long> frameTimes = new ArrayDeque<>();

    public Minecraft(Window window, ResourceManager resourceManager) {
        this.window = window;
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins a singleplayer world: the level, its player and the integrated server with the same registries. */
    public void joinWorld(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.singleplayerServer = new IntegratedServer(level.registryAccess());
        this.connection = new ClientPacketListener(level.registryAccess());
    }

    /**
     * Setting null here only clears the screen; the game instead opens the title screen when no
     * level is loaded.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Frames rendered during the last second. */
    public int getFps() {
        // Counts frames over the last second on each call, where the game reports a figure it
        // updates once a second.
        long now = System.nanoTime();
        while (!frameTimes.isEmpty() && now - frameTimes.peekFirst() > 1_000_000_000L) {
            frameTimes.pollFirst();
        }
        return frameTimes.size();
    }

    /** The host calls this after each rendered frame. */
    public void frameRendered() {
        frameTimes.addLast(System.nanoTime());
        getFps();
    }
}
