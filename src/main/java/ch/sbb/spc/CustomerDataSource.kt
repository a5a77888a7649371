/*
 * Produces an endless stream of customer snapshots built from the manager. The flow first waits
 * until the manager's isInitialized live data is true, using an IsInitializedObserver tied to a
 * suspended continuation. It then reads the current security element and builds a CustomerData
 * through getCustomerData. It emits that snapshot and sleeps for the element's barcode renewal
 * interval, or 30 seconds, before starting over. getCustomerData is public and can also be called
 * directly.
 */
package ch.sbb.spc

import androidx.lifecycle.Observer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import org.slf4j.LoggerFactory

class CustomerDataSource(
    private val manager: SwissPassMobileManager = SwissPassMobileManager.getInstance(),
    private val customerImageConverter: CustomerImageConverter = CustomerImageConverter()
) {
    val currentCustomerData: Flow<CustomerData> = flow {
        while (currentCoroutineContext().isActive) {
            // The check runs on every loop pass, so a manager that reports uninitialized again
            // pauses emission until it is ready.
            if (!manager.isInitialized.value!!) {
                // Suspends until the manager reports initialization; the observer resumes this
                // continuation once and then unregisters itself, or goes when the wait is cancelled.
                suspendCancellableCoroutine<Any?> { continuation ->
                    val observer = IsInitializedObserver(continuation, manager)
                    manager.isInitialized.observeForever(observer)
                    continuation.invokeOnCancellation { manager.isInitialized.removeObserver(observer) }
                }
            }

            // emit first data as soon as possible
            val securityElement = manager.securityElement
            var customerData: CustomerData? = null
            val delayDuration = if (securityElement != null) {
                customerData = getCustomerData(securityElement)

                // try to get barcodeRenewalInterval from the SE, but use the default if not valid
                val barcodeRenewalInterval = securityElement.barcodeRenewalIntervalSeconds.toLong()
                // Example: an interval of 15 waits 15 seconds, while 0 or a negative value falls
                // back to 30.
                if (barcodeRenewalInterval > 0) barcodeRenewalInterval else DEFAULT_INTERVAL
            } else {
                // Without a security element an empty snapshot is still emitted, so collectors see
                // swissPassAvailable as false.
                customerData = CustomerData()
                DEFAULT_INTERVAL
            }
            if (customerData != null) {
                emit(customerData)
            }
            // Intervals are in seconds but delay takes milliseconds, so 30 becomes 30000; delay is
            // cancellable, so the loop ends when collection stops.
            delay(delayDuration * 1000)
        }
    }

    /**
     * A null element returns an empty snapshot. Otherwise the pass counts as available only when
     * the manager accepts the element and card id, the element is not expired, and its S-number
     * string is non-empty. The images are built whatever that outcome is.
     */
    fun getCustomerData(securityElement: SwissPassMobileSecurityElement?): CustomerData {
        if (securityElement == null) {
            return CustomerData()
        }
        val virtualCardId = manager.virtualCardId
        // This holds the negated result: all checks passing with a non-empty S-number gives false
        // here and true in the snapshot.
        val swissPassUnavailable = if (manager.isSwissPassMobileAvailable(
                securityElement,
                virtualCardId
            ) && !manager.isSecurityElementExpired(securityElement)
        ) {
            manager.getSNumberString(
                securityElement
            ).isEmpty()
        } else {
            true
        }
        // The stored element is read again from the manager, while the images and codes are built
        // from the argument.
        return CustomerData(
            manager.securityElement,
            virtualCardId,
            customerImageConverter.getCustomerImage(securityElement),
            manager.getQRCode(securityElement, virtualCardId),
            manager.getSNumberQRCode(securityElement),
            manager.getBarcode(securityElement),
            !swissPassUnavailable
        )
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(
            CustomerDataSource::class.java
        )
        /**
         * Fallback wait in seconds between emissions.
         */
        private const val DEFAULT_INTERVAL = 30L
    }

    /**
     * Resumes the waiting flow on the first true value and then unregisters itself; false or null
     * values leave it waiting.
     */
    class IsInitializedObserver(private val continuation: Continuation<Any?>, private val manager: SwissPassMobileManager) :
        Observer<Boolean> {
        override fun onChanged(initialized: Boolean?) {
            if (initialized == true) {
                continuation.resume(null)
                // Unregistering stops a later true from resuming the same continuation a second
                // time, which would throw.
                manager.isInitialized.removeObserver(this)
            }
        }
    }
}
