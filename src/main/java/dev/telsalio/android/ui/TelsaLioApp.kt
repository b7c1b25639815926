/*
 * Renders the whole UI as Compose: the account state picks a gate screen, and a subscribed account
 * gets a screen plus a saved return stack covering the camera, calibration, zone editor, run,
 * recognition and settings. State flows are collected from the container's controllers, and the
 * screens call back into those same controllers. Each account problem is shown in a snackbar and
 * then dismissed, and an update check is requested on every resume. The update notification step
 * is recomputed on each composition and acted on in an effect keyed by that step. Navigation goes
 * through goTo, which pushes the current screen before switching, and subscribedAppGoBack, which
 * pops the last one.
 */
package dev.telsalio.android.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.telsalio.account.AccountProblem
import dev.telsalio.account.AccountState
import dev.telsalio.account.NotificationStep
import dev.telsalio.account.UpdateStatus
import dev.telsalio.account.UpdateUiState
import dev.telsalio.account.limitActions
import dev.telsalio.account.notificationStep
import dev.telsalio.android.MainActivity
import dev.telsalio.android.R
import dev.telsalio.android.di.AppContainer
import dev.telsalio.android.ui.account.BillingEffects
import dev.telsalio.android.ui.account.NoSubscriptionScreen
import dev.telsalio.android.ui.account.OfflineScreen
import dev.telsalio.android.ui.account.SignInScreen
import dev.telsalio.android.ui.account.openWebPage
import dev.telsalio.android.ui.calibration.CalibrationHost
import dev.telsalio.android.ui.camera.CameraPermissionScreen
import dev.telsalio.android.ui.camera.CameraPreview
import dev.telsalio.android.ui.camera.CameraScreen
import dev.telsalio.android.ui.camera.ZoneEditor
import dev.telsalio.android.ui.components.ImmersiveBars
import dev.telsalio.android.ui.components.Logo
import dev.telsalio.android.ui.reading.LiveTextScreen
import dev.telsalio.android.ui.running.RunDimmer
import dev.telsalio.android.ui.running.RunningScreen
import dev.telsalio.android.ui.settings.RecognitionScreen
import dev.telsalio.android.ui.settings.SettingsScreen
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.session.ReadingPreviewState

/** The extra that makes MainActivity open the update details. */
private const val OPEN_UPDATE_DETAILS = "dev.telsalio.android.OPEN_UPDATE_DETAILS"
/**
 * Channel id used both to create the channel and to build the notification. The channel is created
 * again before every post, and Android treats that as an update of an existing channel, not a
 * duplicate.
 */
private const val UPDATE_CHANNEL_ID = "updates"

/**
 * The app: one screen per account state, and the subscribed app once subscribed. Account problems
 * go to a snackbar, and an update check is made whenever the app comes to the front.
 */
@Composable
fun TelsaLioApp(container: AppContainer, activity: Activity) {
    // collectAsStateWithLifecycle stops collecting while the activity is below STARTED and picks
    // up the latest value when it returns.
    val account by container.accountController.state.collectAsStateWithLifecycle()
    val problem by container.accountController.problem.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Runs on every ON_RESUME, including the first, so returning from another app also leads here.
    // Whether a check is actually made is left to checkIfDue.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { container.updateController.checkIfDue() }
    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the effect below. A null problem gives null text.
    val problemText = problem?.let { stringResource(it.textResource()) }
    // Keyed by the problem, so a new problem cancels the effect that is still showing the old one
    // and starts over with the new text.
    LaunchedEffect(problem) {
        if (problemText == null) return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so dismissProblem
        // runs only after the user has had the message.
        snackbarHostState.showSnackbar(problemText)
        container.accountController.dismissProblem()
    }
    // SnackbarHost is the Box's last child, so it draws above whichever screen is shown.
    Box(Modifier.fillMaxSize().background(bg)) {
        when (val state = account) {
            AccountState.Loading -> Logo(Modifier.align(Alignment.Center))
            // Signing in reuses the sign-in screen, with its flag set to true.
            AccountState.SignedOut, AccountState.SigningIn ->
                SignInScreen(state == AccountState.SigningIn) { container.signInLauncher.launch(activity) }
            is AccountState.Offline -> OfflineScreen(RetryFunction(container.accountController))
            is AccountState.NoSubscription -> {
                // Billing state is collected here only while this branch is composed.
                val billing by container.billingController.state.collectAsStateWithLifecycle()
                BillingEffects(container.billingController, billing, snackbarHostState)
                NoSubscriptionScreen(
                    email = state.email,
                    billing = billing,
                    onPurchase = PurchaseFunction(container.billingController),
                    onPayByCard = PurchaseByCardFunction(container.billingController),
                    onCancelOrder = CancelOrderFunction(container.billingController),
                    onStartTrial = StartTrialFunction(container.billingController),
                    onRetry = CheckNowFunction(container.billingController),
                    onSignOut = AccountSignOutFunction(container.accountController),
                )
            }
            is AccountState.Subscribed -> SubscribedApp(container, activity, state)
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).systemBarsPadding())
    }
}

