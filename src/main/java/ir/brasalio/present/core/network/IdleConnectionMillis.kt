package ir.brasalio.present.core.network

// How long an idle pooled connection is kept before this client closes it.
const val IDLE_CONNECTION_MILLIS = 4000L
