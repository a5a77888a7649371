/*
 * Holds customer data as LiveData for a view, fed from two paths. The init block mirrors every
 * emission of the data source's currentCustomerData flow. immediateSwissPassUpdate either clears
 * the data, starts an update job, or fetches the data directly when no job runs.
 */
package ch.sbb.spc

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class SwissPassMobileViewModel(
    val customerData: MutableLiveData<CustomerData> = MutableLiveData<CustomerData>(),
    private val customerDataSource: CustomerDataSource = CustomerDataSource()
) : ViewModel() {
    fun immediateSwissPassUpdate(context: Context, force: Boolean, activate: Boolean = true) {

        if (!activate) {
            // deactivated: clear customer data

            viewModelScope.launch {
                // An empty CustomerData replaces any held card, so observers see a cleared state
                // instead of stale data.
                customerData.value = CustomerData()
            }
            return
        }

        val securityElement = SwissPassMobileManager.getInstance().securityElement

        val started = SwissPassMobileUpdateNowJob.startIfExpired(context, SwissPassMobileTaskManager.settings, securityElement, force)
        // startIfExpired returned false, so no job will refresh the data. A direct fetch fills the
        // gap only while no virtual card id is held.
        if (!started) {
            // job not started

            if (customerData.value?.virtualCardId == null) {
                viewModelScope.launch {
                    customerData.value = customerDataSource.getCustomerData(securityElement)
                }
            }
        }


    }

    init {
        // The flow is collected for the view model's lifetime. Each emission overwrites whatever
        // the direct fetch set.
        viewModelScope.launch {
            customerDataSource.currentCustomerData.collect {
                customerData.value = it
            }
        }
    }

}
