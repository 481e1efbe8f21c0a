/*
 * Keeps a process-wide registry of backends, loaded once from BackendLoader into an
 * insertion-ordered map, and tracks which one is active. initBackends loads the registry and then
 * resolves the active backend from the stored preference, the default-flagged backend or the first
 * entry, and runs its init. The selection dialog lists the same ordered backends under a header
 * row. A pick is confirmed only when a different backend is already selected, and
 * BackendChangeHelper then performs the switch. All state is static, so ensureBackendsLoaded must
 * run before any lookup that relies on the map.
 */
package de.rendavia.mticket.backend;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.debug.DebugBackendAccessor;
import de.rendavia.mticket.dialog.CustomInfoDialog;
import de.rendavia.mticket.helper.BackendChangeHelper;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendManager {

    /**
     * Keyed by Backend.getKey(); the LinkedHashMap keeps loader order, which the dialog row
     * positions and the first-entry fallback in loadActiveBackend depend on.
     */
    private static final LinkedHashMap<String, Backend> sBackends = new LinkedHashMap<>();
    private static Backend activeBackend;
    /**
     * Key of the last loaded backend flagged isDefault; stays null if none is flagged or nothing
     * has been loaded yet.
     */
    private static String sDefaultBackendKey;
    private static boolean sBackendsLoaded = false;
    /**
     * Set in loadActiveBackend when neither the stored nor the default key matched. While true,
     * isActiveBackendSelected reports false, and a choice in the dialog clears it.
     */
    private static boolean newBackendSelectionRequiredOnce = false;

    /**
     * Loads backends at most once and resolves the active backend only while none is set, so
     * repeated calls leave an already chosen backend untouched.
     */
    public static void initBackends(final Context context) {
        ensureBackendsLoaded(context);
        boolean initialized = isBackendInitialized();
        if (!initialized) {
            loadActiveBackend(context);
        }
    }

    /**
     * A later backend with an existing key replaces the earlier entry, and if several are flagged
     * default the last one wins.
     */
    private static void setBackends(final List<Backend> backends) {
        for (Backend backend : backends) {
            sBackends.put(backend.getKey(), backend);
            if (backend.isDefault()) {
                BackendManager.sDefaultBackendKey = backend.getKey();
            }
        }
    }

    public static int getBackendCount() {
        return sBackends.size();
    }

    /**
     * The ListView gets a non-selectable header at position 0, so each backend sits one row below
     * its list index. Example: an active backend at index 0 is checked as row 1. If no backend
     * equals the active one, the index stays -1 and nothing is checked.
     */
    public static AlertDialog getChooseBackendDialog(final Context context, final boolean cancelable) {
        final List<Backend> backends = getBackends();

        final CharSequence[] chooseItems = new CharSequence[backends.size()];
        int activeBackendIndex = -1;
        for (int i = 0; i < backends.size(); i++) {
            Backend backend = backends.get(i);
            chooseItems[i] = backend.getDisplayName();
            if (backend.equals(activeBackend)) {
                activeBackendIndex = i + 1; //offset for header
            }
        }

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);
        alert.setTitle(context.getString(R.string.eos_ms_dialog_backend_choice));
        alert.setCancelable(cancelable);

        AlertDialog dialog;
        // Above ten entries the custom adapter is used, and fast scrolling is switched on after
        // create, because getListView is only read once the dialog has been built.
        if (backends.size() > 10) {
            final ListAdapter backendListAdapter = new BackendListAdapter(context,
                    R.layout.eos_ms_item_backend_list, R.id.backend_radio_btn,  chooseItems);
            alert.setSingleChoiceItems(backendListAdapter,
                                       activeBackendIndex,
                                       getChooseBackendOnClickListener(context));

            dialog = alert.create();
            dialog.getListView().setFastScrollEnabled(true);
        } else {
            alert.setSingleChoiceItems(chooseItems,
                                       activeBackendIndex,
                                       getChooseBackendOnClickListener(context));
            dialog = alert.create();
        }

        // Inflated with the list as parent but not attached; addHeaderView below attaches it with
        // isSelectable false so it cannot be picked.
        final ViewGroup header = (ViewGroup) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.eos_ms_backend_dialog_list_header, dialog.getListView(), false);

        dialog.getListView().addHeaderView(header, null, false);
        return dialog;
    }

    /**
     * The which argument counts the header row, so one is subtracted to get the getBackends index;
     * this relies on getBackends returning the same order as when the dialog was built.
     */
    private static DialogInterface.OnClickListener getChooseBackendOnClickListener(final Context context) {
        return (dialog, which) -> {
            Backend backend = getBackends().get(which - 1);
            showBackendSelectedDialog(backend, context);
            newBackendSelectionRequiredOnce = false;
            dialog.dismiss();
        };
    }

    /**
     * With no stored selection, or while reselection is required, the change starts at once.
     * Otherwise a different backend needs confirmation, and picking the already active one does
     * nothing.
     */
    public static void showBackendSelectedDialog(final Backend backend, final Context context) {
        if (!isActiveBackendSelected(context)) {
            startBackendChange(context, backend);
        } else if (!backend.equals(BackendManager.getActiveBackend())) {
            CustomInfoDialog.build(context, R.string.eos_ms_dialog_backend_change_confirm)
                    .setPositiveButton(R.string.eos_ms_dialog_set,
                            (dialog, which) -> startBackendChange(context, backend))
                    .setNegativeButton(R.string.eos_ms_dialog_cancel,
                            (dialog, which) -> dialog.dismiss()).show();
        }
    }

    public static void startBackendChange(final Context context, final Backend backend) {
        BackendChangeHelper.executeBackendChange(context, backend);
    }

    /**
     * Returns a read-only view over the live key set, so it reflects later additions but cannot
     * modify the map.
     */
    public static Set<String> getBackendKeys(final Context context) {
        ensureBackendsLoaded(context);
        return Collections.unmodifiableSet(sBackends.keySet());
    }

    /**
     * A fresh list on each call, so callers may change it without touching the registry; it does
     * not trigger loading itself.
     */
    public static List<Backend> getBackends() {
        return new ArrayList<>(sBackends.values());
    }

    public static boolean isBackendKeyValid(final Context context, final String backendKey) {
        ensureBackendsLoaded(context);

        return sBackends.containsKey(backendKey);
    }

    public static Backend getBackend(final Context context, final String backendKey) {
        ensureBackendsLoaded(context);

        return sBackends.get(backendKey);
    }

    public static void ensureBackendsLoaded(final Context context) {
        if (!sBackendsLoaded) {
            setBackends(BackendLoader.loadBackends(context));
            sBackendsLoaded = true;
        }
    }

    /**
     * Falls back to the default key when no preference is stored; that fallback is null if
     * backends are unloaded or none is flagged default.
     */
    public static String getActiveBackendKey(final Context context) {
        return SharedPrefs.readString(context, MobileShopPrefKey.ACTIVE_BACKEND, sDefaultBackendKey);
    }

    public static boolean isActiveBackendSelected(final Context context) {
        // Read with a null fallback so that an unset preference can be told apart from one that
        // equals the default key.
        String storedKey = SharedPrefs.readString(context, MobileShopPrefKey.ACTIVE_BACKEND, null);
        return storedKey != null && !newBackendSelectionRequiredOnce;
    }

    /**
     * Expects loaded backends and throws when the map is empty. The resolution order is stored
     * key, then default key, then the first entry in loader order.
     */
    public static void loadActiveBackend(final Context context) {
        final String key = getActiveBackendKey(context);
        if (sBackends.containsKey(key)) {
            activeBackend = sBackends.get(key);
        } else if (sBackends.containsKey(sDefaultBackendKey)) {
            activeBackend = sBackends.get(sDefaultBackendKey);
        } else if (sBackends.isEmpty()) {
            throw new RuntimeException("No active backend found. Please check backend configuration.");
        } else {
            if (RenteroLibrary.hasFeatureBackendSelectableByUser()) {
                newBackendSelectionRequiredOnce = true;
            }
            // Take and use the first backend as active backend
            for (Map.Entry<String, Backend> entry : sBackends.entrySet()) {
                activeBackend = entry.getValue();
                break;
            }
        }

        // Debug persistent data is loaded for the chosen backend before its init runs.
        DebugBackendAccessor.getInstance().loadPersistentData(context, activeBackend);
        activeBackend.init(context);
    }

    /**
     * Only persists the key; activeBackend itself is not changed here.
     */
    public static void saveActiveBackend(final Context context, final Backend backend) {
        SharedPrefs.saveString(context, MobileShopPrefKey.ACTIVE_BACKEND, backend.getKey());
    }

    private static boolean isBackendInitialized() {
        return (activeBackend != null);
    }

    /**
     * Throws instead of returning null; getActiveBackendOrNull serves callers that may run before
     * initialization.
     */
    public static Backend getActiveBackend() {
        if (activeBackend != null) {
            return activeBackend;
        }
        throw new IllegalStateException("Backend is not initialized.");
    }

    public static Backend getActiveBackendOrNull() {
        return activeBackend;
    }

}
