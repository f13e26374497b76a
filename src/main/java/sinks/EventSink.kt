/*
 * A single-method callback that receives each TimelineEvent.
 */
package sinks

import timeline.TimelineEvent

fun interface EventSink {
    fun onValue(event: TimelineEvent)
}
