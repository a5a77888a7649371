/*
 * Deprecated fragment that shows customer data on the front card view. onCreateView fetches
 * SwissPassMobileViewModel through the owner that getViewModelStoreOwner returns for the context.
 * It then inflates the binding and posts an observer that passes each customerData value to the
 * root view's show.
 */
package ch.sbb.spc

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import ch.sbb.spc.databinding.SwisspassmobileFrontFragmentBinding
import ch.sbb.spc.extensions.getViewModelStoreOwner

@Deprecated("Use ch.sbb.spc.SwissPassMobileFrontView")
class SwissPassMobileFrontFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(): SwissPassMobileFrontFragment = SwissPassMobileFrontFragment()
    }

    private lateinit var viewModel: SwissPassMobileViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): SwissPassMobileFrontView {
        val context: Context = requireContext()
        // The view model is scoped to the context's owner rather than to this fragment, so
        // anything that uses the same owner gets the same instance and the same customerData.
        viewModel = ViewModelProvider(context.getViewModelStoreOwner()).get(SwissPassMobileViewModel::class.java)

        val binding = SwisspassmobileFrontFragmentBinding.inflate(inflater)
        val root = binding.root

        // Observing is deferred by post until after onCreateView has returned, and ends when the
        // view is destroyed.
        root.post {
            viewModel.customerData.observe(viewLifecycleOwner,
                Observer<CustomerData> { c ->
                    root.show(c)
                })
        }

        return root
    }
}
