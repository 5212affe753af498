/*
 * Opens a PDF from raw bytes on the shared PDFium dispatcher and builds a PdfDocument that owns
 * everything it opened. The bytes are copied into one native buffer, one document handle is opened
 * per slot, and each slot then gets its own worker dispatcher, executor and form environment.
 */
package pdf

import dev.nucleusframework.pdfium.jvm.PdfiumBridge
import dev.nucleusframework.pdfium.jvm.PdfiumDispatchers
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal suspend fun openDocument(bytes: ByteArray, password: String): PdfDocument =
    withContext(PdfiumDispatchers.sharedDispatcher()) {
        val buffer = PdfiumBridge.nAllocBuffer(bytes)
        // A zero address means the native allocation failed, and nothing has been opened yet that
        // needs releasing.
        if (buffer == 0L) error("Failed to allocate native PDF buffer")
        try {
            val docs = LongArray(1)
            for (slot in docs.indices) {
                val handle = PdfiumBridge.nOpenDocumentFromMemory(buffer, bytes.size, password)
                if (handle == 0L) {
                    // Closes the handles opened in earlier slots before throwing, so a failure
                    // partway through the slots does not leave those documents open.
                    for (prior in 0..<slot) PdfiumBridge.nCloseDocument(docs[prior])
                    error("PDFium refused to open document (err=${PdfiumBridge.nGetLastError()})")
                }
                docs[slot] = handle
            }
            val pairs = Array<Pair<CoroutineDispatcher, ExecutorService>>(1) {
                PdfiumDispatchers.newWorker()
            }
            val dispatchers = Array(1) { pairs[it].first }
            val executors = Array(1) { pairs[it].second }
            val forms = LongArray(1) { slot ->
                PdfiumBridge.nInitFormEnv(docs[slot])
            }
            PdfDocument(
                nativeBuffer = buffer,
                bufferSize = bytes.size,
                docHandles = docs,
                formHandles = forms,
                dispatchers = dispatchers,
                executors = executors,
            )
        } catch (t: Throwable) {
            // On any failure after allocation, frees the native buffer and rethrows the original
            // throwable so the caller sees the real cause.
            PdfiumBridge.nFreeBuffer(buffer)
            throw t
        }
    }
