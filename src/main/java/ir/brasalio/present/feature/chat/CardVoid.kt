/*
 * Five plain constants, whose ordinals run Note, NoteFailed, Server, RunEnded, Finished.
 */
package ir.brasalio.present.feature.chat

enum class CardVoid { Note, NoteFailed, Server, RunEnded, Finished }
