/*
 * Shows print jobs as rows built from R.layout.row_job, and marks a row as selected when its job
 * id is in the current selection set. Callers pass both the jobs and the selection through submit,
 * which redraws the list. A row tap only reports the job id through onToggle, so the tick appears
 * only after the caller submits an updated set. getView reuses convertView and keeps the row's
 * five text views in a Holder stored in the view tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.ralretro.impresorasandroid

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JobListAdapter(
    context: Context,
    private val onToggle: (String) -> Unit
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Shows day/month and 24-hour time without a year, e.g. "05/03 14:07".
     */
    private val dateFormat = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
    private var items: List<PrintJobItem> = emptyList()
    private var selectedIds: Set<String> = emptySet()

    /**
     * Stores the given references without copying them, then asks the list to redraw.
     */
    fun submit(newItems: List<PrintJobItem>, newSelectedIds: Set<String>) {
        items = newItems
        selectedIds = newSelectedIds
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): PrintJobItem = items[position]

    /**
     * The id is just the position, so it does not follow a job when a new list is submitted.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.row_job, parent, false)
        // The tag is set only on a freshly inflated row, so a recycled row reuses its cached
        // holder.
        val holder = view.tag as? Holder ?: Holder(
            view.findViewById(R.id.txtJobIcon),
            view.findViewById(R.id.txtJobName),
            view.findViewById(R.id.txtJobMeta),
            view.findViewById(R.id.txtJobState),
            view.findViewById(R.id.txtJobCheck)
        ).also { view.tag = it }

        val item = getItem(position)
        val selected = selectedIds.contains(item.id)
        holder.icon.text = iconFor(item)
        holder.name.text = item.displayName
        holder.meta.text = metaFor(item)
        holder.state.text = stateFor(item)
        // The tick is set or cleared on every bind, because a recycled row may still show an
        // earlier job's tick.
        holder.check.text = if (selected) "✓" else ""
        view.setBackgroundResource(if (selected) R.drawable.row_job_selected_bg else R.drawable.row_job_bg)
        // The listener is replaced on every bind so that a recycled row reports the id of the job
        // it now shows.
        view.setOnClickListener { onToggle(item.id) }

        // Errors are red, sending or preparing is blue, and accepted, printed or ready is green.
        // Any other status, such as RECEIVED or NEEDS_CONVERSION, is grey.
        holder.state.setTextColor(
            when (item.status) {
                JobStatus.ERROR -> Color.rgb(183, 28, 28)
                JobStatus.SENDING, JobStatus.PREPARING -> Color.rgb(11, 103, 194)
                JobStatus.ACCEPTED, JobStatus.PRINTED, JobStatus.READY -> Color.rgb(26, 127, 55)
                else -> Color.rgb(93, 107, 120)
            }
        )
        return view
    }

    /**
     * The MIME type is checked before the status, so an image marked NEEDS_CONVERSION still gets
     * the image icon. typeLabel checks in the same order, so the icon and the label always agree.
     */
    private fun iconFor(item: PrintJobItem): String = when {
        item.mimeType.startsWith("image/") -> "▣"
        item.mimeType == "application/pdf" -> "PDF"
        item.status == JobStatus.NEEDS_CONVERSION -> "W"
        else -> "DOC"
    }

    private fun metaFor(item: PrintJobItem): String {
        // A sourceDate of zero or less falls back to createdAt. For example, sourceDate 0 shows
        // the creation time.
        val whenText = dateFormat.format(Date(item.sourceDate.takeIf { it > 0L } ?: item.createdAt))
        val origin = if (item.autoLoaded) "Descarga $whenText" else whenText
        return "$origin • ${typeLabel(item)}"
    }

    private fun typeLabel(item: PrintJobItem): String = when {
        item.mimeType.startsWith("image/") -> "Foto"
        item.mimeType == "application/pdf" -> "PDF"
        item.status == JobStatus.NEEDS_CONVERSION -> "Word / Office"
        else -> "Documento"
    }

    /**
     * This when has no else branch, so adding a JobStatus constant stops this from compiling until
     * the new status gets a text.
     */
    private fun stateFor(item: PrintJobItem): String {
        return when (item.status) {
            JobStatus.ERROR -> "Error • selecciona y vuelve a imprimir"
            JobStatus.SENDING -> "Enviando…"
            JobStatus.PREPARING -> "Preparando…"
            JobStatus.ACCEPTED -> "Aceptado por impresora"
            JobStatus.PRINTED -> "Impreso"
            JobStatus.READY -> "Listo"
            JobStatus.RECEIVED -> "Recibido"
            JobStatus.NEEDS_CONVERSION -> {
                // Only names ending in .docx, in any case, get the on-phone conversion text.
                if (item.displayName.endsWith(".docx", ignoreCase = true)) "Conversión nativa en el teléfono"
                else "Se convertirá automáticamente"
            }
        }
    }

    private data class Holder(
        val icon: TextView,
        val name: TextView,
        val meta: TextView,
        val state: TextView,
        val check: TextView
    )
}
