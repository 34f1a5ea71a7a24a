/*
 * Intent extra keys that launchIntent puts and the launched activity reads to navigate.
 */
package ir.brasalio.present.feature.notify

/**
 * EXTRA_OPEN holds the destination; EXTRA_REF holds its payload, which is empty when none is
 * given.
 */
const val EXTRA_OPEN  = "present.open"
const val EXTRA_REF   = "present.ref"
