/*
 * Carries an email, an admin flag and two nullable contact emails.
 */
package com.melbetro.app

data class MeResponse(
    val email: String,
    val isAdmin: Boolean,
    val adminEmail: String?,
    val supportEmail: String?
)
