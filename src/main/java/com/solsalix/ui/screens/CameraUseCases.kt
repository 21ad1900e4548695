/*
 * Keeps the camera provider, preview and analysis use cases from bind, along with a single-thread
 * executor, so that close can tear them all down together. bind must run before close for
 * unbinding to happen. close sets the closed flag, detaches the analyzer, unbinds the use cases
 * and shuts down the executor.
 */
package com.solsalix.ui.screens

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class CameraUseCases {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null
    /**
     * Set once by close and never reset.
     */
    var closed: Boolean = false
        private set

    fun bind(
        provider: ProcessCameraProvider,
        preview: Preview,
        analysis: ImageAnalysis,
    ) {
        this.provider = provider
        this.preview = preview
        this.analysis = analysis
    }

    fun close() {
        closed = true
        analysis?.clearAnalyzer()
        val unbindProvider = provider
        val unbindPreview = preview
        val unbindAnalysis = analysis
        // Unbinding needs all three values from bind; before bind, close only sets the flag and
        // shuts down the executor.
        if (unbindProvider != null && unbindPreview != null && unbindAnalysis != null) {
            unbindProvider.unbind(unbindPreview, unbindAnalysis)
        }
        executor.shutdown()
    }
}
