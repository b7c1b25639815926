/*
 * Builds the app's whole object graph once, when the application creates it: it clears legacy
 * data, then creates the camera gateway, lazily loaded OCR recognizers, disk-backed JSON stores,
 * the account server client and the session, billing, update, speech and dubbing controllers that
 * the rest of the app reaches through AppContainer. Kotlin runs property initializers and init
 * blocks in declaration order, so each value must be declared after everything it passes along.
 * Two shared scopes carry the background work: applicationScope for capture-side controllers and
 * the initial store loads, and ioScope for network, audio and account work. Store loads are
 * launched without waiting, so controllers receive stores whose files may not have been read yet.
 */
package dev.telsalio.android.di

import android.os.LocaleList
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import dev.telsalio.account.AccountController
import dev.telsalio.account.BillingController
import dev.telsalio.account.DefaultAccountController
import dev.telsalio.account.DefaultBillingController
import dev.telsalio.account.DefaultUpdateController
import dev.telsalio.account.JsonUpdateStore
import dev.telsalio.account.OkHttpServerApi
import dev.telsalio.account.SessionManager
import dev.telsalio.account.UpdateController
import dev.telsalio.android.TelsaLioApplication
import dev.telsalio.android.R
import dev.telsalio.android.audio.AssetClipSource
import dev.telsalio.android.audio.AudioFocusGuard
import dev.telsalio.android.audio.AudioTrackSink
import dev.telsalio.android.audio.TestTone
import dev.telsalio.android.audio.TextToSpeechFallback
import dev.telsalio.android.auth.CredentialManagerSignInLauncher
import dev.telsalio.android.auth.SignInLauncher
import dev.telsalio.android.camera.CameraGateway
import dev.telsalio.android.camera.CameraXGateway
import dev.telsalio.android.device.ThermalStatusReader
import dev.telsalio.android.language.announcementLanguage
import dev.telsalio.android.storage.FileDecisionLog
import dev.telsalio.android.storage.KeystoreSecretStore
import dev.telsalio.android.storage.LegacyDataCleaner
import dev.telsalio.core.AccessTokenSource
import dev.telsalio.core.OcrModel
import dev.telsalio.core.PerfWindow
import dev.telsalio.core.SpeechOutput
import dev.telsalio.ocr.ModelFiles
import dev.telsalio.ocr.PaddleTextRecognizer
import dev.telsalio.session.BUILT_IN_PROFILE_NAME
import dev.telsalio.session.CalibrationController
import dev.telsalio.session.DefaultCalibrationController
import dev.telsalio.session.DefaultDubController
import dev.telsalio.session.DefaultReadingPreviewController
import dev.telsalio.session.DefaultSettingsController
import dev.telsalio.session.DubController
import dev.telsalio.session.FileLanguageListStorage
import dev.telsalio.session.GameVoiceProfiles
import dev.telsalio.session.JsonProfileStore
import dev.telsalio.session.JsonSettingsStore
import dev.telsalio.session.LanguageCatalog
import dev.telsalio.session.ReadingPreviewController
import dev.telsalio.session.RecognizerProvider
import dev.telsalio.session.ServerLanguageSource
import dev.telsalio.session.SettingsController
import dev.telsalio.session.SettingsRepository
import dev.telsalio.speech.CloudSpeechFactory
import dev.telsalio.speech.FileVoiceProfileStorage
import dev.telsalio.speech.SinkAnnouncementPlayer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The production [AppContainer]: constructs the concrete CameraX gateway, the on-device PaddleOCR
 * recognizers and the disk-backed repositories.
 */
class RealAppContainer(application: TelsaLioApplication) : AppContainer {

  // Clears leftover legacy data before any store below reads the files directory.
  init {
    LegacyDataCleaner(application.filesDir) { Log.w(TAG, it) }.clean()
  }

