package com.pelrelix.browser23.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.pelrelix.browser23.R

/**
 * The same tag is used when pushing link annotations and when looking them up on tap, so the two
 * must stay equal.
 */
private const val TAG_URL = "url"

/**
 * First-run telemetry/privacy consent dialog. Non-dismissable — the user
 * must explicitly grant or decline consent.
 */
@Composable
fun TelemetryConsentDialog(
    onGrant: () -> Unit,
    onDeny: () -> Unit,
) {
    val ctx = LocalContext.current
    // Welcome text and links are built from the welcome_* string resources.
    val privacyPolicyUrl = "https://browser.example/privacy"
    val linkColor = MaterialTheme.colorScheme.primary
    // Links get the primary color plus an underline so they stand apart from the onSurface body
    // text.
    val linkStyle = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)
    val prefix = stringResource(R.string.welcome_terms_prefix)
    val termsLink = stringResource(R.string.welcome_terms_link)
    val middle = stringResource(R.string.welcome_terms_middle)
    val privacyLink = stringResource(R.string.welcome_privacy_link)
    val suffix = stringResource(R.string.welcome_terms_suffix)
    val annotated = buildAnnotatedString {
        append(prefix)
        // Each push/pop pair limits the URL annotation to the styled link text. A tap on the
        // prefix, middle or suffix finds no annotation and opens nothing.
        pushStringAnnotation(TAG_URL, privacyPolicyUrl)
        withStyle(linkStyle) { append(termsLink) }
        pop()
        append(middle)
        pushStringAnnotation(TAG_URL, privacyPolicyUrl)
        withStyle(linkStyle) { append(privacyLink) }
        pop()
        append(suffix)
    }
    // Back presses and outside taps do nothing here, so the dialog stays shown until the caller
    // stops composing it, for example after onGrant or onDeny.
    AlertDialog(
        onDismissRequest = { /* blocking — must explicitly grant or decline */ },
        confirmButton = {
            TextButton(onClick = onGrant) {
                Text("Agree")
            }
        },
        dismissButton = {
            TextButton(onClick = onDeny) {
                Text("Decline")
            }
        },
        title = { Text("Privacy & Telemetry") },
        text = {
            val baseStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface
            )
            val onClick = remember<(Int) -> Unit>(annotated, ctx) {
                { offset: Int ->
                    // Tapping a linked term opens its URL externally; the
                    // dialog still awaits an explicit decision.
                    annotated.getStringAnnotations(TAG_URL, offset, offset)
                        .firstOrNull()
                        ?.let { url ->
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.item)))
                        }
                }
            }
            ClickableText(text = annotated, style = baseStyle, onClick = onClick)
        }
    )
}
