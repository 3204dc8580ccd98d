/*
 * Supplies the navigation action from the about page to the privacy policy page; the private
 * constructor leaves the companion as the only entry point.
 */
package com.valmetia.imemodule.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.valmetia.imemodule.R

class AboutFragmentDirections private constructor() {
    companion object {
        fun actionAboutFragmentToPrivacyPolicyFragment(): NavDirections {
            // The action passes no arguments, so the bare action id is enough.
            return ActionOnlyNavDirections(
                R.id.action_aboutFragment_to_privacyPolicyFragment
            )
        }
    }
}
