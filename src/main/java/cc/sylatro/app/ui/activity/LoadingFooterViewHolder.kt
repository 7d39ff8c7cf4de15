/*
 * A plain RecyclerView view holder that adds nothing to its base class.
 */
package cc.sylatro.app.ui.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LoadingFooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
