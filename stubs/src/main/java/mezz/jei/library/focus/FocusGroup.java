// Stand-in for JEI 19's FocusGroup: the focuses a recipe lookup or layout was made for.
package mezz.jei.library.focus;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;

public record FocusGroup(List<IFocus<?>> focuses) implements IFocusGroup {
    public static final FocusGroup EMPTY = new FocusGroup(List.of());

    public FocusGroup {
        focuses = List.copyOf(focuses);
    }

    @Override
    public List<IFocus<?>> getAllFocuses() {
        return focuses;
    }
}
