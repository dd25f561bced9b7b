package com.example.avtex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avtex.theme.ObsidianSurface
import com.example.avtex.theme.TextMuted

/**
 * A central place to access single instances of composable lambdas.
 */
object ComposableSingletons {
    object DashboardScreenKt {
        /**
         * Internal lambda for the button icon content slot.
         */
        internal val `lambda$641174343`: @Composable RowScope.() -> Unit = { 
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send, 
                contentDescription = null, 
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text("Тест в HAC", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        /**
         * Placeholder shown while there are no events.
         */
        internal val `lambda$_1422308198`: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ObsidianSurface).padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Событий пока нет. Включите мониторинг для сбора данных.", color = TextMuted, fontSize = 13.sp)
            }
        }
    }
}
