// Stand-in for the native PDFium bridge's dispatchers: plain single-thread executors.
package dev.nucleusframework.pdfium.jvm

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object PdfiumDispatchers {
    private val shared by lazy { singleThread().asCoroutineDispatcher() }

    fun sharedDispatcher(): CoroutineDispatcher = shared

    fun newWorker(): Pair<CoroutineDispatcher, ExecutorService> {
        val executor = singleThread()
        return executor.asCoroutineDispatcher() to executor
    }

    private fun singleThread(): ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "pdfium").apply { isDaemon = true }
    }
}
