/*
 * Shows customer data on a two-page pager, with a front page, a back page and a row of dots below.
 * The view follows the host lifecycle. On resume it adjusts screen brightness, starts an immediate
 * update through the view model and installs a manager listener that forwards updateNeeded to a
 * second immediate update. On pause it resets the brightness and clears that listener. Customer
 * data observed from the view model is pushed to both pages. Both pages get this view as their
 * parent and call activateViewPager, which switches the indicator between two dots and none.
 */
package ch.sbb.spc

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import ch.sbb.spc.databinding.SwisspassmobileViewBinding
import ch.sbb.spc.extensions.adjustScreenBrightness
import ch.sbb.spc.extensions.getLifecycleOwner
import ch.sbb.spc.extensions.getSwissPassTheme
import ch.sbb.spc.extensions.getViewModelStoreOwner
import ch.sbb.spc.extensions.resetScreenBrightness
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SwissPassMobileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(
        context,
        attrs,
        defStyleAttr
    ),
    SwissPassMobileViewParent,
    ViewPager.OnPageChangeListener, LifecycleObserver {

    companion object {
        private const val DOT_SIZE = 32
        private val LOGGER: Logger = LoggerFactory.getLogger(SwissPassMobileView::class.java)
    }

    /**
     * The view model comes from the host's view model store, so every view of this type under the
     * same owner shares one instance.
     */
    private val viewModel: SwissPassMobileViewModel = ViewModelProvider(context.getViewModelStoreOwner())[SwissPassMobileViewModel::class.java]
    /**
     * Inflating with attachToRoot set to true adds the layout as a child of this FrameLayout.
     */
    private val binding: SwisspassmobileViewBinding = SwisspassmobileViewBinding.inflate(LayoutInflater.from(context), this, true)
    private val pagerAdapter = ScreenSlidePagerAdapter(binding)
    private var numberOfDots = 0
    private var numberOfPages = 1

    init {
        // The observer is added here and again in onAttachedToWindow. A LifecycleRegistry ignores
        // a second addObserver call for the same observer, so the callbacks are not doubled.
        context.getLifecycleOwner().lifecycle.addObserver(this)
        val swissPassTheme = context.getSwissPassTheme()
        binding.llDots.setBackgroundColor(swissPassTheme.backgroundColor)
        binding.swisspassTitle2.setTypeface(swissPassTheme.fontMedium)
        binding.swisspassTitle.setTypeface(swissPassTheme.fontLight)
        binding.front.parent = this
        binding.back.parent = this
        with (binding.swisspassmobileViewPager) {
            // A limit of 2 keeps both pages alive while either one is shown.
            offscreenPageLimit = 2
            adapter = pagerAdapter
            addOnPageChangeListener(this@SwissPassMobileView)
        }

        // Observing inside post delays the first show until the view is attached and the queued
        // block runs, by which time the pager already has its adapter.
        binding.swisspassmobileViewPager.post {
            viewModel.customerData.observe(context.getLifecycleOwner()) { data ->
                show(data)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @Suppress("UNUSED")
    fun onResume() {
        context.adjustScreenBrightness()
        viewModel.immediateSwissPassUpdate(context, false)
        // Each resume replaces the listener. It is cleared on pause so that the manager does not
        // trigger updates through a paused view.
        SwissPassMobileManager.getInstance().updateListener = { updateNeeded ->
            viewModel.immediateSwissPassUpdate(context, true, updateNeeded)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @Suppress("UNUSED")
    fun onPause() {
        context.resetScreenBrightness()
        SwissPassMobileManager.getInstance().updateListener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.getLifecycleOwner().lifecycle.addObserver(this)
    }

    /**
     * A view that is taken away stops following the host lifecycle and undoes what its onResume
     * did; attached again, it follows the host once more.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val lifecycle = context.getLifecycleOwner().lifecycle
        lifecycle.removeObserver(this)
        // Removing an observer delivers no ON_PAUSE, so onPause is called here by hand, but only
        // if the lifecycle is currently resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onPause()
    }

    override fun onPageSelected(position: Int) {
        // When there are no dots, the loop in updateDotsIndicator runs zero times, so page changes
        // have no visible effect.
        updateDotsIndicator(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    private fun show(customerData: CustomerData) {
        binding.front.show(customerData)
        binding.back.show(customerData)
    }

    /**
     * Rebuilds the dots from scratch, then highlights the first one. For example, with
     * numberOfDots set to 2 this adds two inactive dots and then marks index 0 as active.
     */
    private fun initDotsIndicator() {
        binding.llDots.removeAllViews()
        for (i in 0 until numberOfDots) {
            val dot = ImageView(context)
            dot.layoutParams = ViewGroup.LayoutParams(DOT_SIZE, DOT_SIZE)
            dot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dots_step_indicator_dot_inactive))
            binding.llDots.addView(dot)
        }
        updateDotsIndicator(0)
    }

    private fun updateDotsIndicator(activePosition: Int) {
        // A position with no matching child leaves every dot inactive.
        for (i in 0 until binding.llDots.childCount) {
            (binding.llDots.getChildAt(i) as ImageView).setImageDrawable(
                if (activePosition == i) ContextCompat.getDrawable(context, R.drawable.dots_step_indicator_dot_active) else ContextCompat.getDrawable(context, R.drawable.dots_step_indicator_dot_inactive)
            )
        }
    }

    override fun activateViewPager(activated: Boolean) {
        if (activated) {
            activateViewPager()
        } else {
            deactivateViewPager()
        }
    }

    private fun activateViewPager() {
        // This guard turns repeated calls into no-ops, so front and back can both request
        // activation without rebuilding the dots each time.
        if (numberOfDots != 2) {
            numberOfDots = 2
            numberOfPages = 2
            pagerAdapter.notifyDataSetChanged()
            initDotsIndicator()
        }
    }

    private fun deactivateViewPager() {
        if (numberOfDots != 0) {
            numberOfDots = 0
            numberOfPages = 1
            pagerAdapter.notifyDataSetChanged()
            initDotsIndicator()
        }
    }

    private class ScreenSlidePagerAdapter(private val binding: SwisspassmobileViewBinding) :
        PagerAdapter() {
        override fun getCount(): Int {
            return 2
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The pages are views from the inflated binding and are already children of the
            // layout. They are returned as they are, without being added to the container, and
            // isViewFromObject matches them against themselves.
            return if (position == 0) {
                binding.front
            } else {
                binding.back
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The pages live in the inflated layout and are never removed
        }

    }

}
