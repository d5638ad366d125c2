/*
 * Draws a draggable floating chat bubble and a full-screen chat panel for the AI assistant.
 * Messages, input text, flags and every action come in as parameters and go out as callbacks. The
 * bubble keeps its own position in SharedPreferences, fades while untouched and reports taps
 * through onClick. The panel stacks a header, status banners, the message list with a typing
 * indicator, an error strip, quick-reply chips and an input row. Its send button and keyboard send
 * action both pass the text to onSend and then clear it through onInputChange, while MicButton
 * records audio with AudioRecorder and hands the finished file to onAudioRecorded.
 */
package com.pelrelix.browser23.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelrelix.browser23.R
import com.pelrelix.browser23.data.ai.AudioRecorder
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * SharedPreferences file for the bubble's last position; KEY_X and KEY_Y hold its left and top
 * offsets inside the container, in pixels rather than dp.
 */
private const val PREFS_NAME = "ai_bubble_pos"

private const val KEY_X = "x"

private const val KEY_Y = "y"

/**
 * Diameter of the bubble in dp; it is also subtracted from the container size to get the largest
 * allowed offsets.
 */
private const val BUBBLE_SIZE_DP = 52

/**
 * Gap kept between the bubble and the left or right edge it snaps to, and from the right edge in
 * the default position.
 */
private const val EDGE_PADDING_DP = 16

/**
 * Distance of the default position's bottom edge above the container's bottom; it is used only
 * when no position is stored.
 */
private const val INITIAL_BOTTOM_DP = 80

/**
 * Time without interaction before the bubble fades; every press, tap, drag start and drag end
 * restarts it.
 */
private const val IDLE_FADE_MS = 2_500L

/**
 * Alpha the bubble fades to when idle; the alpha modifier does not affect input, so the faded
 * bubble still takes touches.
 */
private const val IDLE_ALPHA = 0.35f



/**
 * Fills its parent with a BoxWithConstraints so the bubble can be placed in pixels anywhere inside
 * it, with the container's measured size setting the clamping bounds. The position lives in two
 * Animatables seeded from stored preferences, is moved by drags and is saved when a drag finishes.
 * Taps call onClick, and any interaction restarts the fade timer.
 */
@Composable

