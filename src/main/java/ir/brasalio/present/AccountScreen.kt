/*
 * Renders the account screen: a loading spinner while the session is checked, a sign-out button
 * when signed in, or a two-step phone and SMS-code sign-in form. A `LaunchedEffect` reads
 * `hasSession` into the three-state `signedIn` flag, which picks the branch. Every network action
 * goes through `submit`, which shares the `busy` and `message` state with the whole screen.
 * Sign-in must run in order: `requestCode` sets `requested`, which opens the code field, and then
 * `verifyCode` sets `signedIn`.
 */
package ir.brasalio.present

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.designsystem.PresentField
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.TipCard
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.ErrorCodes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * When `auth` is null only a tip card is shown and no action can run; `clearHomeCache` runs only
 * during sign-out.
 */
@Composable
internal fun AccountScreen(
    auth: AuthRepository?,
    clearHomeCache: suspend () -> Unit = {},
) {
    // Null means the session has not been checked yet; keying on `auth` resets it to loading when
    // a different repository is passed. Only `phone` and `requested` are saveable, so after a
    // configuration change the code field comes back empty.
    var signedIn by remember(auth) { mutableStateOf<Boolean?>(null) }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var requested by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Uses the `ApiFailure` user message when it is present and not blank, otherwise the fixed
    // fallback text, and passes it with the code from `ErrorCodes.forException` to
    // `ErrorCodes.withCode`.
    fun report(error: Exception) {
        val fallback =
            "ارتباط با حساب کاربری برقرار نشد. دوباره امتحان کن."
        val text = (error as? ApiFailure)?.userMessage?.takeIf { it.isNotBlank() }
            ?: fallback
        message = ErrorCodes.withCode(
            text,
            ErrorCodes.forException(error),
        )
    }

    // While an action runs, further taps are dropped. The message is cleared before launching, so
    // any message an action sets on success stays visible.
    fun submit(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        message = null
        scope.launch {
            try {
                // Cancellation is rethrown instead of reported, so leaving the screen ends the
                // action without showing an error; `finally` clears `busy` on every path.
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                report(error)
            } finally {
                busy = false
            }
        }
    }

    // Runs again whenever `auth` changes. A null repository counts as signed out, and a failed
    // check also falls back to the sign-in form while showing the error.
    LaunchedEffect(auth) {
        try {
            signedIn = auth?.hasSession() ?: false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            signedIn = false
            report(error)
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .testTag("account"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Because `auth` is a parameter, the first branch lets the later branches use it as
        // non-null without `?.`.
        when {
            auth == null -> TipCard(
                text = "نشانی سرور حساب کاربری برای این نسخه تنظیم نشده است.",
            )
            signedIn == null -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            signedIn == true -> {
                TipCard(text = "وارد حساب شدی.")
                Spacer(Modifier.height(12.dp))
                SecondaryButton(
                    text = "خروج از حساب",
                    color = PresentTokens.bad,
                    enabled = !busy,
                    onClick = {
                        submit {
                            // The cache is cleared before sign-out. If clearing throws, sign-out
                            // still happens, and the cache error is rethrown so `report` shows it.
                            try {
                                try {
                                    clearHomeCache()
                                } catch (cacheError: Throwable) {
                                    // Sign out even when the cached home data cannot be cleared.
                                    auth.signOut()
                                    throw cacheError
                                }
                                auth.signOut()
                            } finally {
                                // Reads `hasSession` again rather than assuming false, so the
                                // screen matches the real session even when sign-out failed; the
                                // form also restarts at the phone step.
                                signedIn = auth.hasSession()
                                requested = false
                                code = ""
                            }
                        }
                    },
                )
            }
            else -> {
                Text(
                    text = "ثبت\u200cنام / ورود",
                    modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Input is capped at 32 characters. The field locks once a code is requested, so
                // the number that gets verified is the one the code was sent to.
                PresentField(
                    value = phone,
                    onValueChange = { phone = it.take(32) },
                    label = "شماره\u0654 موبایل",
                    placeholder = "۰۹۱۲۳۴۵۶۷۸۹",
                    modifier = Modifier.testTag("account-phone"),
                    keyboardType = KeyboardType.Phone,
                    singleLine = true,
                    enabled = !requested && !busy,
                )
                if (requested) {
                    PresentField(
                        value = code,
                        onValueChange = { code = it.take(16) },
                        label = "کد پیامک",
                        placeholder = "کدی که پیامک شد",
                        modifier = Modifier.testTag("account-code"),
                        keyboardType = KeyboardType.Number,
                        singleLine = true,
                        enabled = !busy,
                    )
                    // On success the screen switches to signed in without asking `hasSession`
                    // again; on failure the code stays so it can be corrected.
                    PrimaryButton(
                        text = "ورود",
                        enabled = !busy && code.isNotBlank(),
                        onClick = {
                            submit {
                                auth.verifyCode(phone = phone, code = code)
                                code = ""
                                signedIn = true
                            }
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Stays in the code step; the confirmation is set after `submit` has
                        // cleared the old message, so it remains on screen.
                        SecondaryButton(
                            text = "ارسال دوباره\u0654 کد",
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                            onClick = {
                                submit {
                                    auth.requestCode(phone)
                                    code = ""
                                    message = "کد دوباره ارسال شد."
                                }
                            },
                        )
                        // Runs directly instead of through `submit`, since it only resets local
                        // state. Setting `requested` to false unlocks the phone field.
                        SecondaryButton(
                            text = "ویرایش شماره",
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                            onClick = {
                                requested = false
                                code = ""
                                message = null
                            },
                        )
                    }
                } else {
                    // `requested` is set only after `requestCode` returns, so if the request fails
                    // the form stays on the editable phone step.
                    PrimaryButton(
                        text = "ارسال کد",
                        enabled = !busy && phone.isNotBlank(),
                        onClick = {
                            submit {
                                auth.requestCode(phone)
                                requested = true
                            }
                        },
                    )
                }
                Spacer(Modifier.height(12.dp))
                TipCard(text = "با شماره\u0654 موبایلت وارد شو\u061b بار اول\u060c حسابت ساخته می\u200cشه.")
            }
        }
        // Shown beneath whichever branch is active whenever any `submit` action is in flight.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            )
        }
        // Shows the last error from `report` or the resend confirmation until the next action
        // clears it.
        message?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
