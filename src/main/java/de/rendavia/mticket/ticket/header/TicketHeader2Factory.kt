/*
 * Turns a TicketHeader2 header into views for the ticket's current state: a FrameLayout root with
 * the layout's background behind a vertical stack of rows, each row a FrameLayout with its
 * background behind a horizontal strip of columns. All background and column views come from
 * TicketHeaderView.createView, with its content types and its handling of failures.
 */
package de.rendavia.mticket.ticket.header

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import de.rendavia.mticket.common.GraphicUtils
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.BaseTicketTemplate
import de.rendavia.mticket.model.ticket.TicketHeader2

/**
 * Builds the header of a template with a [TicketHeader2]: the layout of the ticket's current
 * state, its rows one under the other over the layout's background, each row's columns side by
 * side over the row's background.
 */
object TicketHeader2Factory {

    fun createTicketHeaderLayout(context: Context, meta: BaseTicketMeta, template: BaseTicketTemplate): View {
        // The root is returned even when nothing fits, so callers always get a view.
        val root = FrameLayout(context)
        val header = template.content?.header as? TicketHeader2 ?: return root
        // The layout is chosen by the kind of the ticket's state, computed with the header's warn
        // time; if there is no layout for that kind, the root stays empty.
        val layout = header.getLayout(meta.getTicketState(context, header.warnTime).kind) ?: return root

        // Added first so it is drawn beneath the rows.
        TicketHeaderView.createView(context, meta, template, layout.background)?.let {
            root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (row in layout.rows.orEmpty()) {
            val rowView = FrameLayout(context)
            TicketHeaderView.createView(context, meta, template, row.background)?.let {
                rowView.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            val columns = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            for (column in row.columns.orEmpty()) {
                // A content without a view is skipped and takes no space in the row.
                val columnView = TicketHeaderView.createView(context, meta, template, column) ?: continue
                // A column without width shares the free space with the others.
                val params = if (column.width > 0) {
                    LinearLayout.LayoutParams(GraphicUtils.convertPixToDip(column.width.toFloat(), context), ViewGroup.LayoutParams.MATCH_PARENT)
                } else {
                    // Weight 1 with zero width: if fixed columns take 100 of a row's 300 pixels,
                    // two such columns get 100 each, margins aside.
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                }
                params.setMargins(
                    GraphicUtils.convertPixToDip(column.marginLeft.toFloat(), context),
                    GraphicUtils.convertPixToDip(column.marginTop.toFloat(), context),
                    GraphicUtils.convertPixToDip(column.marginRight.toFloat(), context),
                    GraphicUtils.convertPixToDip(column.marginBottom.toFloat(), context),
                )
                columns.addView(columnView, params)
            }
            rowView.addView(columns, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The row's height, converted like the widths, fixes the row, and its columns fill
            // that height.
            rows.addView(rowView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GraphicUtils.convertPixToDip(row.height.toFloat(), context)))
        }
        root.addView(rows, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }
}
