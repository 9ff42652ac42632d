// Stand-in for florent37's ViewAnimator (not served by any registry here): animate(view) collects
// scale and alpha ObjectAnimators that start() plays together in one AnimatorSet.
package com.github.florent37.viewanimator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

interface AnimationListener {
    interface Start {
        fun onStart()
    }
}

class ViewAnimator private constructor(private val view: View) {
    private val animators = ArrayList<Animator>()
    // The library's default length, used when duration() is not called.
    private var duration = 3000L
    private var startListener: AnimationListener.Start? = null

    fun scale(vararg values: Float): ViewAnimator {
        animators.add(ObjectAnimator.ofFloat(view, View.SCALE_X, *values))
        animators.add(ObjectAnimator.ofFloat(view, View.SCALE_Y, *values))
        return this
    }

    fun alpha(vararg values: Float): ViewAnimator {
        animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, *values))
        return this
    }

    fun duration(duration: Long): ViewAnimator {
        this.duration = duration
        return this
    }

    fun onStart(listener: AnimationListener.Start): ViewAnimator {
        startListener = listener
        return this
    }

    fun start() {
        val set = AnimatorSet()
        set.playTogether(animators)
        set.duration = duration
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                startListener?.onStart()
            }
        })
        set.start()
    }

    companion object {
        fun animate(view: View): ViewAnimator = ViewAnimator(view)
    }
}
