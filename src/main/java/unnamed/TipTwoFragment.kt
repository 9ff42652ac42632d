/*
 * Shows step 2 of the tutorial. It inflates fragment_tip, loads the tip2 drawable into its image
 * with Glide, and fills the title and step texts from step 2 string resources.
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
 * Tutorial step 2 screen
 */
class TipTwoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_tip, container, false)
        populateTip(rootView)
        return rootView
    }

    /**
     * Bind the content of step 2 of the tutorial
     */
    private fun populateTip(view: View) {

        // activity!! throws if the fragment is detached. Here it runs from onCreateView, while the
        // fragment is attached.
        Glide.with(activity!!).load(R.drawable.tip2).into(view.findViewById<ImageView>(R.id.imvTip))

        view.findViewById<TextView>(R.id.txtTip)!!.text =
            context!!.getString(R.string.title_tip2)

        view.findViewById<TextView>(R.id.txtStep)!!.text =
            context!!.getString(R.string.step2)

    }

    /**
     * Only delegates to the superclass, since no views or loads are held here.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }
}
