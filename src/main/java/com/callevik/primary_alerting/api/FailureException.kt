/*
 * Exception that carries only a message and no status code.
 */
package com.callevik.primary_alerting.api

class FailureException(message: String) : Exception(message)
