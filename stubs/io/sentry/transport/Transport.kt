// Stands in for the Sentry SDK's io.sentry.transport package, with only the members that this project calls.
package io.sentry.transport

class n_2
