package com.galbelia.app.data

/**
 * Addresses of the outside services the app reaches. Each one defaults to the service's own
 * address; the JVM system property "galbelia.<name>" points it elsewhere, e.g. at this machine
 * for runs and tests.
 */
object ServiceHosts {
    // Sample picture behind the filter thumbnails when the layer has no media of its own.
    val fallbackThumbnailUrl: String = System.getProperty("galbelia.fallbackThumbnailUrl")
        ?: "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?w=120&h=120&fit=crop"

    // Where CaptionEngine downloads the speech model (ggml-base.bin) from.
    var speechModelUrl: String = System.getProperty("galbelia.speechModelUrl")
        ?: "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin"

    // Where the sign-in requests go, ApiClient's and the auth dialog's; null keeps their own hosts
    // (https://api.example, https://service.example).
    var signInServerUrl: String? = System.getProperty("galbelia.signInServerUrl")
}
