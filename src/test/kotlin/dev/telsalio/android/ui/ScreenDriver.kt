/*
 * Finds Compose content through semantics trees, acts on it with touch events or semantics
 * actions, and advances time by running the main looper in 16 ms steps. Every Compose root created
 * while the driver exists is recorded, and only those still attached to a window are searched, so
 * closed activities drop out. All reads and actions go through nodes(), which flattens each
 * attached root's unmerged tree. After every action idle() runs frames and a layout pass, so the
 * next read sees the result. Because the choreographer is paused in init, frames come only from
 * these idles.
 */
package dev.telsalio.android.ui

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/** Drives Compose screens under Robolectric the way a user does: reads texts, taps, types, waits. */
class ScreenDriver {
    /**
     * This list only grows. Detached roots stay in it but are filtered out by attached().
     */
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        // With the choreographer paused, frame callbacks wait 16 ms on the main looper and run
        // only when idle advances it.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Assigning this replaces any earlier callback, so the newest driver is the one that
        // collects new roots.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    private fun attached() = roots.filter { it.view.isAttachedToWindow }

    /**
     * Collects nodes level by level: each step takes the children of the previous level, and the
     * sequence ends at the first empty level. The unmerged tree keeps each child's own texts.
     */
    private fun nodes(): List<SemanticsNode> = attached().flatMap { root ->
        generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().toList()
    }

    /**
     * Joins three sources: the visible text pieces, the current content of a text field, and
     * content descriptions.
     */
    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    /** Every text, editable text and content description on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun idle(milliseconds: Long = 500) {
        // As Compose's test rule does: state written outside a composition reaches it even when
        // the process-wide notifier of an earlier test's app has stopped.
        Snapshot.sendApplyNotifications()
        // A 300 ms call runs 18 steps of 16 ms. Anything below 16 still runs one step.
        repeat((milliseconds / 16).toInt().coerceAtLeast(1)) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        // Lazy lists compose their items when measured, which a device's drawing would ask for.
        attached().forEach { it.measureAndLayoutForTest() }
    }

    /** Waits up to [milliseconds] until [text] shows (a part of a text counts). */
    fun waitFor(text: String, milliseconds: Long = 10_000): Boolean = waitUntil(milliseconds) { texts().any { text in it } }

    /** Waits up to [milliseconds] of the app's time until [done] holds. */
    fun waitUntil(milliseconds: Long = 10_000, done: () -> Boolean): Boolean {
        // Each try idles 100 ms of app time and sleeps 50 ms of real time for background threads,
        // so the default 10 000 ms gives 100 tries. done is checked once more at the end.
        val tries = milliseconds / 100
        repeat(tries.toInt()) {
            if (done()) return true
            idle(100)
            Thread.sleep(50)
        }
        return done()
    }

    private fun find(text: String): SemanticsNode =
        nodes().lastOrNull { node -> node.words().any { text in it } } ?: error("'$text' not on screen: ${texts()}")

    private fun SemanticsNode.upTo(key: SemanticsPropertyKey<*>): SemanticsNode? =
        if (key in config) this else parent?.upTo(key)

