/*
 * Models three outcomes: job numbers produced, an error message, or nothing.
 */
package com.melbetro.app

sealed class ProcessResult {
    data class Done(val jobNumbers: List<String>) : ProcessResult()
    data class Error(val message: String) : ProcessResult()
    data object Empty : ProcessResult()
}
