package dev.telsalio.android.auth

import android.app.Activity

/**
 * The part of the sign-in that needs an Activity to stand on.
 */
fun interface SignInLauncher {
  /**
   * A single abstract method, so a lambda can implement this.
   */
  fun launch(activity: Activity)
}
