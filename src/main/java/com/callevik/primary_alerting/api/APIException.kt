package com.callevik.primary_alerting.api

/**
 * Exception that is sent from the REST API
 */
class APIException(val code: Int, message: String) : Exception(message)