fun AiAssistantBubble(

    onClick: () -> Unit,

    modifier: Modifier = Modifier,

) {

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {

        val context = LocalContext.current

        val density = LocalDensity.current

        

        val containerWPx = with(density) { maxWidth.toPx() }

        val containerHPx = with(density) { maxHeight.toPx() }

        val bubblePx     = with(density) { BUBBLE_SIZE_DP.dp.toPx() }

        val paddingPx    = with(density) { EDGE_PADDING_DP.dp.toPx() }

        val bottomPx     = with(density) { INITIAL_BOTTOM_DP.dp.toPx() }

        

        // These are the largest offsets that keep the whole bubble inside. They are floored at
        // zero so the coerceIn calls below never get a maximum under their minimum, which would
        // throw when the container is smaller than the bubble.
        val maxX = (containerWPx - bubblePx).coerceAtLeast(0f)

        val maxY = (containerHPx - bubblePx).coerceAtLeast(0f)

        

        // Remembered per context so the preferences lookup is not repeated on each recomposition.
        val prefs = remember(context) {

            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        }

        // The default spot is the right edge less padding, with the bottom edge INITIAL_BOTTOM_DP
        // above the container's bottom. For a 1080 x 2200 px container with a 143 px bubble, 44 px
        // padding and a 220 px bottom offset, this gives (893, 1837).
        val defaultX = (containerWPx - bubblePx - paddingPx).coerceAtLeast(0f)

        val defaultY = (containerHPx - bubblePx - bottomPx).coerceAtLeast(0f)

        

        // remember has no keys, so the stored or default value is read only on first composition;
        // later size changes are handled by the clamping effect below. A stored value beyond the
        // current bounds is pulled in here, e.g. 1500 becomes maxX.
        val posX = remember { Animatable(prefs.getFloat(KEY_X, defaultX).coerceIn(0f, maxX)) }

        val posY = remember { Animatable(prefs.getFloat(KEY_Y, defaultY).coerceIn(0f, maxY)) }

        

        // True from drag start until drag end or cancel; it pauses the idle fade.
        val isDragging   = remember { mutableStateOf(false) }

        // Counter bumped on each interaction. Only its change matters, since it serves as a
        // LaunchedEffect key that restarts the fade timer.
        val idleResetAt  = remember { mutableStateOf(0) }

        // Target alpha, either 1 or IDLE_ALPHA; animatedAlpha moves toward it, so the fade is
        // animated rather than a jump.
        val baseAlpha    = remember { mutableStateOf(1f) }

        val animatedAlpha by animateFloatAsState(baseAlpha.value, label = "bubble_alpha")

        // Scope for snapTo calls made from gesture callbacks, which cannot suspend themselves.
        val scope        = rememberCoroutineScope()

        

        // Fade the bubble out after a period without interaction.

        LaunchedEffect(idleResetAt.value, isDragging.value) {

            // While dragging, the effect ends at once, leaving the alpha as it is and starting no
            // timer. When the drag ends, both keys change and the timer starts over.
            if (isDragging.value) return@LaunchedEffect

            baseAlpha.value = 1f

            // A new key value cancels this delay, so the fade happens only after a full
            // IDLE_FADE_MS with neither key changing.
            delay(IDLE_FADE_MS)

            baseAlpha.value = IDLE_ALPHA

        }

        

        // Keep the bubble inside the container when its size changes.

        LaunchedEffect(maxX, maxY) {

            // Only a position past the new bounds is moved. Both axes animate in parallel child
            // coroutines, which the effect's own restart on the next size change cancels.
            if (posX.value > maxX || posY.value > maxY) {

                launch { posX.animateTo(posX.value.coerceAtMost(maxX)) }

                launch { posY.animateTo(posY.value.coerceAtMost(maxY)) }

            }

        }

        

        // The offset lambda reads the Animatables at placement time, so position changes only need
        // a new layout pass.
        Surface(

            modifier = Modifier

                .offset { IntOffset(posX.value.roundToInt(), posY.value.roundToInt()) }

                .alpha(animatedAlpha)

                .size(BUBBLE_SIZE_DP.dp)

                .clip(CircleShape)

                .pointerInput(Unit) {

                    // onPress fires on touch-down, so even a press that turns into a drag restarts
                    // the fade. A tap bumps the counter twice, once in onPress and once in onTap.
                    detectTapGestures(

                        onTap   = { idleResetAt.value++; onClick() },

                        onPress = { idleResetAt.value++ },

                    )

                }

                .pointerInput(maxX, maxY) {

                    // Keyed on maxX and maxY so the handler restarts with the current bounds; its
                    // lambdas capture those and the container sizes. The position is persisted in
                    // pixels, and only when a drag ends or is cancelled. A change in density or
                    // size is absorbed by the clamping at load. fingerX adds up the drag from
                    // where the bubble stood, since the bubble itself only ever sits at an edge.
                    var fingerX = 0f
                    detectDragGestures(

                        onDragStart = {

                            fingerX = posX.value

                            isDragging.value = true

                            idleResetAt.value++

                        },

                        onDrag = { change, drag ->

                            change.consume()

                            fingerX += drag.x

                            scope.launch {

                                // snapTo is a suspend call, so each drag event launches a
                                // coroutine on scope to apply the new position.
                                val newX = when {

                                    // X never follows the finger. The bubble snaps to the left or
                                    // right padded edge, depending on which half of the container
                                    // its centre would land in. With 1080 px width and a 143 px
                                    // bubble, fingerX < 468.5 goes left to 44, anything else
                                    // goes right to 893.
                                    fingerX + bubblePx / 2 < containerWPx / 2 ->

                                        paddingPx.coerceIn(0f, maxX)

                                    else ->

                                        (containerWPx - bubblePx - paddingPx).coerceIn(0f, maxX)

                                }

                                // Y does follow the finger: the current position plus this event's
                                // delta, clamped to the container. With maxY 2057, 1800 plus 100
                                // lands at 1900, while 2000 plus 100 stops at 2057.
                                val newY = (posY.value + drag.y).coerceIn(0f, maxY)

                                // snapTo jumps without animation and cancels any running
                                // animateTo, such as the bounds clamp above.
                                posX.snapTo(newX)

                                posY.snapTo(newY)

                            }

                        },

                        onDragEnd = {

                            isDragging.value = false

                            idleResetAt.value++

                            prefs.edit()

                                .putFloat(KEY_X, posX.value)

                                .putFloat(KEY_Y, posY.value)

                                .apply()

                        },

                        onDragCancel = {

                            isDragging.value = false

                            idleResetAt.value++

                            prefs.edit()

                                .putFloat(KEY_X, posX.value)

                                .putFloat(KEY_Y, posY.value)

                                .apply()

                        },

                    )

                },

            shape = CircleShape,

            color = MaterialTheme.colorScheme.primary,

            shadowElevation = 6.dp,

        ) {

            Icon(

                imageVector        = Icons.AutoMirrored.Filled.Chat,

                contentDescription = "AI 助手",

                modifier           = Modifier

                    .size(28.dp)

                    .padding(0.dp),

                tint               = MaterialTheme.colorScheme.onPrimary,

            )

        }

    }

}



