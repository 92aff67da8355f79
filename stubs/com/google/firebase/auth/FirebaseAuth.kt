// Stand-in for Firebase Auth, which no registry here serves (see README): a plain anonymous
// sign-in with only the members SessionRepository calls. One per process; the uid is random and
// kept until the process ends.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    /**
     * Each call here makes a new uid, where Firebase returns the anonymous user already signed in.
     */
    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString())
        currentUser = user
        return Task(AuthResult(user), null)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
