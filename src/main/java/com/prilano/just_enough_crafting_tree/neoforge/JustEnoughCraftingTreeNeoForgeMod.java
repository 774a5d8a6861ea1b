/*
 * Bootstraps the mod on NeoForge by installing the platform service hooks, running the shared
 * init, and registering client events only when running on the client. Client-side pieces are
 * reached by class name through reflection, so a dedicated server never links them. At class load,
 * three static fields resolve a client bridge instance, its OPEN_TREE key and a one-argument
 * onEndClientTick method; each is null on a server or when its lookup fails. The key handler
 * passes the key to the event's register method. The tick handler fetches the game client and
 * forwards it to the bridge. Reflection failures are logged and skipped rather than thrown.
 */
package com.prilano.just_enough_crafting_tree.neoforge;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;

import java.lang.reflect.Method;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@Mod("just_enough_crafting_tree")
public final class JustEnoughCraftingTreeNeoForgeMod {
    /**
     * Kept as a string so that loading this class never links client-only code; the three
     * resolvers below each load it separately.
     */
    private static final String CLIENT_CLASS =
            "com.prilano.just_enough_crafting_tree.JustEnoughCraftingTreeClient";
    /**
     * Tried in order; the first class whose static getInstance succeeds supplies the client.
     */
    private static final String[] MINECRAFT_CLIENT_CLASSES = new String[]{
            "net.minecraft.client.Minecraft",
            "net.minecraft.client.MinecraftClient"
    };
    /**
     * These run in declaration order during class initialisation, before the constructor; the
     * handlers null-check them instead of failing.
     */
    private static final Object CLIENT_INSTANCE = newClientInstance();
    private static final Object OPEN_TREE_KEY = resolveOpenTreeKey();
    private static final Method CLIENT_TICK_METHOD = resolveClientTickMethod();

    public JustEnoughCraftingTreeNeoForgeMod(IEventBus modEventBus, ModContainer modContainer) {
        // Set before JustEnoughCraftingTree.init() so both hooks are already installed when it
        // runs.
        PlatformServices.setConfigDirSupplier(FMLPaths.CONFIGDIR::get);
        PlatformServices.setModLoadedPredicate(modId -> ModList.get().isLoaded(modId));
        JustEnoughCraftingTree.init();

        // Servers stop here; the client listeners below would reference client-only events.
        if (!isClientDist()) {
            return;
        }

        NeoForgeClientEvents.register(modEventBus);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Null on a server or when the OPEN_TREE field could not be read.
        if (OPEN_TREE_KEY == null) {
            return;
        }
        try {
            // Matched only by name and arity, so the parameter type is not checked; a missing
            // method is logged rather than thrown.
            Method registerMethod = findSingleArgMethod(event.getClass(), "register");
            if (registerMethod == null) {
                JustEnoughCraftingTree.LOGGER.warn("Could not find RegisterKeyMappingsEvent#register method on NeoForge");
                return;
            }
            registerMethod.invoke(event, OPEN_TREE_KEY);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to register JECT open-tree key on NeoForge", exception);
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // Checked on every tick, so a bridge that failed to load costs only this test.
        if (CLIENT_INSTANCE == null || CLIENT_TICK_METHOD == null) {
            return;
        }
        Object minecraftClient = resolveMinecraftClient();
        if (minecraftClient == null) {
            return;
        }
        try {
            CLIENT_TICK_METHOD.invoke(CLIENT_INSTANCE, minecraftClient);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Logged at debug rather than warn because a persistent failure would repeat on every
            // tick.
            JustEnoughCraftingTree.LOGGER.debug("Failed to tick JECT client bridge on NeoForge", exception);
        }
    }

    private static Object newClientInstance() {
        if (!isClientDist()) {
            return null;
        }
        try {
            Class<?> type = Class.forName(CLIENT_CLASS);
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to create JECT client bridge on NeoForge", exception);
            return null;
        }
    }

    private static Object resolveOpenTreeKey() {
        if (!isClientDist()) {
            return null;
        }
        try {
            Class<?> type = Class.forName(CLIENT_CLASS);
            // get(null) works only if OPEN_TREE is a static field.
            return type.getField("OPEN_TREE").get(null);
        } catch (ReflectiveOperationException | LinkageError exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to resolve JECT open-tree key on NeoForge", exception);
            return null;
        }
    }

    private static Method resolveClientTickMethod() {
        if (!isClientDist()) {
            return null;
        }
        try {
            Class<?> type = Class.forName(CLIENT_CLASS);
            // getMethods includes inherited public methods; the first one-parameter match wins.
            for (Method method : type.getMethods()) {
                if (method.getName().equals("onEndClientTick") && method.getParameterCount() == 1) {
                    return method;
                }
            }
            // Reached only when no method matched.
            JustEnoughCraftingTree.LOGGER.warn("Failed to resolve JECT client tick bridge on NeoForge: method not found");
        } catch (ReflectiveOperationException | LinkageError exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to resolve JECT client tick bridge on NeoForge", exception);
        }
        return null;
    }

    private static Object resolveMinecraftClient() {
        // A missing class, missing getInstance or failed call falls through to the next name; null
        // only after both fail.
        for (String className : MINECRAFT_CLIENT_CLASSES) {
            try {
                Class<?> minecraftClass = Class.forName(className);
                Method getInstance = minecraftClass.getMethod("getInstance");
                return getInstance.invoke(null);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Try the next mapping name.
            }
        }
        return null;
    }

    private static Method findSingleArgMethod(Class<?> type, String methodName) {
        // With overloads, the match depends on getMethods order, which the JDK leaves unspecified.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    private static boolean isClientDist() {
        try {
            // Tries a static getDist() first, then a static dist field, and compares by toString()
            // so no enum constant is referenced; if both fail, the result is false and the side is
            // treated as a server.
            Method getDist = FMLEnvironment.class.getMethod("getDist");
            Object dist = getDist.invoke(null);
            return dist != null && "CLIENT".equals(dist.toString());
        } catch (ReflectiveOperationException ignored) {
            try {
                Object dist = FMLEnvironment.class.getField("dist").get(null);
                return dist != null && "CLIENT".equals(dist.toString());
            } catch (ReflectiveOperationException ignoredToo) {
                return false;
            }
        }
    }
}
