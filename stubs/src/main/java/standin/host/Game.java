// Stand-in for the Minecraft client's main loop: one world from a data pack, a player, ticks, frames into images and input from typed commands.
package standin.host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import javax.imageio.ImageIO;

import dev.emi.emi.runtime.EmiRuntime;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import org.lwjgl.glfw.GLFW;

public final class Game implements Function<String, String> {
    private static final int WINDOW_WIDTH = 1280;
    private static final int WINDOW_HEIGHT = 720;
    private static final int GUI_SCALE = 2;
    /** 60 frames a second at 20 ticks a second. */
    private static final int FRAMES_PER_TICK = 3;
    private static final Map<String, Integer> KEY_NAMES = Map.of(
            "escape", GLFW.GLFW_KEY_ESCAPE, "enter", GLFW.GLFW_KEY_ENTER, "tab", GLFW.GLFW_KEY_TAB,
            "space", GLFW.GLFW_KEY_SPACE, "backspace", GLFW.GLFW_KEY_BACKSPACE, "left", GLFW.GLFW_KEY_LEFT,
            "right", GLFW.GLFW_KEY_RIGHT, "up", GLFW.GLFW_KEY_UP, "down", GLFW.GLFW_KEY_DOWN,
            "shift", GLFW.GLFW_KEY_LEFT_SHIFT);

    private final Minecraft minecraft;
    private final LoaderHooks hooks;
    private final boolean jei;
    private final boolean emi;
    private Screen initializedScreen;
    private int chatSeen;
    private double mouseX;
    private double mouseY;

