/*
 * Maps a team user to its id, as a reusable function object.
 */
package com.belterix.feature.dashboard

private object UserIdSelector : (TeamUserUi) -> String {
    override fun invoke(user: TeamUserUi): String {
        return user.id
    }
}
