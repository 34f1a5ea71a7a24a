/*
 * Exposes the repository's phone lookup as an invocable call; a null result passes through
 * unchanged.
 */
package ir.brasalio.present

import ir.brasalio.present.core.auth.AuthRepository

// Номер телефона аккаунта — suspend-вызов `repository.accountPhone()`.
internal class AccountPhoneCall(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke(): String? = repository.accountPhone()
}
