/*
 * Slides a bottom bar out of view when a vertical nested scroll moves down through the content,
 * and back in when it moves up. onStartNestedScroll accepts only vertical scrolls.
 * onNestedPreScroll picks the direction from the sign of dy, and the two helpers animate
 * translationY. layoutDependsOn marks FrameLayout siblings and one optional view as dependencies.
 */
package com.elvatra.downloader.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

class BottomNavigationViewBehavior<V : View> : CoordinatorLayout.Behavior<V> {

    constructor() : super()
    /**
     * This constructor lets the behavior be created from a layout_behavior attribute in XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var dependentView: View? = null

    /**
     * Makes the bar also depend on the given view, besides its FrameLayout siblings.
     */
    fun setDependentView(view: View): BottomNavigationViewBehavior<V> {
        dependentView = view
        return this
    }

    /**
     * FrameLayout siblings and the view given to setDependentView are treated as dependencies.
     */
    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: V,
        dependency: View
    ): Boolean = dependency is FrameLayout || dependency == dependentView


    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray
    ) {
        // Only the sign of dy matters, and consumed is left untouched, so the scrolling view still
        // gets the whole scroll. A dy of 0 changes nothing.
        if (dy < 0) {
            showNavigation(child)
        } else if (dy > 0) {
            hideNavigation(child)
        }
    }

    private fun showNavigation(view: View) {
        view.animate().translationY(0f)
    }

    private fun hideNavigation(view: View) {
        // For example, a 56 px tall bar moves 56 px down, fully below its laid-out position.
        view.animate().translationY(view.height.toFloat())
    }

    /**
     * This is an equality test, not a bit test, so a scroll that reports both axes is refused.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: V,
        directTargetChild: View, target: View,
        nestedScrollAxes: Int
    ): Boolean = nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL // we want to scroll vertically

}
