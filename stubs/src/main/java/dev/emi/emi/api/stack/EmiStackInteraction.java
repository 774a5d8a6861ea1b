// Stand-in for EMI's EmiStackInteraction: the ingredient the cursor is over, or EMPTY when over none.
package dev.emi.emi.api.stack;

public class EmiStackInteraction {
    public static final EmiStackInteraction EMPTY = new EmiStackInteraction(EmiStack.EMPTY);

    private final EmiIngredient stack;

    public EmiStackInteraction(EmiIngredient stack) {
        this.stack = stack;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }
}