/**
 * Renders the chat from parameters only: what to show comes from messages, the flags and
 * conversationState, and every change goes back through a callback. A conversationState of
 * "closed" disables typing, the mic and send, hides the chips and shows a banner. A state of
 * "human" shows its own banner in place of the handover hint.
 */
@Composable

fun AiAssistantPanel(

    messages: List<BrowserViewModel.AiMessage>,

    isSending: Boolean,

    error: String?,

    platformName: String,

    conversationState: String,

    suggestHandover: Boolean,

    sttBusy: Boolean,

    inputText: String,

    onInputChange: (String) -> Unit,

    onSend: (String) -> Unit,

    onAudioRecorded: (File) -> Unit,

    onClear: () -> Unit,

    onClose: () -> Unit,

    onDismissError: () -> Unit,

    modifier: Modifier = Modifier,

) {

    // Hoisted here so the scroll effect and the LazyColumn share one state.
    val listState = rememberLazyListState()

    

    // Runs when a message is added or removed, or when sending starts or stops. While isSending is
    // true, index messages.size is the typing item, so the indicator is scrolled into view too.
    LaunchedEffect(messages.size, isSending) {

        if (messages.isNotEmpty()) {

            listState.animateScrollToItem(messages.size)

        }

    }

    

    // State strings are compared literally; any value other than "closed" counts as open.
    val closed = conversationState == "closed"

    // Single gate for both the keyboard send action and the send button. Whitespace-only text, a
    // pending reply or a closed conversation each block sending.
    val canSend = inputText.isNotBlank() && !isSending && !closed

    

    // imePadding and navigationBarsPadding keep the input row above the keyboard and the system
    // navigation bar.
    Surface(

        modifier = modifier.fillMaxSize().imePadding().navigationBarsPadding(),

        color    = MaterialTheme.colorScheme.surface,

        shadowElevation = 8.dp,

    ) {

        Column(modifier = Modifier.fillMaxSize()) {

            

            Row(

                modifier = Modifier

                    .fillMaxWidth()

                    .background(MaterialTheme.colorScheme.primary)

                    .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),

                verticalAlignment = Alignment.CenterVertically,

            ) {

                // weight(1f) pushes the two buttons to the end of the header.
                Column(modifier = Modifier.weight(1f)) {

                    Text(

                        text  = stringResource(R.string.ai_panel_title),

                        style = MaterialTheme.typography.titleMedium,

                        color = MaterialTheme.colorScheme.onPrimary,

                    )

                    if (platformName.isNotBlank()) {

                        Text(

                            text  = platformName,

                            style = MaterialTheme.typography.bodySmall,

                            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),

                        )

                    }

                }

                // Clear is disabled, and its icon dimmed to 40% alpha, when there are no messages.
                IconButton(onClick = onClear, enabled = messages.isNotEmpty()) {

                    Icon(

                        imageVector        = Icons.Filled.DeleteSweep,

                        contentDescription = stringResource(R.string.ai_clear_conversation),

                        tint               = if (messages.isNotEmpty())

                            MaterialTheme.colorScheme.onPrimary

                        else

                            MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.4f),

                    )

                }

                IconButton(onClick = onClose) {

                    Icon(

                        imageVector        = Icons.Filled.Close,

                        contentDescription = stringResource(R.string.close),

                        tint               = MaterialTheme.colorScheme.onPrimary,

                    )

                }

            }

            

            // Uses the same test as closed. This banner and the handover banner below both show
            // when the state is "closed" and suggestHandover is true.
            if (conversationState == "closed") {

                Surface(

                    modifier = Modifier.fillMaxWidth(),

                    color = MaterialTheme.colorScheme.errorContainer,

                ) {

                    Row(

                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),

                        verticalAlignment = Alignment.CenterVertically,

                    ) {

                        Text(

                            text = stringResource(R.string.ai_closed_hint),

                            style = MaterialTheme.typography.bodySmall,

                            color = MaterialTheme.colorScheme.onErrorContainer,

                        )

                    }

                }

            }

            

            // While the state is "human", the handover hint stays hidden even if suggestHandover
            // is true.
            if (conversationState == "human") {

                Surface(

                    modifier = Modifier.fillMaxWidth(),

                    color = Color(0xFF1565C0),

                ) {

                    // A fixed prefix is put in front of the localised role label.
                    Text(

                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),

                        text = stringResource(R.string.ai_role_human).let {

                            "\uD83D\uDC64 $it"

                        },

                        style = MaterialTheme.typography.bodySmall,

                        color = Color.White,

                    )

                }

            } else if (suggestHandover) {

                Surface(

                    modifier = Modifier.fillMaxWidth(),

                    color = MaterialTheme.colorScheme.tertiaryContainer,

                ) {

                    Row(

                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),

                        verticalAlignment = Alignment.CenterVertically,

                    ) {

                        Text(

                            text = stringResource(R.string.ai_handover_suggested),

                            style = MaterialTheme.typography.bodySmall,

                            color = MaterialTheme.colorScheme.onTertiaryContainer,

                        )

                    }

                }

            }

            

            // weight(1f) gives the message area all the height left after the header, banners,
            // error strip, chips and input row.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {

                // The hint shows only with no messages and no pending reply. A first message still
                // waiting for a reply shows the list with just the typing indicator.
                if (messages.isEmpty() && !isSending) {

                    Box(

                        modifier = Modifier.fillMaxSize().padding(32.dp),

                        contentAlignment = Alignment.Center,

                    ) {

                        Text(

                            text = stringResource(R.string.ai_empty_hint),

                            style = MaterialTheme.typography.bodyMedium,

                            color = MaterialTheme.colorScheme.onSurfaceVariant,

                        )

                    }

                } else {

                    LazyColumn(

                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),

                        state = listState,

                        verticalArrangement = Arrangement.spacedBy(8.dp),

                    ) {

                        // Keys join ts and role, so that pair must be unique per message.
                        // LazyColumn requires distinct keys, and stable keys keep item state with
                        // the right message as the list changes.
                        items(

                            count = messages.size,

                            key = { messages[it].ts.toString() + messages[it].role },

                        ) { i ->

                            MessageBubble(message = messages[i])

                        }

                        // The typing item sits after the last message, at index messages.size,
                        // which is where the scroll effect targets.
                        if (isSending) {

                            item(key = "typing") {

                                TypingIndicator()

                            }

                        }

                    }

                }

            }

            

            // Tapping anywhere on the strip calls onDismissError; clearing error is left to the
            // caller.
            if (error != null) {

                Surface(

                    modifier = Modifier.fillMaxWidth().clickable(onClick = onDismissError),

                    color = MaterialTheme.colorScheme.errorContainer,

                ) {

                    Text(

                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),

                        text = error,

                        color = MaterialTheme.colorScheme.onErrorContainer,

                        style = MaterialTheme.typography.bodySmall,

                    )

                }

            }

            

            // Chips appear only before the first message of an open conversation.
            if (messages.isEmpty() && !closed) {

                LazyRow(

                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),

                    horizontalArrangement = Arrangement.spacedBy(8.dp),

                ) {

                    val chipKeys = listOf(

                        R.string.ai_chip_deposit,

                        R.string.ai_chip_withdraw,

                        R.string.ai_chip_account,

                        R.string.ai_chip_game,

                        R.string.ai_chip_promo,

                        R.string.ai_chip_live_agent,

                    )

                    items(count = chipKeys.size) { i ->

                        val label = stringResource(chipKeys[i])

                        // A chip replaces the input text with its label through onInputChange. It
                        // does not send, so the user can edit the text first.
                        AssistChip(

                            onClick = { onInputChange(label) },

                            label = {

                                Text(label, style = MaterialTheme.typography.labelSmall)

                            },

                        )

                    }

                }

            }

            

            Row(

                modifier = Modifier.fillMaxWidth().padding(8.dp),

                verticalAlignment = Alignment.Bottom,

                horizontalArrangement = Arrangement.spacedBy(8.dp),

            ) {

                // The field is fully controlled: it shows inputText and every edit goes to
                // onInputChange, so the caller owns the text.
                OutlinedTextField(

                    value         = inputText,

                    onValueChange = onInputChange,

                    modifier      = Modifier.weight(1f),

                    placeholder   = {

                        val ph = when {

                            closed -> R.string.ai_closed_placeholder

                            else   -> R.string.ai_placeholder

                        }

                        Text(stringResource(ph))

                    },

                    enabled = !isSending && !closed,

                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),

                    keyboardActions = KeyboardActions(onSend = {

                        if (canSend) {

                            // Sends the inputText this lambda was built with, which is the text
                            // the field currently shows, then clears the field through the caller.
                            onSend(inputText)

                            onInputChange("")

                        }

                    }),

                    maxLines = 3,

                )

                // The mic uses the same enabled rule as the text field; its own busy state comes
                // from sttBusy.
                MicButton(

                    enabled = !isSending && !closed,

                    sttBusy = sttBusy,

                    onAudioRecorded = onAudioRecorded,

                )

                // The button is also disabled when canSend is false, so the check in onClick is a
                // second gate that matches the keyboard path.
                IconButton(

                    onClick = {

                        if (canSend) {

                            onSend(inputText)

                            onInputChange("")

                        }

                    },

                    modifier = Modifier

                        .size(48.dp)

                        .clip(CircleShape)

                        .background(

                            if (canSend) MaterialTheme.colorScheme.primary

                            else MaterialTheme.colorScheme.surfaceVariant,

                        ),

                    enabled = canSend,

                ) {

                    Icon(

                        imageVector        = Icons.AutoMirrored.Filled.Send,

                        contentDescription = stringResource(R.string.ai_send),

                        tint               = if (canSend)

                            MaterialTheme.colorScheme.onPrimary

                        else

                            MaterialTheme.colorScheme.onSurfaceVariant,

                    )

                }

            }

        }

    }

}



