/*
 * Declares an event callback interface and an empty event entry class.
 */
package events

interface EventCallback

class EventEntry
