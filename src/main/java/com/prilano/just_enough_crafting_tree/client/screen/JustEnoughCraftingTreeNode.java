/*
 * Holds one entry of a crafting tree: the component it stands for, how many are needed, whether it
 * is a crafting station, the recipes that can make it and which one is chosen, and the position a
 * tree layout writes back. The layout reads children and the expanded flag through TreeLayoutNode
 * and stores x, y and subtree height through its setters. Recipes arrive either as a whole list
 * through setRecipes or as a page through setRecipePage. trimRecipesForMemory can later shrink the
 * resident list to the chosen recipe while keeping the known total. The list setters pull the
 * matching selected index back inside the new list when it points past the end.
 */
package com.prilano.just_enough_crafting_tree.client.screen;

import com.prilano.just_enough_crafting_tree.client.screen.layout.TreeLayoutNode;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class JustEnoughCraftingTreeNode implements TreeLayoutNode<JustEnoughCraftingTreeNode> {
    private final ItemStack stack;
    private final RecipeComponent component;
    private final int count;
    private final boolean station;
    /**
     * The constructor and both setters raise anything below 1 to 1, so a needed count of 0 still
     * gives countPerCraft 1 and a multiplier of -3 becomes 1.
     */
    private int countPerCraft = 1;
    private int craftMultiplier = 1;
    private boolean expandable;
    private final List<JustEnoughCraftingTreeNode> children = new ArrayList<>();
    private List<ItemStack> ingredientOptions = Collections.emptyList();
    private List<RecipeComponent> componentOptions = Collections.emptyList();
    /**
     * One index shared by ingredientOptions and componentOptions: both option setters clamp it to
     * their own list, but setSelectedIngredientIndex clamps only against ingredientOptions.
     */
    private int selectedIngredientIndex;
    private boolean expanded = true;
    private RecipeCandidate recipe;
    private List<RecipeCandidate> recipes = Collections.emptyList();
    private RecipePage<RecipeCandidate> recipePage = RecipePage.empty();
    /**
     * True when all recipes are resident; a page that has a next page or a trim sets it false,
     * while setRecipes leaves it unchanged.
     */
    private boolean recipesHydrated = true;
    /**
     * The largest recipe total seen so far; it never shrinks, so a trimmed or partial list still
     * reports the full count.
     */
    private int knownRecipeCount;
    private int selectedRecipeIndex;
    private String pathKey = "";
    /**
     * Written by the tree layout through the TreeLayoutNode setters.
     */
    private float x;
    private float y;
    private float subtreeHeight;

    public JustEnoughCraftingTreeNode(ItemStack stack, int count, boolean station) {
        this(RecipeComponent.item(stack), count, station);
    }

    public JustEnoughCraftingTreeNode(RecipeComponent component, int count, boolean station) {
        // A null component becomes an unknown placeholder with an empty display stack, so
        // component is never null afterwards and stack is derived from it.
        this.component = component == null ? RecipeComponent.unknown("unknown", "Unknown", 1, ItemStack.EMPTY) : component;
        this.stack = this.component.displayStack();
        this.count = count;
        this.station = station;
        this.countPerCraft = Math.max(1, count);
    }

    public ItemStack getStack() {
        return stack;
    }

    public RecipeComponent getComponent() {
        return component;
    }

    public boolean isItemComponent() {
        return component.isItem();
    }

    public int getCount() {
        return count;
    }

    public int getCountPerCraft() {
        return countPerCraft;
    }

    public void setCountPerCraft(int countPerCraft) {
        this.countPerCraft = Math.max(1, countPerCraft);
    }

    public int getCraftMultiplier() {
        return craftMultiplier;
    }

    public void setCraftMultiplier(int craftMultiplier) {
        this.craftMultiplier = Math.max(1, craftMultiplier);
    }

    public boolean isStation() {
        return station;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    @Override
    public List<JustEnoughCraftingTreeNode> getChildren() {
        return children;
    }

    public void addChild(JustEnoughCraftingTreeNode child) {
        this.children.add(child);
    }

    public void setRecipe(RecipeCandidate recipe) {
        this.recipe = recipe;
    }

    public RecipeCandidate getRecipe() {
        return recipe;
    }

    public void setRecipes(List<RecipeCandidate> recipes) {
        this.recipes = recipes == null ? Collections.emptyList() : recipes;
        // A plain list is wrapped as a single page that starts at 0 and holds every entry, so
        // later source index lookups go through the same page path as paged loads.
        this.recipePage = RecipePage.fromCandidates(this.recipes, 0, this.recipes.size());
        this.knownRecipeCount = Math.max(this.knownRecipeCount, this.recipes.size());
        // Clamp the selection to the new last entry: index 5 with 3 recipes becomes 2, and an
        // empty list gives 0.
        if (this.selectedRecipeIndex >= this.recipes.size()) {
            this.selectedRecipeIndex = Math.max(0, this.recipes.size() - 1);
        }
    }

    public void setRecipePage(RecipePage<RecipeCandidate> page) {
        this.recipePage = page == null ? RecipePage.empty() : page;
        this.recipes = this.recipePage.recipes();
        // totalSize may exceed the recipes on this page, which lets the known count cover recipes
        // not yet loaded; the list counts as fully loaded only when the page has no next page.
        this.knownRecipeCount = Math.max(this.knownRecipeCount, this.recipePage.totalSize());
        this.recipesHydrated = !this.recipePage.hasNext();
        if (this.selectedRecipeIndex >= this.recipes.size()) {
            this.selectedRecipeIndex = Math.max(0, this.recipes.size() - 1);
        }
    }

    public RecipePage<RecipeCandidate> getRecipePage() {
        return recipePage;
    }

    public int getSelectedRecipeSourceIndex() {
        // The selected index is local to the resident list, and the page maps it back to its index
        // in the full source; with no recipes this is 0.
        return this.recipes.isEmpty() ? 0 : this.recipePage.sourceIndexAt(this.selectedRecipeIndex);
    }

    public List<RecipeCandidate> getRecipes() {
        return recipes;
    }

    public int getKnownRecipeCount() {
        return Math.max(knownRecipeCount, recipes.size());
    }

    /**
     * Returns false and changes nothing when the list already fits, with limits below 1 treated as
     * 1. Otherwise it records the full count, keeps only the set recipe or, failing that, the one
     * at the clamped selected index, and marks the recipes as not hydrated. For example 40 recipes
     * with a limit of 10 leave one resident recipe and a known count of at least 40.
     */
    public boolean trimRecipesForMemory(int maxResidentRecipes) {
        if (recipes.size() <= Math.max(1, maxResidentRecipes)) {
            return false;
        }
        knownRecipeCount = Math.max(knownRecipeCount, recipes.size());
        RecipeCandidate selected = recipe;
        if (selected == null && !recipes.isEmpty()) {
            int index = Math.max(0, Math.min(selectedRecipeIndex, recipes.size() - 1));
            selected = recipes.get(index);
        }
        if (selected == null) {
            recipes = Collections.emptyList();
            selectedRecipeIndex = 0;
            recipe = null;
        } else {
            recipe = selected;
            recipes = List.of(selected);
        }
        recipesHydrated = false;
        return true;
    }

    public boolean areRecipesHydrated() {
        return recipesHydrated;
    }

    public void setRecipesHydrated(boolean recipesHydrated) {
        this.recipesHydrated = recipesHydrated;
    }

    public int getSelectedRecipeIndex() {
        return selectedRecipeIndex;
    }

    public void setSelectedRecipeIndex(int selectedRecipeIndex) {
        // Negative values become 0 and values past the end become the last index; with an empty
        // list any non-negative value is kept as is.
        this.selectedRecipeIndex = Math.max(0, selectedRecipeIndex);
        if (this.selectedRecipeIndex >= recipes.size() && !recipes.isEmpty()) {
            this.selectedRecipeIndex = recipes.size() - 1;
        }
    }

    public void setIngredientOptions(List<ItemStack> options) {
        // Stored as given, unlike componentOptions, which is copied.
        this.ingredientOptions = options;
        if (selectedIngredientIndex >= options.size()) {
            selectedIngredientIndex = Math.max(0, options.size() - 1);
        }
    }

    public List<ItemStack> getIngredientOptions() {
        return ingredientOptions;
    }

    public void setComponentOptions(List<RecipeComponent> options) {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // show through here.
        this.componentOptions = options == null ? Collections.emptyList() : List.copyOf(options);
        if (selectedIngredientIndex >= this.componentOptions.size()) {
            selectedIngredientIndex = Math.max(0, this.componentOptions.size() - 1);
        }
    }

    public List<RecipeComponent> getComponentOptions() {
        return componentOptions;
    }

    public int getSelectedIngredientIndex() {
        return selectedIngredientIndex;
    }

    public void setSelectedIngredientIndex(int selectedIngredientIndex) {
        this.selectedIngredientIndex = Math.max(0, selectedIngredientIndex);
        if (this.selectedIngredientIndex >= ingredientOptions.size() && !ingredientOptions.isEmpty()) {
            this.selectedIngredientIndex = ingredientOptions.size() - 1;
        }
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getPathKey() {
        return pathKey;
    }

    public void setPathKey(String pathKey) {
        // null is stored as the empty string.
        this.pathKey = pathKey == null ? "" : pathKey;
    }

    public float getX() {
        return x;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    @Override
    public void setY(float y) {
        this.y = y;
    }

    @Override
    public float getSubtreeHeight() {
        return subtreeHeight;
    }

    @Override
    public void setSubtreeHeight(float subtreeHeight) {
        this.subtreeHeight = subtreeHeight;
    }
}