/**
 * The screens of a subscribed user, kept with a return stack: the camera and what it opens.
 * Back goes through the stack; the update details open the settings.
 */
@Composable
private fun SubscribedApp(container: AppContainer, activity: Activity, account: AccountState.Subscribed) {
    // A lambda rather than a value, so the permission can be read again at first composition and
    // on every resume.
    val isCameraGranted = { ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED }
    // Plain remember, not rememberSaveable, so after recreation the permission is read afresh from
    // the system.
    var hasPermission by remember { mutableStateOf(isCameraGranted()) }
    var isDenied by remember { mutableStateOf(false) }
    // The current screen survives recreation through ScreenSaver. The permission decides the
    // starting screen only at the very first composition.
    val screen = rememberSaveable(stateSaver = ScreenSaver) {
        mutableStateOf(if (hasPermission) Screen.Camera else Screen.PermissionExplanation)
    }
    // Screens left behind, oldest first: goTo appends and subscribedAppGoBack takes the last. For
    // example, Camera → Settings → Recognition leaves [Camera, Settings] with Recognition current.
    val returnStack = rememberSaveable(stateSaver = ScreenStackSaver) { mutableStateOf(emptyList<Screen>()) }
    val goTo = { to: Screen -> returnStack.value += screen.value; screen.value = to }
    // Back is intercepted only while the stack has entries. With it empty, the system handles
    // back.
    BackHandler(returnStack.value.isNotEmpty(), GoBackFunction(returnStack, screen))

    val settings by container.settingsController.state.collectAsStateWithLifecycle()
    val dub by container.dubController.state.collectAsStateWithLifecycle()
    val billing by container.billingController.state.collectAsStateWithLifecycle()
    val update by container.updateController.state.collectAsStateWithLifecycle()
    // A null reading state is replaced by an idle default that cannot start, so the screens below
    // never receive null.
    val reading = container.readingPreviewController.state.collectAsStateWithLifecycle().value
        ?: ReadingPreviewState(false, emptyList(), 0, 0f, canStart = false, needsRecalibration = false)
    // Null when no profile has the active id.
    val profileName = settings.profiles.firstOrNull { it.id == settings.activeProfileId }?.name
    val newVersion = (update.status as? UpdateStatus.Available)?.info
    // Does nothing when no update is Available. The trailing Unit makes the lambda return Unit
    // whatever openWebPage returns.
    val download = { newVersion?.let { openWebPage(activity, it.downloadUrl) }; Unit }
    // A missing tariff counts as not uncapped.
    val isUncapped = account.tariff?.uncapped == true

    // A grant moves straight to the camera. A refusal sets isDenied, which is passed on to the
    // explanation screen.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        isDenied = !granted
        if (granted) screen.value = Screen.Camera
    }
    // Back from the system settings, where the permission may have been given.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        hasPermission = isCameraGranted()
        // Only the explanation screen is left on a grant found at resume; any other screen stays
        // where it is.
        if (hasPermission && screen.value == Screen.PermissionExplanation) screen.value = Screen.Camera
    }
    LaunchedEffect(update.isDetailsRequested) {
        // Skipped when settings is already current, so the request does not stack a second
        // settings screen.
        if (update.isDetailsRequested && screen.value != Screen.Settings) goTo(Screen.Settings)
    }
    // The main screen here means the camera screen; the notification logic also receives whether a
    // run is going.
    UpdateNotification(container, activity, update, isOnMainScreen = screen.value == Screen.Camera, isRunGoing = dub.isRunGoing)
    // Bars are made immersive only on the running screen.
    ImmersiveBars(activity.window, screen.value == Screen.Running)

    Box(Modifier.fillMaxSize()) {
        val s = screen.value
        // The preview sits underneath the screen content and is left out without permission and on
        // the settings and recognition screens.
        if (hasPermission && s != Screen.Settings && s != Screen.Recognition) CameraPreview(container.cameraGateway)
        when (s) {
            Screen.PermissionExplanation -> CameraPermissionScreen(
                isDenied = isDenied,
                onContinue = { askCamera.launch(Manifest.permission.CAMERA) },
                onOpenSettings = {
                    activity.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)),
                    )
                },
            )
            // While the reading preview runs, the camera shows the lines it reads.
            Screen.Camera -> if (reading.isRunning) {
                LiveTextScreen(reading, reading.regionViewRect, container.readingPreviewController::stop)
            } else {
                // A pinch multiplies the current ratio by the gesture's scale: at 2.0, a pinch of
                // 1.5 asks for 3.0, and the gateway keeps that within its range.
                val setZoom = SetZoomFunction(container)
                CameraScreen(
                    hasPermission = hasPermission,
                    readingState = reading,
                    profileName = profileName,
                    zoomRatio = container.cameraGateway.zoomRatio,
                    onPinch = { setZoom(container.cameraGateway.zoomRatio.value * it) },
                    onZoomTo = setZoom,
                    onCalibrate = { container.calibrationController.startCollecting(); goTo(Screen.Calibration) },
                    onAdjustZone = { goTo(Screen.AdjustZone(it)) },
                    onStart = { container.dubController.start(); goTo(Screen.Running) },
                    onOpenSettings = { goTo(Screen.Settings) },
                    trialMinutesLeft = account.trial?.remainingMinutes,
                    updateVersionName = newVersion?.versionName?.takeIf { update.isBannerVisible },
                    onDownloadUpdate = download,
                    onDismissUpdate = DismissBannerFunction(container.updateController),
                )
            }
            // Leaving the calibration shows what the saved zone reads.
            Screen.Calibration -> CalibrationHost(
                controller = container.calibrationController,
                onExit = { returnStack.subscribedAppGoBack(screen); container.readingPreviewController.start() },
                onAdjustZone = { screen.value = Screen.AdjustZone(it) },
            )
            is Screen.AdjustZone -> ZoneEditor(
                initialRect = s.initialRect,
                onSave = { container.calibrationController.saveAdjustedRegion(it); returnStack.subscribedAppGoBack(screen) },
                onCancel = GoBackAltFunction(returnStack, screen),
            )
            // The limit actions are recomputed with the current time on every recomposition of
            // this screen.
            Screen.Running -> RunDimmer(activity.window, dub.isRunGoing, dub.hints, dub.notices, isUncapped) {
                RunningScreen(
                    state = dub,
                    profileName = profileName,
                    onStop = { container.dubController.stop(); returnStack.subscribedAppGoBack(screen) },
                    onOpenSettings = { goTo(Screen.Settings) },
                    onAdjustZone = { goTo(Screen.AdjustZone(it)) },
                    trialMinutesLeft = account.trial?.remainingMinutes,
                    limit = limitActions(billing, account.activeUntilMillis, account.monthResetsAtMillis, System.currentTimeMillis()),
                    onOpenTariffs = { goTo(Screen.Settings) },
                    isUncapped = isUncapped,
                )
            }
            Screen.Recognition -> RecognitionScreen(
                settings, container.settingsController, dub.isRunGoing, GoBackAltFunction(returnStack, screen),
            )
            Screen.Settings -> {
                // Keyed by Unit, so one check runs each time settings enters the composition, not
                // on each recomposition.
                LaunchedEffect(Unit) { container.checkForUpdateNow() }
                // The installed version name is read from the package manager once per entry,
                // through remember. A null versionName becomes an empty string.
                SettingsScreen(
                    state = settings,
                    controller = container.settingsController,
                    billingController = container.billingController,
                    email = account.email,
                    tariff = account.tariff,
                    trial = account.trial,
                    isRunGoing = dub.isRunGoing,
                    update = update,
                    installedVersionName = remember { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty() },
                    onDownloadUpdate = download,
                    onUpdateDetailsShown = DetailsOpenedFunction(container.updateController),
                    onOpenRecognition = { goTo(Screen.Recognition) },
                    onSignOut = AccountSignOutAltFunction(container.accountController),
                    onBack = GoBackAltFunction(returnStack, screen),
                )
            }
        }
    }
}