/**
 * Toggles between idle and recording. A tap checks the microphone permission and starts
 * AudioRecorder, and the next tap stops it and passes any file to onAudioRecorded. While sttBusy
 * is true, it shows a spinner and ignores taps.
 */
@Composable

private fun MicButton(

    enabled: Boolean,

    sttBusy: Boolean,

    onAudioRecorded: (File) -> Unit,

    modifier: Modifier = Modifier,

) {

    val context     = LocalContext.current

    // Local to this button; the caller learns about a recording only when it ends with a file.
    val isRecording = remember { mutableStateOf(false) }

    // One recorder per composition of this button, kept across recompositions.
    val recorder    = remember { AudioRecorder(context) }

    

    // The result is ignored; recording starts on the next tap once the permission is granted.

    val permLauncher = rememberLauncherForActivityResult(

        ActivityResultContracts.RequestPermission()

    ) { }

    

    // Leaving composition mid-recording stops the recorder and drops its result, so no file
    // reaches onAudioRecorded in that case.
    DisposableEffect(Unit) {

        onDispose {

            if (isRecording.value) {

                recorder.stop()

                isRecording.value = false

            }

        }

    }

    

    // Whether a new recording may start; stopping is allowed separately through the button's
    // enabled flag.
    val effectiveEnabled = enabled && !sttBusy

    // The busy and enabled branches give the same colour. Only recording, which uses a fixed
    // colour, and disabled, at 40% alpha, differ.
    val micColor = when {

        isRecording.value -> Color(0xFFD32F2F)

        sttBusy           -> MaterialTheme.colorScheme.onSurfaceVariant

        effectiveEnabled  -> MaterialTheme.colorScheme.onSurfaceVariant

        else              -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)

    }

    

    // enabled stays true while recording, so a recording can still be stopped after the panel
    // disables input, for example when a send starts.
    IconButton(

        onClick = {

            if (sttBusy) return@IconButton

            if (isRecording.value) {

                // stop returns the file or null; a null result is dropped without a callback.
                val file = recorder.stop()

                isRecording.value = false

                if (file != null) onAudioRecorded(file)

            } else if (effectiveEnabled) {

                // Checked on every tap, since the permission can be revoked between recordings.
                val hasPerm = ContextCompat.checkSelfPermission(

                    context, Manifest.permission.RECORD_AUDIO

                ) == PackageManager.PERMISSION_GRANTED

                if (hasPerm) {

                    // isRecording flips only when start reports success, so a failed start leaves
                    // the button idle.
                    if (recorder.start()) isRecording.value = true

                } else {

                    permLauncher.launch(Manifest.permission.RECORD_AUDIO)

                }

            }

        },

        modifier = modifier

            .size(48.dp)

            .clip(CircleShape)

            .background(

                if (isRecording.value) Color(0xFFFFCDD2)

                else MaterialTheme.colorScheme.surfaceVariant,

            ),

        enabled = effectiveEnabled || isRecording.value,

    ) {

        // The spinner replaces the icon while sttBusy is true.
        if (sttBusy) {

            CircularProgressIndicator(

                modifier = Modifier.size(20.dp),

                strokeWidth = 2.dp,

                color = MaterialTheme.colorScheme.primary,

            )

        } else {

            Icon(

                imageVector        = if (isRecording.value) Icons.Filled.Stop else Icons.Filled.Mic,

                contentDescription = stringResource(

                    if (isRecording.value) R.string.ai_mic_stop else R.string.ai_mic_start

                ),

                tint = micColor,

            )

        }

    }

}



