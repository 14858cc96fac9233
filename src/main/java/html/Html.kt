/*
 * Links a plugin's method channel to numbered jobs and to a holder for one job.
 */
package html

import io.flutter.plugin.common.MethodChannel

class HtmlPlugin(@JvmField val channel: MethodChannel)

class HtmlJob(@JvmField val plugin: HtmlPlugin, @JvmField val jobId: Int)

class HtmlJobHolder(@JvmField val job: HtmlJob)
