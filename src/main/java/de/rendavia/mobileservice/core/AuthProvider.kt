/*
 * Supplies authentication headers asynchronously and can discard stored authentication.
 */
package de.rendavia.mobileservice.core

interface AuthProvider {
    suspend fun getAuth(): List<AuthHeader>
    fun deleteAuth()
}
