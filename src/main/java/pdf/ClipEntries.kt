/*
 * Wraps a string in an AWT StringSelection so it can be used as a Compose clipboard entry on the
 * desktop.
 */
package pdf

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import java.awt.datatransfer.StringSelection

internal object ClipEntries {
    @OptIn(ExperimentalComposeUiApi::class)
    fun fromText(text: String): ClipEntry = ClipEntry(StringSelection(text))
}
