package de.rendavia.mticket.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rentero.mobile.android.R;

/**
 * View helpers of the shop screens: theme colours and theme of the active backend, keyboard,
 * dp conversion and scrolling to the first field with an error.
 */
public final class EosViewUtils {

    private EosViewUtils() {
    }

    /**
     * The colour that the theme of the context gives the attribute, or 0 when the theme does not
     * set it.
     */
    public static int getThemeColor(final Context context, final int attrId) {
        final TypedValue typedValue = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(attrId, typedValue, true)) {
            return 0;
        }
        if (typedValue.resourceId != 0) {
            return context.getResources().getColor(typedValue.resourceId, context.getTheme());
        }
        return typedValue.data;
    }

    /**
     * The style of the theme that the active backend names, or the shop's own theme when the
     * backend names none that the app holds.
     */
    public static int getActiveThemeId(final Context context) {
        final Backend backend = BackendManager.getActiveBackendOrNull();
        final int themeId = backend == null ? 0
                : ResourceUtils.getIdentifier(context.getResources(), backend.getTheme(), "style");
        return themeId != 0 ? themeId : R.style.EosMsRenteroTheme;
    }

    /**
     * The id of the drawable of that name in the app's package, or 0 when there is none.
     */
    public static int getResourceIdByDrawableName(final Context context, final String drawableName) {
        return ResourceUtils.getIdentifier(context.getResources(), drawableName, "drawable");
    }

    public static float dpToPx(final int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The activity behind the context, unwrapping context wrappers; null when there is none.
     */
    public static Activity unwrapActivityContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Hides the soft keyboard of the activity's focused view (or of its window).
     */
    public static void hideKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the text field, puts the cursor behind its text and shows the keyboard.
     */
    public static void setKeyboardFocusAndCursorToEnd(final EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        editText.setSelection(editText.getText() == null ? 0 : editText.getText().length());
        final InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Scrolls the view so that the first field with an error shows at its top: the field's view
     * lies in its block view, which lies in the scroll view's content.
     */
    public static void scrollToErrorField(final FieldHandler fieldHandler, final ScrollView scrollView) {
        if (fieldHandler == null || scrollView == null) {
            return;
        }
        final LayoutFieldManager errorField = fieldHandler.getFirstErrorField();
        if (errorField == null) {
            return;
        }
        int y = 0;
        final View fieldView = errorField.getViewType().getView();
        if (fieldView != null) {
            y += fieldView.getTop();
        }
        final LayoutBlockView block = errorField.getBlock();
        if (block != null) {
            y += block.getTop();
        }
        final int top = y;
        scrollView.post(() -> scrollView.smoothScrollTo(0, top));
    }
}
