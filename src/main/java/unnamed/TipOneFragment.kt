/*
 * Shows step 1 of the tutorial. It inflates the shared fragment_tip layout, loads the tip1
 * drawable into its image with Glide, and sets the title and step texts from string resources.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elvatra.downloader.R
import com.bumptech.glide.Glide

/**
 * Tutorial step 1 screen
 */
class TipOneFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        val rootView = inflater.inflate(R.layout.fragment_tip, container, false)
        // populateTip uses activity!! and context!!, so it only works while the fragment is
        // attached, which holds during onCreateView.
        populateTip(rootView)
        return rootView

    }

    /**
     * Bind the content of step 1 of the tutorial
     */
    private fun populateTip(view: View) {
        Glide.with(activity!!).load(R.drawable.tip1).into(
            view.findViewById<ImageView>(
                R.id.imvTip
            )
        )

        view.findViewById<TextView>(R.id.txtTip)!!.text = context!!
            .getString(
                R.string.title_tip1
            )
        view.findViewById<TextView>(R.id.txtStep)!!.text = context!!
            .getString(
                R.string.step1
            )

    }

    /**
     * Only calls the superclass, because no view references are kept that need releasing.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }
}
