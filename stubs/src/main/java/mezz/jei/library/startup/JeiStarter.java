// Stand-in for JEI 19's JeiStarter: builds the runtime from the level's recipes, hands it to @JeiPlugin plugins, and is what the host calls to draw the ingredient list and show recipes.
package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.gui.overlay.IngredientListOverlay;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;
import mezz.jei.gui.recipes.RecipesGui;
import mezz.jei.library.focus.FocusFactory;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.platform.FluidHelper;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackRenderer;
import mezz.jei.library.recipes.RecipeManager;
import mezz.jei.library.runtime.JeiHelpers;
import mezz.jei.library.runtime.JeiRuntime;
import mezz.jei.library.runtime.ScreenHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import standin.host.AnnotatedClasses;

public final class JeiStarter {
    private static JeiRuntime runtime;
    private static List<IModPlugin> plugins = List.of();

    private JeiStarter() {
    }

    /** Starting again (a new world) first tells the previous plugins that their runtime is gone. */
    public static void start() {
        plugins.forEach(IModPlugin::onRuntimeUnavailable);
        Minecraft minecraft = Minecraft.getInstance();
        IngredientManager ingredients = new IngredientManager();
        ingredients.register(VanillaTypes.ITEM_STACK, new ItemStackHelper(), new ItemStackRenderer(), ItemStackHelper::byUid, stack -> !stack.isEmpty());
        FluidHelper fluids = new FluidHelper();
        ingredients.register(FluidHelper.FLUID_STACK, fluids, fluids, fluids::byUid, FluidHelper::isValid);
        RecipeManager recipes = new RecipeManager(VanillaPlugin.createCategories(), minecraft.level.getRecipeManager().getRecipes(),
                ingredients, minecraft.level.registryAccess());
        FocusFactory focusFactory = new FocusFactory(ingredients);
        runtime = new JeiRuntime(recipes, new RecipesGui(recipes), new JeiHelpers(focusFactory, recipes, fluids), ingredients,
                new ScreenHelper(), new IngredientListOverlay(ingredients), new BookmarkOverlay());
        plugins = createPlugins();
        // Plugins only get onRuntimeAvailable; JEI calls their register methods first, which this
        // stub never does.
        for (IModPlugin plugin : plugins) {
            plugin.onRuntimeAvailable(runtime);
        }
    }

    /** Creates each @JeiPlugin class through the thread's context class loader, in class path order. */
    private static List<IModPlugin> createPlugins() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<IModPlugin> created = new ArrayList<>();
        for (String className : AnnotatedClasses.find(JeiPlugin.class).keySet()) {
            try {
                created.add(Class.forName(className, true, loader).asSubclass(IModPlugin.class).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException exception) {
                throw new IllegalStateException("Cannot create JEI plugin " + className, exception);
            }
        }
        return created;
    }

    /** Called by the host after each screen render. */
    public static void renderOverlay(GuiGraphics guiGraphics, Screen screen, int mouseX, int mouseY) {
        if (runtime != null) {
            runtime.getIngredientListOverlay().render(guiGraphics, screen, mouseX, mouseY);
        }
    }

    /** Opens the recipes screen on the recipes that make this item; nothing opens when there are none. */
    public static void showRecipes(ItemStack stack) {
        if (runtime != null && !stack.isEmpty()) {
            runtime.getRecipesGui().show(List.of(runtime.getJeiHelpers().getFocusFactory()
                    .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack)));
        }
    }
}
