// Stands in for the Sentry Android SDK's gesture package, with only the members that this project calls.
package io.sentry.android.core.internal.gestures

import io.sentry.ITransaction

/** The gesture listener; X is its active transaction. */
class g_2(@JvmField var X: ITransaction?)
