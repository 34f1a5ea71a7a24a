/*
 * Springs a swipe offset back to zero, writing every animated frame into the given float state and
 * suspending until the spring settles.
 */
package ir.brasalio.present.feature.home

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

private suspend fun animateAgentPanelBack(swipe: MutableFloatState) {
    // Starting from the current value lets a partly dragged panel return from where it is, and a
    // damping ratio of 0.6 lets it overshoot zero slightly before settling.
    animate(
        initialValue = swipe.floatValue,
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.6f,
            stiffness = Spring.StiffnessMediumLow,
        ),
    ) { value, _ -> swipe.floatValue = value }
}