/**
 * Lays out one message. "user" messages sit on the right in primary colours. "human" and every
 * other role sit on the left under a role label, with "human" in fixed colours and the rest styled
 * as the assistant.
 */
@Composable

private fun MessageBubble(message: BrowserViewModel.AiMessage) {

    val isUser  = message.role == "user"

    val isHuman = message.role == "human"

    

    Column(

        modifier = Modifier.fillMaxWidth(),

        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,

    ) {

        if (!isUser) {

            val label = when (message.role) {

                "human" -> stringResource(R.string.ai_role_human)

                else    -> stringResource(R.string.ai_role_assistant)

            }

            Text(

                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),

                text  = label,

                style = MaterialTheme.typography.labelSmall,

                color = if (isHuman) Color(0xFF1565C0)

                else MaterialTheme.colorScheme.onSurfaceVariant,

            )

        }

        

        Row(

            modifier = Modifier.fillMaxWidth(),

            horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,

            verticalAlignment = Alignment.Top,

        ) {

            // A 40 dp spacer on the side away from the speaker keeps bubbles from spanning the
            // full width.
            if (isUser) Spacer(Modifier.width(40.dp))

            

            val containerColor = when {

                isUser  -> MaterialTheme.colorScheme.primary

                isHuman -> Color(0xFFBBDEFB)

                else    -> MaterialTheme.colorScheme.surfaceVariant

            }

            

            // weight(1f, fill = false) lets the bubble shrink to its text but never grow past the
            // space the spacer leaves. The sharp 2 dp corner sits at the bottom on the speaker's
            // side.
            Surface(

                modifier = Modifier.weight(1f, fill = false),

                shape = RoundedCornerShape(

                    topStart = 12.dp,

                    topEnd = 12.dp,

                    bottomStart = if (isUser) 12.dp else 2.dp,

                    bottomEnd = if (isUser) 2.dp else 12.dp,

                ),

                color = containerColor,

            ) {

                // Lets the message text be selected and copied.
                SelectionContainer {

                    val textColor = when {

                        isUser  -> MaterialTheme.colorScheme.onPrimary

                        isHuman -> Color(0xFF0D47A1)

                        else    -> MaterialTheme.colorScheme.onSurfaceVariant

                    }

                    Text(

                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),

                        text  = message.content,

                        color = textColor,

                        style = MaterialTheme.typography.bodyMedium,

                    )

                }

            }

            

            if (!isUser) Spacer(Modifier.width(40.dp))

        }

    }

}



