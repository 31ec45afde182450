/*
 * Each instance owns one UserDetails, so a flag set through it is seen by every holder of the same
 * instance.
 */
package app.core.data.user

/** Holds the user's details in memory; the same object is returned on every call. */
class StoreUserDetailsUseCase {

    private val userDetails = UserDetails()

    fun getUserDetails(): UserDetails = userDetails
}

class UserDetails(var isSessionsStarted: Boolean = false)
