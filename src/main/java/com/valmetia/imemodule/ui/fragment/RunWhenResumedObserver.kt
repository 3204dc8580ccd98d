/*
 * Runs a given action once, on the first ON_RESUME its lifecycle sends; on ON_DESTROY it detaches
 * without running the action.
 */
package com.valmetia.imemodule.ui.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

typealias ResumeAction = () -> Unit

class RunWhenResumedObserver(
    private val onResume: ResumeAction
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // Removed before the action runs, so later resumes never run it again.
                source.lifecycle.removeObserver(this)
                onResume()
            }
            Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
            else -> Unit
        }
    }
}
