/*
 * Draws one meeting participant as a rounded card in a lazy grid cell, using only the
 * participant's name and its speaking, muted and mine flags. A pulsing alpha from an infinite
 * transition colours the avatar ring. The avatar shows the digits of the name, and the name label
 * and microphone icon sit below it in a centred column.
 */
package com.belvetro.dev

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 成员卡片：说话光环、名称中的数字头像、名称和麦克风状态。 */
@Composable
internal fun LazyGridItemScope.ParticipantGridItem(
    participant: MeetingParticipant,
) {
    // The transition runs for as long as the card is composed, whether or not the participant is
    // speaking; the alpha is simply not used while the ring is hidden.
    val speakingGlow = rememberInfiniteTransition(label = "说话光环")
    // Alpha climbs from 0.35 to 1 over 650 ms and then reverses, so one full pulse takes 1300 ms.
    val speakingAlpha by speakingGlow.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(650),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "光环",
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(16.dp))
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border is drawn inside the 76 dp box and the 7 dp padding insets the fill, leaving a
        // 62 dp tinted circle with a 4 dp gap inside the 3 dp ring.
        Box(
            modifier = Modifier
                .size(76.dp)
                .border(
                    3.dp,
                    if (participant.speaking && !participant.muted) {
                        // A muted participant never glows, even when marked as speaking.
                        Blue.copy(alpha = speakingAlpha)
                    } else {
                        androidx.compose.ui.graphics.Color.Transparent
                    },
                    CircleShape,
                )
                .padding(7.dp)
                .background(Blue.copy(alpha = 0.24f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only the digits of the name are shown, so "Guest 12" becomes "12", and a name with
            // no digits shows a single dot.
            Text(
                participant.name.filter { it.isDigit() }.ifEmpty { "·" },
                color = androidx.compose.ui.graphics.Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The marker is appended only on the card for the local user.
        Text(
            participant.name + if (participant.mine) "（我）" else "",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // The content description includes the name so a screen reader announces whose microphone
        // state this is.
        Icon(
            if (participant.muted) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = participant.name + if (participant.muted) " 已静音" else " 麦克风已开启",
            modifier = Modifier.size(20.dp),
            tint = if (participant.muted) Red else Muted,
        )
    }
}
