/*
 * Signals that sign-in is needed; because it is an IOException, IOException handlers also catch
 * it.
 */
package ir.brasalio.present.feature.home

import java.io.IOException

class HomeSignInRequired : IOException()
