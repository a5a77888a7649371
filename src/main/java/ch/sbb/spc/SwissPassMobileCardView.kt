/*
 * Shows a SwissPass Mobile card: it inflates the card layout, applies the theme's colours and
 * fonts, and fills the name and birthday/gender fields plus a front and a back page from the view
 * model's customer data. The front and back views come from the binding, and a two-page ViewPager
 * shows them with a row of dots whose active dot follows the selected page. The view follows the
 * host lifecycle: on resume it adjusts screen brightness, asks the view model for an immediate
 * update and installs an update listener on the manager singleton; on pause it resets brightness
 * and clears that listener. Detaching stops lifecycle tracking and runs the pause steps if the
 * host is still resumed.
 */
package ch.sbb.spc

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import ch.sbb.spc.databinding.SwisspassmobileCardViewBinding
import ch.sbb.spc.extensions.adjustScreenBrightness
import ch.sbb.spc.extensions.getLifecycleOwner
import ch.sbb.spc.extensions.getSwissPassTheme
import ch.sbb.spc.extensions.getViewModelStoreOwner
import ch.sbb.spc.extensions.resetScreenBrightness
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shows the SwissPass Mobile card with the person information and a front and a back page.
 */
class SwissPassMobileCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    FrameLayout(context, attrs, defStyleAttr), OnPageChangeListener, LifecycleObserver {

    /**
     * Holds the front and back views that the pager adapter hands out as its pages, so the adapter
     * never creates page views itself.
     */
    private val binding: SwisspassmobileCardViewBinding

    /**
     * Either 0 or 2; activateViewPager and deactivateViewPager compare against it so the adapter
     * and dots are only rebuilt when the state really changes.
     */
    private var numberOfDots: Int
    /**
     * Set together with numberOfDots: 1 page without dots, 2 pages with dots.
     */
    private var numberOfPages: Int

    /**
     * ViewModelProvider returns the same instance for the same owner and class, so card views in
     * one host share this view model and its customer data.
     */
    private val viewModel: SwissPassMobileViewModel

    private val pagerAdapter: ScreenSlidePagerAdapter

    init {

        val owner = context.getViewModelStoreOwner()
        viewModel = ViewModelProvider(owner)[SwissPassMobileViewModel::class.java]

        // Starts in the no-dots state so that activateViewPager at the end of init sees a change
        // and builds the indicator.
        numberOfDots = 0
        numberOfPages = 1

        val lifecycleOwner = context.getLifecycleOwner()
        // Registers this view so onResume and onPause follow the host lifecycle while it is
        // attached.
        lifecycleOwner.lifecycle.addObserver(this)

        // With attachToParent true the inflated layout becomes a child of this FrameLayout; every
        // binding field used below depends on this step.
        binding = SwisspassmobileCardViewBinding.inflate(LayoutInflater.from(context), this, true)

        val swissPassTheme = context.getSwissPassTheme()
        binding.llDots.setBackgroundColor(swissPassTheme.backgroundColor)
        binding.swisspassTitle2.setTypeface(swissPassTheme.fontMedium)
        binding.swisspassTitle.setTypeface(swissPassTheme.fontLight)
        binding.firstname.setTextColor(swissPassTheme.white)
        binding.lastname.setTextColor(swissPassTheme.white)
        binding.birthdayGender.setTextColor(swissPassTheme.white)
        binding.firstname.setTypeface(swissPassTheme.fontMedium)
        binding.lastname.setTypeface(swissPassTheme.fontMedium)
        binding.birthdayGender.setTypeface(swissPassTheme.fontLight)

        // The adapter keeps the binding so it can return binding.front and binding.back as pages.
        pagerAdapter = ScreenSlidePagerAdapter(binding)

        val viewPager: ViewPager = binding.swisspassmobileViewPager
        // Keeps pages up to two positions away alive, so with two pages neither the front nor the
        // back is destroyed while swiping.
        viewPager.offscreenPageLimit = 2

        viewPager.adapter = pagerAdapter

        // This view handles onPageSelected to move the active dot.
        viewPager.addOnPageChangeListener(this)

        // initialize data
        viewPager.post {
            // Observation is posted so it starts later on the UI thread rather than during
            // construction; every emission, including null, goes through show.
            viewModel.customerData.observe(context.getLifecycleOwner()) {
                show(it)
            }
        }

        /* activate ViewPager by default */
        activateViewPager()
    }

    /**
     * Adds a listener that will be called when a new page becomes selected.
     *
     * @param listener Page-change listener.
     */
    fun addOnPageChangeListener(listener: OnPageChangeListener) {
        // Listeners added here are called alongside this view's own page-change handling.
        binding.swisspassmobileViewPager.addOnPageChangeListener(listener)
    }

    /**
     * Removes a listener that will be called when a new page becomes selected.
     *
     * @param listener Page-change listener.
     */
    fun removeOnPageChangeListener(listener: OnPageChangeListener) {
        binding.swisspassmobileViewPager.removeOnPageChangeListener(listener)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // nothing to do
    }

