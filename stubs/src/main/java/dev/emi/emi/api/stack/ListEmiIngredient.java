// Stand-in for EMI's ListEmiIngredient: several alternative stacks accepted in one slot.
package dev.emi.emi.api.stack;

import java.util.List;

public class ListEmiIngredient implements EmiIngredient {
    private final List<EmiStack> stacks;
    private final long amount;

    public ListEmiIngredient(List<? extends EmiStack> stacks, long amount) {
        this.stacks = List.copyOf(stacks);
        this.amount = amount;
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return stacks;
    }

    @Override
    public long getAmount() {
        return amount;
    }
}
