/*
 * Lists the shared objects the Android layer reaches: the session and account controllers, the
 * camera gateway, the access-token source and the sign-in launcher, plus a test-tone action.
 * ContainerSelector.create supplies the implementation, so any property added here must be
 * provided there.
 */
package dev.telsalio.android.di

import dev.telsalio.account.AccountController
import dev.telsalio.account.BillingController
import dev.telsalio.account.UpdateController
import dev.telsalio.android.auth.SignInLauncher
import dev.telsalio.android.camera.CameraGateway
import dev.telsalio.core.AccessTokenSource
import dev.telsalio.session.CalibrationController
import dev.telsalio.session.DubController
import dev.telsalio.session.ReadingPreviewController
import dev.telsalio.session.SettingsController

interface AppContainer {
    val dubController: DubController
    val readingPreviewController: ReadingPreviewController
    val calibrationController: CalibrationController
    val settingsController: SettingsController
    val accountController: AccountController
    val billingController: BillingController
    val updateController: UpdateController
    val cameraGateway: CameraGateway
    val accessTokens: AccessTokenSource
    val signInLauncher: SignInLauncher

    /**
     * Plays a test tone through the given route for durationMilliseconds.
     */
    fun playTestTone(route: ToneRoute, durationMilliseconds: Int)
}