    public Game(String[] args) {
        String loader = args.length == 0 ? "fabric" : args[0];
        Set<String> mods = new LinkedHashSet<>(List.of("minecraft", "just_enough_crafting_tree"));
        Path data = null;
        Path config = Path.of("run", "config");
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--with" -> mods.add(args[++i]);
                case "--data" -> data = Path.of(args[++i]);
                case "--config" -> config = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        DataPack pack = DataPack.load(data != null ? data : samplePack());
        // The window size and GUI scale are fixed here, whereas in the game the window can be
        // resized and the scale is set by the player or picked from the window size.
        minecraft = new Minecraft(new Window(WINDOW_WIDTH, WINDOW_HEIGHT, GUI_SCALE), pack.resources());
        hooks = switch (loader) {
            case "fabric" -> new FabricHooks(minecraft, config.toAbsolutePath(), withLoaderMods(mods, "fabricloader", "fabric-api"));
            case "forge" -> new ForgeHooks(minecraft, config.toAbsolutePath(), withLoaderMods(mods, "forge"));
            case "neoforge" -> new NeoForgeHooks(minecraft, config.toAbsolutePath(), withLoaderMods(mods, "neoforge"));
            default -> throw new IllegalArgumentException("Unknown loader " + loader);
        };
        hooks.start();
        minecraft.joinWorld(new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384), pack.registryAccess(),
                new Holder.Direct<>(new Biome()), pack.recipeManager()), new LocalPlayer());
        // Recipe viewers build their runtimes once a world's recipes are there.
        jei = mods.contains("jei");
        emi = mods.contains("emi");
        if (jei) {
            JeiStarter.start();
        }
        if (emi) {
            EmiRuntime.start();
        }
    }

    private static Set<String> withLoaderMods(Set<String> mods, String... loaderMods) {
        Set<String> all = new LinkedHashSet<>(mods);
        all.addAll(List.of(loaderMods));
        return all;
    }

    /** The sample data pack that ships with the host (stubs/src/main/resources/data). */
    private static Path samplePack() {
        URL data = Game.class.getClassLoader().getResource("data");
        try {
            return new File(data.toURI()).toPath().getParent();
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static Object instantiate(String className) {
        try {
            return Class.forName(className, true, Game.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create " + className, exception);
        }
    }

    @Override
    public String apply(String line) {
        String[] words = line.split("\\s+");
        StringJoiner out = new StringJoiner("\n");
        try {
            switch (words[0]) {
                case "", "#" -> {
                }
                case "quit" -> {
                    return null;
                }
                case "give" -> out.add(give(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
                case "hold" -> out.add(hold(item(words[1])));
                case "inventory" -> minecraft.setScreen(new InventoryScreen(minecraft.player));
                case "key" -> out.add(key(words[1]));
                case "move" -> move(number(words[1]), number(words[2]));
                case "click" -> out.add(click(number(words[1]), number(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0));
                case "release" -> out.add(release(number(words[1]), number(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0));
                case "drag" -> out.add(drag(number(words[1]), number(words[2]), number(words[3]), number(words[4])));
                case "scroll" -> out.add(scroll(number(words[1]), number(words[2]), number(words[3])));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "render" -> out.add(render(Path.of(words[1])));
                case "text" -> out.add(text());
                case "screen" -> out.add(screenName());
                case "jei" -> out.add(jei ? show(() -> JeiStarter.showRecipes(new ItemStack(item(words[1])))) : "jei is not loaded");
                case "emi" -> out.add(emi ? show(() -> EmiRuntime.showRecipes(new ItemStack(item(words[1])))) : "emi is not loaded");
                case "close" -> {
                    if (minecraft.screen != null) {
                        minecraft.screen.onClose();
                    }
                }
                default -> out.add("unknown command: " + words[0]);
            }
        } catch (RuntimeException exception) {
            out.add("error: " + exception);
        }
        noticeScreen();
        List<Component> chat = minecraft.gui.getChat().getMessages();
        for (; chatSeen < chat.size(); chatSeen++) {
            out.add("[chat] " + chat.get(chatSeen).getString());
        }
        return out.toString();
    }

    private String show(Runnable opener) {
        opener.run();
        return screenName();
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private static Item item(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            throw new IllegalArgumentException("unknown item " + location);
        }
        return BuiltInRegistries.ITEM.get(location);
    }

    private String give(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        minecraft.player.getInventory().add(stack);
        return "gave " + count + " " + BuiltInRegistries.ITEM.getKey(item) + (stack.isEmpty() ? "" : " (" + stack.getCount() + " did not fit)");
    }

    /** Selects a hotbar slot holding the item, else swaps a stack of it from the inventory into the selected slot, else puts one there. */
    private String hold(Item item) {
        Inventory inventory = minecraft.player.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            if (inventory.getItem(slot).is(item)) {
                inventory.selected = slot;
                return "holding " + inventory.getSelected();
            }
        }
        for (int slot = 9; slot < 36; slot++) {
            if (inventory.getItem(slot).is(item)) {
                ItemStack selected = inventory.getSelected();
                inventory.setItem(inventory.selected, inventory.getItem(slot));
                inventory.setItem(slot, selected);
                return "holding " + inventory.getSelected();
            }
        }
        inventory.setItem(inventory.selected, new ItemStack(item));
        return "holding " + inventory.getSelected();
    }

    private String key(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Integer code = KEY_NAMES.get(lower);
        if (code == null && lower.length() == 1 && Character.isLetterOrDigit(lower.charAt(0))) {
            code = (int) Character.toUpperCase(lower.charAt(0));
        }
        if (code == null) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(code);
        Screen screen = minecraft.screen;
        // Scancode and modifier bits are always 0, and each key is released straight after its
        // press, so no key is ever held with another; GLFW gives the game the real scancode and
        // modifier bits, such as shift.
        boolean handled = screen != null && screen.keyPressed(code, 0, 0);
        if (!handled) {
            KeyMapping.set(key, true);
        }
        if (minecraft.screen != null) {
            minecraft.screen.keyReleased(code, 0, 0);
        }
        KeyMapping.set(key, false);
        return handled ? "key " + lower + " taken by screen" : "key " + lower + " pressed";
    }

    private void move(double x, double y) {
        mouseX = x;
        mouseY = y;
        minecraft.mouseHandler.onMove(x * GUI_SCALE, y * GUI_SCALE);
    }

    private String click(double x, double y, int button) {
        move(x, y);
        return answer("click", minecraft.screen != null && minecraft.screen.mouseClicked(x, y, button));
    }

    private String release(double x, double y, int button) {
        move(x, y);
        return answer("release", minecraft.screen != null && minecraft.screen.mouseReleased(x, y, button));
    }

    private String drag(double x, double y, double dx, double dy) {
        move(x + dx, y + dy);
        // The button is always 0 (left), whereas the game passes the button that is held during
        // the drag.
        return answer("drag", minecraft.screen != null && minecraft.screen.mouseDragged(x + dx, y + dy, 0, dx, dy));
    }

    private String scroll(double x, double y, double amount) {
        move(x, y);
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "scroll: no screen";
        }
        if (!hooks.allowScroll(screen, x, y, amount)) {
            return "scroll taken by a loader event listener";
        }
        // The horizontal amount is always 0, whereas the game gets both axes from GLFW.
        return answer("scroll", screen.mouseScrolled(x, y, 0.0D, amount));
    }

    private static String answer(String what, boolean handled) {
        return what + (handled ? " handled" : " not handled");
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            hooks.tickStart();
            if (minecraft.screen != null) {
                minecraft.screen.tick();
            }
            minecraft.player.tick();
            minecraft.level.tick();
            hooks.tickEnd();
            // The game draws frames between ticks.
            for (int frame = 0; frame < FRAMES_PER_TICK; frame++) {
                // The number of frames between ticks is fixed here, whereas in the game it follows
                // frame rate and timing, and each frame renders with partial tick 0 rather than
                // the elapsed fraction of a tick.
                frame();
            }
        }
    }

    /** A screen the game just opened gets the loader's after-init event, as the loaders hook Screen.init. */
    private void noticeScreen() {
        Screen screen = minecraft.screen;
        // The event fires once for each screen object that differs from the last one seen, so
        // reopening the same object with no other screen in between, or a resize, gives no second
        // event; the game runs Screen.init on each setScreen and each resize.
        if (screen != null && screen != initializedScreen) {
            initializedScreen = screen;
            hooks.screenOpened(screen);
        }
    }

    private GuiGraphics frame() {
        noticeScreen();
        BufferedImage image = new BufferedImage(WINDOW_WIDTH, WINDOW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(minecraft, image);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // No world is drawn: a flat fill covers the whole GUI area, and only the hotbar slots and
        // their items go over it, with no crosshair, health or other HUD parts.
        graphics.fill(0, 0, width, height, 0xFF5A7A3A);
        Inventory inventory = minecraft.player.getInventory();
        int left = width / 2 - 91;
        for (int slot = 0; slot < 9; slot++) {
            int x = left + slot * 20;
            graphics.fill(x, height - 22, x + 20, height, slot == inventory.selected ? 0xFFFFFFFF : 0xFF303030);
            graphics.fill(x + 1, height - 21, x + 19, height - 1, 0xFF8B8B8B);
            graphics.renderItem(inventory.getItem(slot), x + 2, height - 19);
            graphics.renderItemDecorations(minecraft.font, inventory.getItem(slot), x + 2, height - 19);
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            int x = (int) mouseX;
            int y = (int) mouseY;
            screen.render(graphics, x, y, 0.0F);
            if (jei) {
                JeiStarter.renderOverlay(graphics, screen, x, y);
            }
            hooks.afterRender(screen, graphics, x, y);
        }
        minecraft.frameRendered();
        return graphics;
    }

    private String render(Path file) {
        GuiGraphics graphics = frame();
        try {
            Path parent = file.toAbsolutePath().getParent();
            java.nio.file.Files.createDirectories(parent);
            ImageIO.write(graphics.image(), "png", file.toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return "rendered " + file + " (" + screenName() + ")";
    }

    private String text() {
        List<String> lines = new ArrayList<>();
        for (GuiGraphics.DrawnText text : frame().drawnText()) {
            lines.add(text.x() + "," + text.y() + " " + text.text());
        }
        return String.join("\n", lines);
    }

    private String screenName() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "no screen";
        }
        String name = screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
        return screen instanceof AbstractContainerScreen<?> container && !container.getMenu().getCarried().isEmpty()
                ? name + " carrying " + container.getMenu().getCarried()
                : name;
    }
}
