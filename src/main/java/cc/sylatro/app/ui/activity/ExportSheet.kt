package cc.sylatro.app.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.ActivitySheetExportBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom-sheet for exporting the activity log. Format choice (csv or
 * jsonl) plus a count of rows that will be exported.
 */
class ExportSheet : BottomSheetDialogFragment() {

    private var _b: ActivitySheetExportBinding? = null

    private val app: BridgeApp get() = requireActivity().application as BridgeApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = ActivitySheetExportBinding.inflate(inflater, container, false)
        return _b!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The sheet only works as a child of ActivityFragment, because it needs that fragment's
        // query and export. When opened anywhere else it closes at once.
        val host = parentFragment as? ActivityFragment ?: run { dismiss(); return }

        // Count the rows that will actually be exported so the user
        // knows what they're saving.
        val q = host.baseQuery()
        viewLifecycleOwner.lifecycleScope.launch {
            val count = withContext(Dispatchers.IO) { app.log.count(q) }
            // The view can be destroyed while the count runs on IO. In that case the binding is
            // null and the result is dropped.
            val b = _b ?: return@launch
            b.count.text = getString(R.string.activity_export_count, NumberFormat.getIntegerInstance().format(count))
        }

        _b!!.export.setOnClickListener {
            // Read the choice before dismiss(). Once the view is gone _b is null, and the
            // comparison would quietly fall back to jsonl.
            val format = if (_b?.format?.checkedButtonId == R.id.csv) "csv" else "jsonl"
            dismiss()
            host.startExport(format)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drop the ViewBinding reference once the view is gone.
        _b = null
    }
}
