/*
 * Picks one candidate from a list by asking a caller-supplied evaluator for a cost per candidate
 * and keeping the lowest viable cost. PlanCost orders costs field by field: viable before not
 * viable, complete before incomplete, then a smaller policy penalty, acquisition cost, method
 * penalty and complexity, and last the stable key compared as text. Candidates with distinct keys
 * therefore always rank the same way regardless of list order.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Generic, lexicographically ordered plan selection. Lower cost metrics are always
 * preferred before the method-specific penalty can influence the decision.
 */
public final class RecipePlanRanker {
    private RecipePlanRanker() {}

    /**
     * The evaluator also receives each candidate's list index. Null candidates, null costs and
     * non-viable costs are skipped, and only a strictly lower cost replaces the current best, so
     * on a full tie the earliest candidate wins; the result is null when nothing is viable.
     */
    public static <T> T select(List<T> candidates, BiFunction<T, Integer, PlanCost> evaluator) {
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(evaluator, "evaluator");
        T best = null;
        PlanCost bestCost = null;
        for (int index = 0; index < candidates.size(); index++) {
            T candidate = candidates.get(index);
            if (candidate == null) continue;
            PlanCost cost = evaluator.apply(candidate, index);
            if (cost == null || !cost.viable()) continue;
            // With cost A at policy 0 and acquisition 100 and cost B at policy 1 and acquisition
            // 5, A wins, because policyPenalty is compared before acquisitionCost.
            if (bestCost == null || cost.compareTo(bestCost) < 0) {
                best = candidate;
                bestCost = cost;
            }
        }
        return best;
    }

    /** Immutable lexicographic cost vector. Lower values are better for every metric. */
    public static final class PlanCost implements Comparable<PlanCost> {
        private final boolean viable;
        private final boolean complete;
        private final int policyPenalty;
        private final int acquisitionCost;
        private final int methodPenalty;
        private final int complexity;
        private final String stableKey;

        /**
         * Builds a complete cost; the seven-argument form is the only way to mark a plan
         * incomplete.
         */
        public PlanCost(boolean viable, int policyPenalty, int acquisitionCost, int methodPenalty,
                        int complexity, String stableKey) {
            this(viable, true, policyPenalty, acquisitionCost, methodPenalty, complexity, stableKey);
        }

        public PlanCost(boolean viable, boolean complete, int policyPenalty, int acquisitionCost,
                        int methodPenalty, int complexity, String stableKey) {
            this.viable = viable;
            this.complete = complete;
            // Negative metrics are clamped to 0 and a null key becomes empty, so compareTo, equals
            // and hashCode never meet a null key.
            this.policyPenalty = nonNegative(policyPenalty);
            this.acquisitionCost = nonNegative(acquisitionCost);
            this.methodPenalty = nonNegative(methodPenalty);
            this.complexity = nonNegative(complexity);
            this.stableKey = stableKey == null ? "" : stableKey;
        }

        public boolean viable() { return viable; }
        public boolean complete() { return complete; }
        public int policyPenalty() { return policyPenalty; }
        public int acquisitionCost() { return acquisitionCost; }
        public int methodPenalty() { return methodPenalty; }
        public int complexity() { return complexity; }
        public String stableKey() { return stableKey; }

        /**
         * Not viable and maximal in every metric, so it sorts after any viable cost, and select
         * skips it.
         */
        public static PlanCost invalid(String stableKey) {
            return new PlanCost(false, false, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, stableKey);
        }

        @Override public int compareTo(PlanCost other) {
            // Any cost sorts before null.
            if (other == null) return -1;
            // The arguments are swapped for the boolean fields so that true sorts first: for a
            // viable this and a non-viable other, Boolean.compare(false, true) is negative.
            int compared = Boolean.compare(other.viable, this.viable);
            if (compared != 0) return compared;
            compared = Boolean.compare(other.complete, this.complete);
            if (compared != 0) return compared;
            compared = Integer.compare(this.policyPenalty, other.policyPenalty);
            if (compared != 0) return compared;
            compared = Integer.compare(this.acquisitionCost, other.acquisitionCost);
            if (compared != 0) return compared;
            compared = Integer.compare(this.methodPenalty, other.methodPenalty);
            if (compared != 0) return compared;
            compared = Integer.compare(this.complexity, other.complexity);
            if (compared != 0) return compared;
            return this.stableKey.compareTo(other.stableKey);
        }

        @Override public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof PlanCost)) return false;
            PlanCost other = (PlanCost) object;
            return viable == other.viable
                && complete == other.complete
                && policyPenalty == other.policyPenalty
                && acquisitionCost == other.acquisitionCost
                && methodPenalty == other.methodPenalty
                && complexity == other.complexity
                && stableKey.equals(other.stableKey);
        }

        @Override public int hashCode() {
            int result = Boolean.hashCode(viable);
            result = 31 * result + Boolean.hashCode(complete);
            result = 31 * result + Integer.hashCode(policyPenalty);
            result = 31 * result + Integer.hashCode(acquisitionCost);
            result = 31 * result + Integer.hashCode(methodPenalty);
            result = 31 * result + Integer.hashCode(complexity);
            return 31 * result + stableKey.hashCode();
        }

        @Override public String toString() {
            return "PlanCost[viable=" + viable
                + ", complete=" + complete
                + ", policyPenalty=" + policyPenalty
                + ", acquisitionCost=" + acquisitionCost
                + ", methodPenalty=" + methodPenalty
                + ", complexity=" + complexity
                + ", stableKey=" + stableKey + "]";
        }

        private static int nonNegative(int value) {
            return Math.max(0, value);
        }
    }
}
