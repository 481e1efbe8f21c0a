package de.rendavia.mticket.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.internal.RenteroLibraryInternal

/**
 * Debug page: the active backend and buttons that sync the manifest (products, messages) and the
 * tickets at once.
 */
class DebugOptionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val backend = BackendManager.getActiveBackendOrNull()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
            addView(TextView(context).apply { text = backend?.toString() ?: "no backend" })
            addView(Button(context).apply {
                text = "Sync manifest"
                setOnClickListener { RenteroLibraryInternal.syncManifest(context, false, true) }
            })
            addView(Button(context).apply {
                text = "Sync tickets"
                setOnClickListener { RenteroLibraryInternal.syncTickets(context, false, true, true) }
            })
        }
    }
}
