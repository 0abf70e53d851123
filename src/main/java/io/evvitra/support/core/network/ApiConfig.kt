/*
 * Holds the API base address, with preset configurations for production and for local development
 * from the emulator.
 */
package io.evvitra.support.core.network

data class ApiConfig(val baseUrl: String) {
    companion object {
        val PRODUCTION = ApiConfig(baseUrl = "https://tickets.example")
        // 10.0.2.2: Android emülatöründen geliştirme makinesinin localhost'u.
        val LOCAL_DEV = ApiConfig(baseUrl = "http://10.0.2.2:3001")
    }
}
