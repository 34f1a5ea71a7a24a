/*
 * Manages a phone sign-in session: requesting a code, verifying it to store access and refresh
 * tokens, renewing the access token after the server rejects it, and signing out. Every read or
 * write of the stored session happens while holding one shared mutex, so verification, renewal and
 * sign-out never interleave, and each caller sees any rotation that finished before it. The
 * private helpers rotate and revoke run only inside that lock. rotate clears the store when the
 * refresh token itself is refused.
 */
package ir.brasalio.present.core.auth

import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.JsonApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Phone authentication over the backend OTP API.
 *
 * Session tokens are stored only after the server has verified the code.
 */
class AuthRepository(private val api: JsonApi, private val store: SessionStore) {

    /**
     * Taking the lock makes this wait for any rotation or sign-out already under way before
     * answering.
     */
    suspend fun hasSession() = sessions.withLock { store.read() != null }

    /** Ask the server to send a one-time code to the given phone. */
    suspend fun requestCode(phone: String) {
        api.post("api/v1/auth/otp/request/", JSONObject().put("phone", phone))
    }

    /**
     * Verify a one-time code and persist the issued session tokens.
     * The phone used for verification becomes the session account.
     */
    suspend fun verifyCode(phone: String, code: String) = sessions.withLock {
        val body = JSONObject().put("phone", phone).put("code", code)
        // getString throws if access or refresh is missing, in which case nothing is stored.
        val result = api.post("api/v1/auth/otp/verify/", body)
        store.write(
            SessionTokens(
                access = result.getString("access"),
                refresh = result.getString("refresh"),
                phone = nationalPhone(phone),
            )
        )
    }

    /** Phone of the signed-in account, or null in guest mode. */
    suspend fun accountPhone() = sessions.withLock { store.read()?.phone }

    /** Current access token, or null in guest mode. */
    suspend fun accessToken(): String? = sessions.withLock { store.read()?.access }

    /**
     * Renew the access token once the backend rejected `rejectedAccess`.
     * Returns the new usable token, or null when the session is unusable and
     * has been cleared.
     *
     * Only the caller still holding the rejected token rotates; callers that
     * arrive after a rotation get the token already stored.
     */
    suspend fun refreshAfter(rejectedAccess: String): String? = sessions.withLock {
        val current = store.read() ?: return null
        // Example: two calls fail with token A; the first rotates to B, the second then finds B
        // stored, sees it differ from A, and returns B without another refresh request.
        if (current.access != rejectedAccess) return current.access
        rotate(current)?.access
    }

    /**
     * Revoke the server-side session, then forget the local tokens.
     * Local state is cleared even when revoking fails.
     *
     * Tokens are read under the same lock as rotation, so sign-out always
     * works with the most recently stored pair.
     */
    suspend fun signOut() = sessions.withLock {
        val tokens = store.read()
        try {
            if (tokens != null) {
                try {
                    revoke(tokens)
                } catch (e: ApiFailure) {
                    // Only an authentication-required failure is recovered here; any other failure
                    // propagates after the finally block has cleared the store.
                    if (e.code != "AUTH_REQUIRED") throw e
                    // The access token was rejected. Rotate the refresh token
                    // instead and revoke the replacement pair.
                    rotate(tokens)?.let { revoke(it) }
                }
            }
        } finally {
            // The local session is forgotten whatever the network did.
            store.write(null)
        }
    }

    private suspend fun revoke(tokens: SessionTokens) {
        // The refresh token goes in the body and the access token is passed alongside, so logout
        // receives both halves of the pair.
        api.post(
            "api/v1/auth/logout/",
            JSONObject().put("refresh", tokens.refresh),
            tokens.access,
        )
    }

    private suspend fun rotate(current: SessionTokens): SessionTokens? {
        val result = try {
            api.post("api/v1/auth/token/refresh/", JSONObject().put("refresh", current.refresh))
        } catch (e: ApiFailure) {
            // Either the AUTH_INVALID_TOKEN code or a 401 status counts as a dead refresh token;
            // any other failure propagates and leaves the store unchanged.
            if (e.code != "AUTH_INVALID_TOKEN" && e.status != 401) throw e
            // The refresh token was rejected too — forget the session.
            store.write(null)
            return null
        }
        // When the response carries no new refresh token, the old one is kept, so the stored pair
        // stays usable.
        val rotated = SessionTokens(
            access = result.getString("access"),
            refresh = result.optString("refresh", current.refresh),
            phone = current.phone,
        )
        // Stored before returning, so a later refreshAfter compares its rejected token against
        // this new access token.
        store.write(rotated)
        return rotated
    }

    private companion object {
        // One process-wide lock shared by every repository instance.
        val sessions = Mutex()
    }
}