    /** Taps the centre of the clickable node that holds [text], the one nearest to [near] when given. */
    fun tap(text: String, near: String? = null) {
        idle(100)
        // With near, every node holding the text is a candidate, and the one whose centre is
        // closest to near's centre wins, such as one of several "With crypto" buttons beside its
        // plan.
        val found = if (near == null) find(text) else find(near).boundsInRoot.center.let { c ->
            nodes().filter { n -> n.words().any { text in it } }.minBy { (it.boundsInRoot.center - c).getDistance() }
        }
        // Text usually sits inside its clickable parent, so the walk goes up to the first node
        // with OnClick, or keeps the found node if none has one.
        val target = found.upTo(SemanticsActions.OnClick) ?: found
        // Scrolls the target into the middle of its scrolling parent when it is out of sight.
        target.parent?.upTo(SemanticsActions.ScrollBy)?.takeIf { !it.boundsInRoot.contains(target.middle()) }?.let {
            // Scrolls by the gap between the two centres: a target at y 1200 in a container
            // centred at 400 scrolls by 800.
            it.config[SemanticsActions.ScrollBy].action?.invoke(0f, target.middle().y - it.boundsInRoot.center.y)
            idle(100)
        }
        // The window to touch is the attached root whose semantics root has the target's root id.
        val root = attached().first { it.semanticsOwner.unmergedRootSemanticsNode.id == target.root().id }
        val centre = target.middle()
        // A node Robolectric leaves unsized or out of its window (a sheet still sliding in) gets the click action.
        if (target.size.width == 0 || centre.y > root.view.height || centre.x > root.view.width) {
            target.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
            return idle()
        }
        // DOWN and UP share one time stamp. 32 ms pass between them, and a full idle follows.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, centre.x, centre.y, 0)
            root.view.dispatchTouchEvent(event)
            event.recycle()
            idle(32)
        }
        idle()
    }

    /**
     * This is a depth-first pre-order walk, unlike nodes(), so a control placed after a label in
     * the layout also comes after it here.
     */
    private fun SemanticsNode.inOrder(): List<SemanticsNode> = listOf(this) + children.flatMap { it.inOrder() }
    private fun SemanticsNode.middle() = positionInRoot + Offset(size.width / 2f, size.height / 2f)

    private fun SemanticsNode.root(): SemanticsNode = parent?.root() ?: this

    /** Moves one finger per pair from start to end, in fractions of the topmost window (two fingers: a pinch). */
    fun gesture(vararg fingers: Pair<Offset, Offset>) {
        // The last attached root is the most recently created one still shown, and it is taken as
        // the topmost window.
        val view = attached().last().view
        val properties = Array(fingers.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int, count: Int) {
            val coords = Array(count) { i ->
                val (from, to) = fingers[i]
                MotionEvent.PointerCoords().apply {
                    // Positions move in tenths: at step 5, a finger going from y 0.83 to 0.63 sits
                    // at 0.73 of the view height.
                    x = (from.x + (to.x - from.x) * step / 10) * view.width
                    y = (from.y + (to.y - from.y) * step / 10) * view.height
                    pressure = 1f; size = 1f
                }
            }
            // copyOf(count) passes only the first count pointer properties, which matches the
            // coordinate array.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties.copyOf(count).requireNoNulls(), coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            idle(16)
        }
        // ACTION_POINTER_INDEX_SHIFT is 8, so this is 256, which marks pointer index 1 for the
        // second finger's down and up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // The order is: first finger down, second finger down, ten moves of all fingers, second
        // finger up, first finger up.
        send(MotionEvent.ACTION_DOWN, 0, 1)
        if (fingers.size > 1) send(MotionEvent.ACTION_POINTER_DOWN or second, 0, 2)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step, fingers.size)
        if (fingers.size > 1) send(MotionEvent.ACTION_POINTER_UP or second, 10, 2)
        send(MotionEvent.ACTION_UP, 10, 1)
        idle()
    }

    /** Types [value] into the text field that holds or is labelled [text]. */
    fun type(text: String, value: String) {
        // Walks up from the match to the node that accepts SetText, so a label inside a field also
        // works.
        val node = find(text).upTo(SemanticsActions.SetText) ?: error("'$text' takes no text")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Moves the slider under the text [text] to [value], as a release there does. */
    fun slide(text: String, value: Float) {
        val label = find(text).id
        val inOrder = attached().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.inOrder() }
        // Searches from the label onward in pre-order, so the label itself or the first slider
        // after it is taken.
        val slider = inOrder.drop(inOrder.indexOfFirst { it.id == label })
            .firstOrNull { SemanticsActions.SetProgress in it.config } ?: error("No slider under '$text'")
        slider.config[SemanticsActions.SetProgress].action?.invoke(value)
        idle()
    }

    /** Runs the click action of the clickable node that holds [text] (exactly, when one does), as an accessibility click. */
    fun click(text: String) {
        (nodes().lastOrNull { node -> text in node.words() } ?: find(text)).upTo(SemanticsActions.OnClick)?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: error("'$text' takes no click")
        // The action runs without any touch, so it reaches controls that touches miss. The idle
        // then lets the result compose.
        idle()
    }

    /** Saves the topmost window as a PNG. */
    fun screenshot(file: File) {
        val view = attached().last().view.rootView
        // Both sizes are at least 1 because Bitmap.createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