/** Back: the screen last left for another becomes the current one again; with none left, nothing happens. */
internal fun MutableState<List<Screen>>.subscribedAppGoBack(screen: MutableState<Screen>) {
    // Returns without a change when the stack is empty. Otherwise the last entry becomes current
    // and is then dropped: a stack of [Camera, Settings] with Recognition current ends with
    // Settings current and [Camera] left.
    screen.value = value.lastOrNull() ?: return
    value = value.dropLast(1)
}

/** Zooms the camera to [ratio]; the gateway keeps it within its range. */
internal fun AppContainer.subscribedAppSetZoom(ratio: Float) = cameraGateway.setZoomRatio(ratio)

/**
 * Takes the update notification's step: posts the notification, which opens the update details,
 * or first asks for the permission to post it.
 */
@Composable
private fun UpdateNotification(container: AppContainer, activity: Activity, update: UpdateUiState, isOnMainScreen: Boolean, isRunGoing: Boolean) {
    // The result callback does nothing. The grant is read again through checkSelfPermission
    // whenever this composable recomposes.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The runtime permission is needed only from Android 13 (TIRAMISU) on, where
    // POST_NOTIFICATIONS must be requested.
    val step = notificationStep(
        notificationVersionCode = update.notificationVersionCode,
        isOnMainScreen = isOnMainScreen,
        isRunGoing = isRunGoing,
        needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
        isPermissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED,
        wasPermissionAsked = update.wasNotificationPermissionAsked,
    )
    // Strings are resolved in composition because the effect below cannot call stringResource.
    val title = stringResource(R.string.update_notification_title)
    val channelName = stringResource(R.string.update_channel_name)
    // Null when no update is Available, which leaves the notification without body text.
    val text = (update.status as? UpdateStatus.Available)?.let { stringResource(R.string.update_banner_text, it.info.versionName) }
    // Keyed by the step, so each step's action runs once per change of step, not on every
    // recomposition.
    LaunchedEffect(step) {
        when (step) {
            NotificationStep.None -> Unit
            NotificationStep.AskPermission -> {
                // Recorded before the launch, so the request counts as asked even if the dialog
                // never returns a result.
                container.updateController.onNotificationPermissionAsked()
                askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            NotificationStep.Post -> {
                // Without a version code there is nothing to post, and nothing is recorded.
                val versionCode = update.notificationVersionCode ?: return@LaunchedEffect
                val manager = activity.getSystemService(NotificationManager::class.java) ?: return@LaunchedEffect
                manager.createNotificationChannel(NotificationChannel(UPDATE_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT))
                // With request code 0 and FLAG_UPDATE_CURRENT, every post reuses one PendingIntent
                // and replaces its extras. FLAG_IMMUTABLE is required for PendingIntents from
                // Android 12 on.
                val open = PendingIntent.getActivity(
                    activity, 0,
                    Intent(activity, MainActivity::class.java).putExtra(OPEN_UPDATE_DETAILS, true),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val notification = NotificationCompat.Builder(activity, UPDATE_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_download).setContentTitle(title).setContentText(text)
                    .setContentIntent(open).setAutoCancel(true).build()
                // The version code is the notification id, so reposting the same version replaces
                // the old notification, while a new version gets its own.
                manager.notify(versionCode, notification)
                // Reported only after notify, and only on this path; an early return above reports
                // nothing.
                container.updateController.onNotificationPosted(versionCode)
            }
        }
    }
}

/**
 * The when has no else branch, so any new AccountProblem value fails to compile until it is given
 * a string.
 */
private fun AccountProblem.textResource(): Int = when (this) {
    AccountProblem.SignInFailed -> R.string.account_problem_sign_in_failed
    AccountProblem.NoGoogleAccount -> R.string.account_problem_no_google_account
    AccountProblem.ServerUnavailable -> R.string.account_problem_server_unavailable
}
