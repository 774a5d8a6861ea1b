// Stand-in for Minecraft's IntProvider: an integer drawn from a known range, as placement counts use it.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
    public abstract int getMinValue();

    public abstract int getMaxValue();
}
