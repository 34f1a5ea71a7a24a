package ir.brasalio.present.feature.tasks

import java.io.IOException

/**
 * Signals that a tasks call needs the user to sign in again.
 */
class TasksSignInRequired : IOException()
