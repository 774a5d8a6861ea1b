// Stand-in for JEI 19's BookmarkOverlay: the bookmark list; nothing can be bookmarked here, so it is empty.
package mezz.jei.gui.overlay.bookmarks;

import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IBookmarkOverlay;

public class BookmarkOverlay implements IBookmarkOverlay {
    @Override
    public Optional<ITypedIngredient<?>> getIngredientUnderMouse() {
        // Always empty in this stub, unlike JEI, which returns the hovered bookmark.
        return Optional.empty();
    }
}
