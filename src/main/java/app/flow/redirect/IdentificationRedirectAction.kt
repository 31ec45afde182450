/*
 * Declares only executeRedirect, which takes no data and returns nothing.
 */
package app.flow.redirect

/** Performs the redirect at the end of the identification. */
interface IdentificationRedirectAction {
    fun executeRedirect()
}
