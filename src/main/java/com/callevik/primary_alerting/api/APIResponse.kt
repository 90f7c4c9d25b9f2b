package com.callevik.primary_alerting.api

/**
 * POJO that is sent from the REST API
 */
class APIResponse(var code: Int?, var message: String, var response: Any?)
