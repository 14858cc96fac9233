/*
 * Declares a listener for install results and diagnostic compression.
 */
package profile

interface DiagnosticsListener {
    fun onInstallResult(code: Int, extra: Any?)
    fun onDiagnosticCompressed()
}