  /**
   * SupervisorJob keeps one failing child, such as a store load that throws, from cancelling this
   * scope and every other job launched on it; work that touches files switches to Dispatchers.IO
   * explicitly.
   */
  private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val perf: PerfWindow? = null
  /**
   * The gateway gets the reader as a function reference, so it reads the current thermal status
   * each time it asks rather than a value captured at construction.
   */
  private val thermalReader = ThermalStatusReader(application)
  private val gateway: CameraXGateway =
    CameraXGateway(
      context = application,
      perf = null,
      thermalStatus = thermalReader::read,
      perfLog = { message -> Log.i(PERF_TAG, message) },
    )
  // The recognizer providers are lazy - loading the model is the expensive part, so a model is
  // only loaded once capture selects it.
  private val recognizers: RecognizerProvider = RecognizerProvider { model ->
    when (model) {
      // The lambda reads the lazy properties declared below only when it is called, so this
      // forward reference works as long as no controller asks for a recognizer before those
      // delegates are set up; the when has no else, so it covers every OcrModel value and a new
      // model needs a branch here.
      OcrModel.Eslav -> eslavRecognizer
      OcrModel.Latin -> latinRecognizer
    }
  }

  // The Slavic (Cyrillic) recognition model.
  private val eslavRecognizer: PaddleTextRecognizer by lazy {
    // The default lazy delegate is synchronized, so two threads asking for this model at the same
    // time still load it only once.
    PaddleTextRecognizer.create(ModelFiles.load(OcrModel.Eslav), perf = perf)
  }
  // The Latin recognition model.
  private val latinRecognizer: PaddleTextRecognizer by lazy {
    PaddleTextRecognizer.create(ModelFiles.load(OcrModel.Latin), perf = perf)
  }
  /**
   * The store is handed to the controllers straight away while load() runs on IO in the
   * background, so early readers can reach it before profiles.json has been read.
   */
  private val profileStore: JsonProfileStore =
    JsonProfileStore(
      file = File(application.filesDir, PROFILES_FILE_NAME),
      defaultProfileName = BUILT_IN_PROFILE_NAME,
      log = { Log.w(TAG, it) },
    )
      .also { store -> applicationScope.launch(Dispatchers.IO) { store.load() } }
  /**
   * The same gateway instance is the frame source for the calibration, preview and dub
   * controllers, so all three share one camera pipeline.
   */
  override val cameraGateway: CameraGateway = gateway
  override val calibrationController: CalibrationController =
    DefaultCalibrationController(
      frameSource = gateway,
      recognizers = recognizers,
      profileStore = profileStore,
      scope = applicationScope,
      ioDispatcher = Dispatchers.IO,
      clock = { System.currentTimeMillis() },
      log = { Log.w(TAG, it) },
    )
  override val readingPreviewController: ReadingPreviewController =
    DefaultReadingPreviewController(
      frameSource = gateway,
      recognizers = recognizers,
      profileStore = profileStore,
      scope = applicationScope,
      log = { Log.w(TAG, it) },
    )
  // Account services share one server client; the Android ID identifies this device to the
  // server.
  private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // The account server's address, read once; tests and the start command point it elsewhere.
  private val serverBaseUrl = System.getProperty(SERVER_PROPERTY, "https://server.example")
  /**
   * deviceId is a lambda, so ANDROID_ID is looked up whenever the client asks for it rather than
   * once here.
   */
  private val serverApi =
    OkHttpServerApi(
      baseUrl = serverBaseUrl,
      deviceId = { Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID) },
    )
  /**
   * Session data is kept in session.json through a keystore-backed store under SESSION_KEY_ALIAS;
   * this one SessionManager also serves as the access token source, the billing token source and
   * the session for cloud speech and voice profiles.
   */
  private val sessionManager: SessionManager =
    SessionManager(
      api = serverApi,
      vault =
        KeystoreSecretStore(file = File(application.filesDir, SESSION_FILE_NAME), keyAlias = SESSION_KEY_ALIAS) { Log.w(TAG, it) },
      scope = ioScope,
      log = { Log.w(TAG, it) },
    )
  /**
   * Kept as the concrete type because billing, sign-in and settings also take it, in roles beyond
   * AccountController.
   */
  private val accountControllerImpl =
    DefaultAccountController(
      sessions = sessionManager,
      api = serverApi,
      scope = ioScope,
      log = { Log.w(TAG, it) },
    )
  override val accessTokens: AccessTokenSource = sessionManager
  override val accountController: AccountController = accountControllerImpl
  override val billingController: BillingController =
    DefaultBillingController(
      tokens = sessionManager,
      api = serverApi,
      account = accountControllerImpl,
      scope = ioScope,
      log = { Log.w(TAG, it) },
    )
  /**
   * Update state is stored in update.json, and the clock lambda reads the current time on each
   * call, which lets tests supply their own clock.
   */
  override val updateController: UpdateController =
    DefaultUpdateController(
      api = serverApi,
      store =
        JsonUpdateStore(
          file = File(application.filesDir, UPDATE_FILE_NAME),
        ),
      installedVersionCode = 13,
      scope = ioScope,
      ioDispatcher = Dispatchers.IO,
      clock = { System.currentTimeMillis() },
      log = { Log.w(TAG, it) },
    )
  // The Google sign-in launcher, reached by the activity through the container.
  override val signInLauncher: SignInLauncher =
    CredentialManagerSignInLauncher(
      signIn = accountControllerImpl,
      webClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com",
      scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
      log = { Log.w(TAG, it) },
    )
  /**
   * Loaded in the background the same way as the profile store, so settings can be read before
   * settings.json is loaded.
   */
  private val settingsRepository: SettingsRepository =
    SettingsRepository(
      store = JsonSettingsStore(file = File(application.filesDir, SETTINGS_FILE_NAME)),
    )
      .also { repository -> applicationScope.launch(Dispatchers.IO) { repository.load() } }
  /**
   * One sink serves the test tone, cloud speech and spoken announcements; warnings go through log
   * and playback tracing through trace at info level.
   */
  private val audioSink: AudioTrackSink =
    AudioTrackSink(scope = ioScope, log = { Log.w(TAG, it) }, trace = { Log.i(TAG, it) })
  // Voice diagnostics test tone, played through the shared audio sink.
  private val testTone = TestTone(sink = audioSink, scope = ioScope, trace = { Log.i(TAG, it) })

  /** Plays the test tone on [route]. */
  override fun playTestTone(route: ToneRoute, durationMilliseconds: Int) {
    // Passes the route and duration on unchanged; the tone plays through the same sink as speech.
    testTone.play(route, durationMilliseconds)
  }

  /**
   * Uses the same base URL as the account API; its audio cache lives under cacheDir, which Android
   * may clear, unlike the filesDir stores.
   */
  private val speechOutput: SpeechOutput =
    CloudSpeechFactory.create(
      session = sessionManager,
      baseUrl = serverBaseUrl,
      audioSink = audioSink,
      cacheDir = File(application.cacheDir, SPEECH_CACHE_DIRECTORY),
      scope = ioScope,
      logger = { Log.w(TAG, it) },
      voiceLogger = { Log.i(TAG, it) },
    )
  // On-device decision log.
  private val decisionLog: FileDecisionLog =
    FileDecisionLog(
      file = File(application.filesDir, DECISIONS_FILE_NAME),
      scope = ioScope,
      log = { Log.w(TAG, it) },
    )
  // Per-game voice profiles from the account server, kept in a device cache.
  private val voiceProfiles: GameVoiceProfiles =
    GameVoiceProfiles(
      source =
        CloudSpeechFactory.createVoiceProfileSource(
          session = sessionManager,
          baseUrl = serverBaseUrl,
        ),
      storage =
        FileVoiceProfileStorage(
          directory = File(application.filesDir, VOICE_PROFILES_DIRECTORY),
          logger = { Log.w(TAG, it) },
        ),
      log = { Log.w(TAG, it) },
    )
  /**
   * Kept as the concrete type because the settings controller also uses it for editing; newId
   * makes a fresh random UUID on every call, and the announcement language is worked out on each
   * call from the in-app locales, falling back to the app_language string.
   */
  private val dubControllerImpl: DefaultDubController =
    DefaultDubController(
      frameSource = gateway,
      recognizers = recognizers,
      profileStore = profileStore,
      settings = settingsRepository,
      output = speechOutput,
      focus = AudioFocusGuard(application),
      scope = ioScope,
      ioDispatcher = Dispatchers.IO,
      newId = { UUID.randomUUID().toString() },
      announcements =
        SinkAnnouncementPlayer(
          sink = audioSink,
          clips = AssetClipSource(application.assets),
          fallback = TextToSpeechFallback(
            context = application,
            log = { Log.w(TAG, it) },
          ),
          // The announcement language follows the in-app language.
          language = {
            announcementLanguage(
              applicationLanguageTags = AppCompatDelegate.getApplicationLocales().toLanguageTags(),
              fallbackLanguage = application.getString(R.string.app_language),
            )
          },
          log = { Log.w(TAG, it) },
        ),
      log = { Log.w(TAG, it) },
      decisionLog = decisionLog,
      voiceProfiles = voiceProfiles,
    )
  override val dubController: DubController = dubControllerImpl
  /**
   * The preview phrase and system languages are lambdas, so they are resolved when asked for;
   * systemLanguageTags keeps the default locale list in its priority order, so a device set to two
   * locales yields two tags in that order.
   */
  override val settingsController: SettingsController =
    DefaultSettingsController(
      profileStore = profileStore,
      settings = settingsRepository,
      output = speechOutput,
      editing = dubControllerImpl,
      account = accountControllerImpl,
      previewPhrase = { stringOrNull(application, PREVIEW_PHRASE_RESOURCE) },
      scope = applicationScope,
      ioDispatcher = Dispatchers.IO,
      newId = { UUID.randomUUID().toString() },
      log = { Log.w(TAG, it) },
      voiceProfiles = voiceProfiles,
      // Download language list from the account server, cached on disk.
      languages =
        LanguageCatalog(
          source = ServerLanguageSource(serverApi),
          storage = FileLanguageListStorage(File(application.filesDir, LANGUAGES_FILE_NAME)) { Log.w(TAG, it) },
          log = { Log.w(TAG, it) },
        ),
      systemLanguageTags = {
        val locales = LocaleList.getDefault()
        (0 until locales.size()).map { locales[it].toLanguageTag() }
      },
    )

  /** Loads a string resource by name, or null when it is not defined in this app. */
  private fun stringOrNull(application: TelsaLioApplication, name: String): String? {
    // getIdentifier returns 0 when the package has no string of that name, which maps to null; so
    // a missing preview_phrase gives null instead of throwing Resources.NotFoundException.
    val resourceId = application.resources.getIdentifier(name, "string", application.packageName)
    return if (resourceId == 0) null else application.getString(resourceId)
  }

  /**
   * File names are resolved against filesDir, except the speech directory, which lives under
   * cacheDir.
   */
  private companion object {
    const val TAG = "TelsaLio"

    /** Log tag for the capture performance messages, separate from [TAG] so they can be
     * filtered in or out without muting everything. */
    const val PERF_TAG = "TelsaLioPerf"
    /**
     * Read through System.getProperty with a default, so when the property is absent the container
     * uses the built-in address.
     */
    const val SERVER_PROPERTY = "telsalio.server"
    const val PROFILES_FILE_NAME = "profiles.json"
    const val LANGUAGES_FILE_NAME = "languages.json"
    const val UPDATE_FILE_NAME = "update.json"
    const val SESSION_FILE_NAME = "session.json"
    const val SESSION_KEY_ALIAS = "game-dub-session"
    const val SETTINGS_FILE_NAME = "settings.json"
    const val DECISIONS_FILE_NAME = "decisions.log"
    const val SPEECH_CACHE_DIRECTORY = "speech"
    const val VOICE_PROFILES_DIRECTORY = "voice-profiles"
    const val PREVIEW_PHRASE_RESOURCE = "preview_phrase"
  }
}
