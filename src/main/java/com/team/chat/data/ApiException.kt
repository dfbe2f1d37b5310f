/*
 * Carries a failed request's HTTP status code together with its error message.
 */
package com.team.chat.data

class ApiException(val code: Int, message: String) : Exception(message)
