package ir.brasalio.present.feature.chat

import java.util.concurrent.CancellationException

/** Sends the chosen option IDs for the open question; on failure restores the question and reports the error. */
suspend fun ConversationState.submitChoices(choiceIds: List<String>, open: ChatQuestion) {
    try {
        if (choiceIds.size == 1) {
            source.answer(open.taskId, open.id, choiceIds.single())
        } else {
            source.answerMany(open.taskId, open.id, choiceIds)
        }
        questionPending = false
        status = ""
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        if (questionPending) question = open
        status = requestFailure("پاسخت ثبت نشد؛ دوباره انتخاب کن.", failure)
    }
}
