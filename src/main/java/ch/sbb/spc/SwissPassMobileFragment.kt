/*
 * Deprecated fragment that only inflates its generated binding and returns the root, which its
 * return type declares as SwissPassMobileView; it adds no data handling of its own.
 */
package ch.sbb.spc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import ch.sbb.spc.databinding.SwisspassmobileFragmentBinding

@Deprecated("Use ch.sbb.spc.SwissPassMobileView")
class SwissPassMobileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): SwissPassMobileView =
        SwisspassmobileFragmentBinding.inflate(inflater).root
}
