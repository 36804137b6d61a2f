/*
 * Unchecked exception type that carries only a message string.
 */
package com.melbetro.app

class UnauthorizedException(message: String) : RuntimeException(message)
