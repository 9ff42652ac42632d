/*
 * Shows step 3 of the tutorial. It uses the same fragment_tip layout as the other steps, puts the
 * tip3 drawable into the image through Glide, and sets the step 3 title and step strings.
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
 * Tutorial step 3 screen
 */
class TipThreeFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_tip, container, false)
        populateTip(rootView)
        return rootView
    }

    /**
     * Bind the content of step 3 of the tutorial
     */
    private fun populateTip(view: View) {

        // Glide.with(activity) ties the image load to the host activity's lifecycle rather than to
        // this fragment's view.
        Glide.with(activity!!).load(R.drawable.tip3).into(
            view.findViewById<ImageView>(
                R.id.imvTip
            )
        )

        view.findViewById<TextView>(R.id.txtTip)!!.text = context!!.getString(R.string.title_tip3)

        view.findViewById<TextView>(R.id.txtStep)!!.text = context!!
            .getString(
                R.string.step3
            )

    }

    /**
     * Nothing to clear, because no view references are stored in fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }
}
