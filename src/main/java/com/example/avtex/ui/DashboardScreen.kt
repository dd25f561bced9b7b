/*
 * Shows the sleep-tracking dashboard: a status card built from the settings flow and an event log
 * built from the logs flow, both from the application's settings repository. Each button only
 * sends an explicit intent with one action to SleepTrackingService. Nothing here changes the shown
 * state directly, so the card changes only when the repository emits new settings. Card and log
 * are sections of one LazyColumn, followed by either a placeholder or one row per log entry.
 */
package com.example.avtex.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.avtex.AvtexApplication
import com.example.avtex.data.AppSettings
import com.example.avtex.engine.SleepTrackingService
import com.example.avtex.theme.CoralRed
import com.example.avtex.theme.CyanAccent
import com.example.avtex.theme.EmeraldMint
import com.example.avtex.theme.MorningGold
import com.example.avtex.theme.NeonViolet
import com.example.avtex.theme.ObsidianBg
import com.example.avtex.theme.ObsidianSurface
import com.example.avtex.theme.SolarAmber
import com.example.avtex.theme.TextMuted
import com.example.avtex.theme.TextPrimary
import com.example.avtex.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DashboardScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions instead of reading the
    // application singleton on every pass.
    val settingsRepository = remember { AvtexApplication.instance.settingsRepository }
    // Until settingsFlow emits, the card renders a default AppSettings(), so the first frame can
    // show defaults rather than the stored state.
    val settings by settingsRepository.settingsFlow.collectAsState(initial = AppSettings())
    // collectAsState without an initial value exists only for a StateFlow, so the log starts from
    // the flow's current value.
    val logs by settingsRepository.logsFlow.collectAsState()
    // Builds an explicit intent for SleepTrackingService carrying the given action; each button
    // below passes one of the service's ACTION_ constants.
    val serviceIntent = { action: String -> Intent(context, SleepTrackingService::class.java).setAction(action) }
    // Only the exact string ASLEEP counts as asleep; any other state value renders as awake.
    val isAsleep = settings.currentState == "ASLEEP"
    // Formats the last change as 24-hour HH:mm in the default time zone and drops the date, so a
    // change yesterday at 23:10 still reads 23:10; a value of 0 prints the epoch in local time,
    // e.g. 03:00 at UTC+3.
    val since = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(settings.lastStateChangeMillis))

    LazyColumn(
        modifier = modifier.fillMaxSize().background(ObsidianBg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text("Сон", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        }
        item {
            // glassCard, defined in ListsScreen.kt, gives the full width, rounded clip, border and
            // 18 dp inner padding.
            Box(modifier = Modifier.glassCard()) {
                Column {
                    Text(
                        if (isAsleep) "Спит 🌙" else "Бодрствует ☀️",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isAsleep) NeonViolet else MorningGold
                    )
                    Text("с $since", fontSize = 12.sp, color = TextMuted)
                    Text(
                        if (settings.isTrackingActive) "Мониторинг включен" else "Мониторинг выключен",
                        fontSize = 13.sp,
                        color = if (settings.isTrackingActive) EmeraldMint else TextSecondary
                    )
                    Text("HAC: ${settings.lastHacStatus}", fontSize = 12.sp, color = TextSecondary)
                    Spacer(modifier = Modifier.height(14.dp))
                    // The button shown follows isTrackingActive from settings, not a local flag,
                    // so after a tap it swaps only once the new tracking state reaches the
                    // repository and the flow emits.
                    if (settings.isTrackingActive) {
                        Button(
                            onClick = { context.startService(serviceIntent(SleepTrackingService.ACTION_STOP_TRACKING)) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = CoralRed, contentColor = Color.White)
                        ) { Text("Остановить мониторинг") }
                    } else {
                        // Only the start action uses ContextCompat.startForegroundService, which
                        // on Android 8.0+ requires the service to call startForeground soon after
                        // starting and below that is a plain startService; stop, manual toggle and
                        // the HAC test use startService.
                        Button(
                            onClick = {
                                ContextCompat.startForegroundService(context, serviceIntent(SleepTrackingService.ACTION_START_TRACKING))
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = NeonViolet, contentColor = Color.White)
                        ) { Text("Начать мониторинг") }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Both buttons take weight 1f, so they split the row equally around the 8 dp
                    // spacer.
                    Row {
                        OutlinedButton(
                            onClick = { context.startService(serviceIntent(SleepTrackingService.ACTION_MANUAL_TOGGLE)) },
                            modifier = Modifier.weight(1f)
                        ) { Text("Сменить вручную", color = SolarAmber) }
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(
                            onClick = { context.startService(serviceIntent(SleepTrackingService.ACTION_TEST_HAC)) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = Color.White)
                        ) {
                            // No content description, because the text label beside the icon
                            // already names the action.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Send,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Тест в HAC", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        item {
            Text("Журнал событий", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        }
        // Both branches add to the same LazyColumn scope: an empty log adds exactly one
        // placeholder item, otherwise one item per entry.
        if (logs.isEmpty()) {
            // Placeholder shown while there are no events.
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ObsidianSurface).padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Событий пока нет. Включите мониторинг для сбора данных.", color = TextMuted, fontSize = 13.sp)
                }
            }
        } else {
            // No key is passed, so rows are tracked by position in the order logsFlow holds them.
            // Important entries get a 12% violet background and a violet tag; others stay
            // transparent with a cyan tag.
            items(logs) { log ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(
                        if (log.isImportant) NeonViolet.copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(10.dp)
                    )
                ) {
                    Text(log.getFormattedTime(), fontSize = 11.sp, color = TextMuted)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(log.tag, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = if (log.isImportant) NeonViolet else CyanAccent)
                        Text(log.message, fontSize = 12.sp, color = TextPrimary)
                    }
                }
            }
        }
    }
}
