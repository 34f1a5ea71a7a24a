/*
 * Names a fixed set of icons as a plain enum without data.
 */
package ir.brasalio.present.core.designsystem

enum class PresentIcon {
    Add, Attach, Mic, Send, Back, Expand, History, Close, Delete, Note, Check, Bag,
    Chevron, User, Globe, Bell, Grid, Shield, Key, Card
}
