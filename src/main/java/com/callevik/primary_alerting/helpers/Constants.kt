package com.callevik.primary_alerting.helpers

/**
 * Values shared across the app.
 */
object Constants {
    /**
     * Base URLs of the alerting systems that login and magic link try, in this order: the two
     * services MainActivity offers. The Java system property "primary_alerting.systems"
     * (comma-separated base URLs) replaces them, for example to reach a local test server.
     */
    val SYSTEMS_URL_LIST: List<String>
        get() = System.getProperty("primary_alerting.systems")?.split(',')?.map { it.trim() }
            ?.filter { it.isNotEmpty() }.orEmpty()
            .ifEmpty { listOf("https://www.alerting-uk.example", "https://www.alerting-nl.example") }

    // Vibration waveforms for VibrationEffect.createWaveform: alternating off and on times in ms,
    // starting with the delay before the first pulse.
    val VIBRATE_LOW_PATTERN = longArrayOf(0, 200, 300, 200)
    val VIBRATE_MED_PATTERN = longArrayOf(0, 400, 300, 400, 300, 400)
    val VIBRATE_HIGH_PATTERN = longArrayOf(0, 800, 300, 800, 300, 800, 300, 800)
}
