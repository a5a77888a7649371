package ch.sbb.spc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import ch.sbb.spc.databinding.SwisspassmobileBackFragmentBinding
import ch.sbb.spc.extensions.getViewModelStoreOwner

/**
 * Shows the back side of the SwissPassMobile card with the customer data
 * of the shared [SwissPassMobileViewModel].
 */
@Deprecated("Use ch.sbb.spc.SwissPassMobileBackView")
class SwissPassMobileBackFragment : Fragment() {

    private lateinit var viewModel: SwissPassMobileViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): SwissPassMobileBackView {
        // The ViewModel comes from the store owner found via the context, so it is shared with
        // everything else scoped to that owner. This throws if no owner is found.
        viewModel = ViewModelProvider(
            requireContext().getViewModelStoreOwner()
        ).get(SwissPassMobileViewModel::class.java)
        val binding = SwisspassmobileBackFragmentBinding.inflate(inflater)
        // Observation waits until the view is attached. It is tied to the fragment's view
        // lifecycle, so it ends when the view is destroyed.
        binding.root.post {
            viewModel.customerData.observe(
                viewLifecycleOwner
            ) { customerData ->
                binding.root.show(customerData)
            }
        }

        return binding.root
    }

    companion object {

        /**
         * @return A [SwissPassMobileBackFragment] instance
         */
        @JvmStatic
        fun newInstance(): SwissPassMobileBackFragment {
            return SwissPassMobileBackFragment()
        }
    }
}
