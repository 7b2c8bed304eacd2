/*
 * The answer to one question of a question request from the option labels chosen for it: every
 * chosen label for a multiple-choice question, else only the first.
 */
package app.ui.common

import com.dalvaro.andcode.core.api.QuestionPrompt

fun answerQuestion(question: QuestionPrompt, selectedLabels: List<String>, isMultiSelection: Boolean): List<String> =
    if (isMultiSelection) selectedLabels else selectedLabels.take(1)
