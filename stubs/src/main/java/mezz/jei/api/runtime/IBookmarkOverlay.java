// Stand-in for JEI 19's IBookmarkOverlay: the bookmark list beside screens.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IBookmarkOverlay {
    Optional<ITypedIngredient<?>> getIngredientUnderMouse();
}
