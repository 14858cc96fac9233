package pigeon

/** An error that a channel reply carries. */
class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: String?) : Throwable(message)

class NewInstanceRequest(@JvmField val callback: (Result<Unit>) -> Unit)

class ReferenceRequest(@JvmField val identifier: Long)
