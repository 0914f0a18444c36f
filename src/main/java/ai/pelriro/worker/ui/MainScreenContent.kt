/*
 * Renders a status card from three optional Compose State holders: a colored dot and label from
 * the connection state, a status line, and a completed-task line shown only for a positive count.
 * Each null holder falls back to a default, so the card draws before any state exists. Reading
 * each value during composition makes the card redraw when that state changes.
 */
package ai.pelriro.worker.ui

import ai.pelriro.worker.network.OrchestratorClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Status card content: connection indicator, status message and completed task count.
 */
@Composable
internal fun ColumnScope.MainScreenContent(
    statusMessage: State<String>?,
    inferenceCount: State<Int>?,
    connectionState: State<OrchestratorClient.ConnectionState>?
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null holder, and any state not named here, falls to the else branch and draws
            // grey; connecting and reconnecting share amber.
            val dotColor = when (connectionState?.value) {
                OrchestratorClient.ConnectionState.CONNECTED -> Color(0xFF4CAF50)
                OrchestratorClient.ConnectionState.CONNECTING,
                OrchestratorClient.ConnectionState.RECONNECTING -> Color(0xFFFFC107)
                else -> Color(0xFF9E9E9E)
            }
            // A 12dp box with a 6dp corner radius draws as a circle, since the radius is half the
            // side.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(dotColor, RoundedCornerShape(6.dp))
            )
            // Matches the color mapping above state for state, with the same else fallback, so a
            // grey dot always pairs with DISCONNECTED.
            val label = when (connectionState?.value) {
                OrchestratorClient.ConnectionState.CONNECTED -> "CONNECTED"
                OrchestratorClient.ConnectionState.CONNECTING -> "CONNECTING..."
                OrchestratorClient.ConnectionState.RECONNECTING -> "RECONNECTING..."
                else -> "DISCONNECTED"
            }
            Text(label, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
        Spacer(modifier = Modifier.height(4.dp))
        // A null holder shows "Not started"; a present holder shows its value as is, even when
        // that value is empty.
        Text(
            statusMessage?.value ?: "Not started",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        // A null count is treated as 0 and hides the line; for example 3 shows "Tasks completed:
        // 3", while 0 or a negative count shows nothing.
        if ((inferenceCount?.value ?: 0) > 0) {
            Text("Tasks completed: ${inferenceCount?.value}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