/**
 * Shows three dots in an assistant-style bubble, each rising 8 dp and back in 400 ms. The per-dot
 * delay of i * 150 ms gives offsets of 0, 150 and 300 ms, so the dots rise one after another.
 */
@Composable

private fun TypingIndicator() {

    Row(

        modifier = Modifier.fillMaxWidth(),

        horizontalArrangement = Arrangement.Start,

        verticalAlignment = Alignment.CenterVertically,

    ) {

        Surface(

            shape = RoundedCornerShape(12.dp),

            color = MaterialTheme.colorScheme.surfaceVariant,

        ) {

            Row(

                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),

                verticalAlignment = Alignment.CenterVertically,

            ) {

                // One infinite transition drives all three dot animations.
                val t = rememberInfiniteTransition(label = "typing")

                repeat(3) { i ->

                    val y = t.animateFloat(

                        initialValue  = 0f,

                        targetValue   = -8f,

                        animationSpec = infiniteRepeatable(

                            animation  = tween(400, delayMillis = i * 150, easing = EaseOut),

                            repeatMode = RepeatMode.Reverse,

                        ),

                        label = "dot$i",

                    )

                    // The offset modifier moves the dot without changing its layout size, so the
                    // row height stays fixed while the dots bounce.
                    Box(

                        modifier = Modifier

                            .padding(horizontal = 2.dp)

                            .offset(y = y.value.dp)

                            .size(8.dp)

                            .clip(CircleShape)

                            .background(MaterialTheme.colorScheme.onSurfaceVariant),

                    )

                }

            }

        }

    }

}
