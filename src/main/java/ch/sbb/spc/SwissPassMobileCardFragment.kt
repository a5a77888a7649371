/*
 * Deprecated fragment wrapper that only inflates a layout whose root is a SwissPassMobileCardView
 * and returns that view; attachToParent is false because the fragment manager adds the returned
 * view itself.
 */
package ch.sbb.spc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ch.sbb.spc.databinding.SwisspassmobileCardFragmentBinding

@Deprecated("Use ch.sbb.spc.SwissPassMobileCardView")
class SwissPassMobileCardFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): SwissPassMobileCardView {
        val binding = SwisspassmobileCardFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }
}
