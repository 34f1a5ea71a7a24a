package ir.brasalio.present.feature.chat

import kotlin.collections.Grouping

/** Groups answer choice IDs by themselves. */
class AnswerGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: String) = element
}