    /**
     * The page index is used directly as the dot index, so page 1 highlights the second dot.
     */
    override fun onPageSelected(position: Int) {
        updateDotsIndicator(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // nothing to do
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        context.adjustScreenBrightness()

        // The first update is requested with false; updates coming from the manager listener below
        // pass true plus the listener's Boolean.
        viewModel.immediateSwissPassUpdate(context, false)

        // add an update listener for SwissPass Mobile
        val listener: (Boolean) -> Unit = {
            viewModel.immediateSwissPassUpdate(context, true, it)
        }

        // The manager holds a single listener, so the most recently resumed card view is the one
        // that receives updates.
        SwissPassMobileManager.getInstance().updateListener = listener
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        context.resetScreenBrightness()

        // Clearing the listener stops the manager from calling into this view's view model while
        // it is paused.
        SwissPassMobileManager.getInstance().updateListener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When an observer is added, LifecycleRegistry brings it up to the current state, so
        // re-attaching to a resumed host calls onResume straight away.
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
        // Removing the observer does not deliver ON_PAUSE, so the pause steps are run by hand when
        // the host is still resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onPause()
    }

    /**
     * Name fields are set only when both securityElement and its customer exist; with a security
     * element but no customer they keep their old text, and with no data they are cleared. The
     * birthday/gender line joins the two values with one space, e.g. birthday and gender "X" and
     * "Y" give "X Y". Front and back always get the data, null included.
     */
    private fun show(customerData: CustomerData?) {
        if (customerData?.securityElement != null) {
            val customer = customerData.securityElement.customer

            if (customer != null) {
                binding.lastname.text = customer.lastname
                binding.firstname.text = customer.firstname
                binding.birthdayGender.text = "${customer.birthday} ${customer.gender}"
            }
        } else {
            binding.lastname.text = null
            binding.firstname.text = null
            binding.birthdayGender.text = null
        }

        binding.front.show(customerData)
        binding.back.show(customerData)
    }

    /**
     * Rebuilds the dot row from scratch with numberOfDots inactive dots sized DOT_SIZE dp (8 ×
     * density 3 = 24 px), then marks dot 0 active; with 0 dots the row stays empty.
     */
    private fun initDotsIndicator() {
        binding.llDots.removeAllViews()
        for (i in 0 until numberOfDots) {
            val dot = ImageView(context)
            val width =
                (DOT_SIZE * context.resources.displayMetrics.density).toInt()
            dot.layoutParams = ViewGroup.LayoutParams(width, width)

            dot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dots_step_indicator_dot_inactive))

            binding.llDots.addView(dot)
        }
        updateDotsIndicator(0)
    }

    /**
     * The dot at position gets the active drawable (white in dark mode, red otherwise) at DOT_SIZE
     * dp and the rest get the inactive drawable at DOT_SIZE_SMALL dp; at density 2 that is 16 px
     * against 12 px. A position with no matching dot leaves every dot small and inactive.
     */
    private fun updateDotsIndicator(position: Int) {
        for (i in 0 until binding.llDots.childCount) {
            val dot = binding.llDots.getChildAt(i) as ImageView
            val drawable =
                if (position == i) {
                    if (context.getSwissPassTheme().darkMode) {
                        ContextCompat.getDrawable(context, R.drawable.dots_step_indicator_dot_active_white)
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.dots_step_indicator_dot_active_red)
                    }
                } else {
                    ContextCompat.getDrawable(context, R.drawable.dots_step_indicator_dot_inactive)
                }
            dot.setImageDrawable(drawable)

            val width = (
                (
                    if (position == i) {
                        DOT_SIZE
                    } else {
                        DOT_SIZE_SMALL
                    }
                    ) * context.resources.displayMetrics.density
                ).toInt()
            dot.layoutParams = LinearLayout.LayoutParams(width, width)
        }
    }

    /**
     * Switches to the two-page state once; the adapter is told its data changed before the dots
     * are rebuilt for the new count.
     */
    private fun activateViewPager() {
        if (numberOfDots != 2) {
            numberOfDots = 2
            numberOfPages = 2

            pagerAdapter.notifyDataSetChanged()

            initDotsIndicator()
        }
    }

    /**
     * Mirror of activateViewPager for the one-page, no-dots state, again acting only on a real
     * change.
     */
    private fun deactivateViewPager() {
        if (numberOfDots != 0) {
            numberOfDots = 0
            numberOfPages = 1

            pagerAdapter.notifyDataSetChanged()

            initDotsIndicator()
        }
    }

    /**
     * Serves the binding's existing child views as pages: position 0 is the front and any other
     * position is the back, with a fixed count of 2.
     */
    private class ScreenSlidePagerAdapter(private val binding: SwisspassmobileCardViewBinding) :
        PagerAdapter() {

        override fun getCount(): Int = 2

        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough to match them.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return when (position) {
                0 -> binding.front
                else -> binding.back
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // front and back are part of the binding
        }
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(SwissPassMobileCardView::class.java)

        /**
         * Sizes are in dp and are multiplied by the display density to get pixels.
         */
        private const val DOT_SIZE = 8
        private const val DOT_SIZE_SMALL = 6
    }
}
