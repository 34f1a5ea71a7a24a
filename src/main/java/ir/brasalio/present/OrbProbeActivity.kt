/*
 * Standalone activity whose whole content is one orb, centered at 240 dp on a full-screen black
 * background, with no state, input or lifecycle handling beyond the super call.
 */
package ir.brasalio.present

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.SparToAgentOrb

// Orb probe: opens straight into a dark screen with the orb at rest.
class OrbProbeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                // Every argument is a constant, so each recomposition draws the same orb: not
                // listening, with fade and breath both zero.
                SparToAgentOrb(listening = false, fade = 0f, breath = 0f, size = 240.dp)
            }
        }
    }
}
