/*
 * Renders a scrollable settings screen that edits the app's settings: Home Assistant mode, URLs
 * and token, broadcast toggle, detector thresholds and a server address. SettingsScreen seeds
 * local edit states from the repository's settingsFlow and from a SharedPreferences entry, and
 * every control writes only to those local states. Nothing is stored until the save button
 * launches saveSettings, which snapshots the current edits and later reports success through
 * isSavedOnce. The check button runs checkServerConnection, which routes each status it receives
 * back into serverConnStatus. TabSelectorItem and customTextFieldColors hold the styling reused by
 * the mode tabs and all four text fields.
 */
package com.example.avtex.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avtex.AvtexApplication
import com.example.avtex.data.AppSettings
import com.example.avtex.data.HacMode
import com.example.avtex.data.SettingsRepository
import com.example.avtex.theme.CyanAccent
import com.example.avtex.theme.EmeraldMint
import com.example.avtex.theme.GlassBorder
import com.example.avtex.theme.NeonViolet
import com.example.avtex.theme.ObsidianBg
import com.example.avtex.theme.ObsidianSurface
import com.example.avtex.theme.ObsidianSurfaceElevated
import com.example.avtex.theme.ObsidianSurfaceHigh
import com.example.avtex.theme.TextMuted
import com.example.avtex.theme.TextPrimary
import com.example.avtex.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Holds every edit in local Compose state and writes nothing until the save button is pressed, so
 * moving a slider or typing leaves stored settings untouched. Both coroutine launches use the
 * composition-bound scope, so an unfinished check or save is cancelled if the screen leaves
 * composition.
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    // Fetched once from the application-wide instance and remembered, so recomposition does not
    // look the repository up again.
    val settingsRepository = remember { AvtexApplication.instance.settingsRepository }
    // Until the flow emits, the screen shows the defaults of a fresh AppSettings(). Each later
    // emission recomposes the screen with the stored values.
    val settingsState = settingsRepository.settingsFlow.collectAsState(initial = AppSettings())
    val scope = rememberCoroutineScope()
    
    // Local editable states
    var editHacMode by remember(settingsState.value.hacMode) { mutableStateOf(settingsState.value.hacMode) }
    var editWebhookUrl by remember(settingsState.value.hacWebhookUrl) { mutableStateOf(settingsState.value.hacWebhookUrl) }
    var editRestUrl by remember(settingsState.value.hacRestUrl) { mutableStateOf(settingsState.value.hacRestUrl) }
    var editToken by remember(settingsState.value.hacToken) { mutableStateOf(settingsState.value.hacToken) }
    // Sliders work in Float, so the stored values are converted here. saveSettings receives the
    // Float values and handles any conversion back.
    var editInactivityMin by remember(settingsState.value.inactivityMinutes) { mutableFloatStateOf(settingsState.value.inactivityMinutes.toFloat()) }
    // Seeded the same way as the inactivity timeout: keyed on the stored threshold and held as a
    // Float for the slider.
    var editConfidence by remember(settingsState.value.confidenceThreshold) { mutableFloatStateOf(settingsState.value.confidenceThreshold.toFloat()) }

    // XFlow Server URL
    val context = LocalContext.current
    // The server address is kept in this private SharedPreferences file rather than in
    // AppSettings. The prefs object is passed to saveSettings together with the repository.
    val prefs = remember { context.getSharedPreferences("xflow_prefs", android.content.Context.MODE_PRIVATE) }
    // Unlike the other edit states this one has no key, so it is read from prefs only once per
    // composition and is not reseeded after a save.
    var editServerUrl by remember {
        // getString can return null, so the elvis operator falls back to the same default address
        // used as the lookup default.
        mutableStateOf(prefs.getString("xflow_server_url", "https://xflow.example") ?: "https://xflow.example")
    }
    // null means no check has run yet. The status row then shows its fixed placeholder text and
    // muted color.
    var serverConnStatus by remember { mutableStateOf<String?>(null) }
    // Keyed on the stored broadcastIntents value like the other settings-backed edits.
    var editBroadcastEnabled by remember(settingsState.value.broadcastIntents) { mutableStateOf(settingsState.value.broadcastIntents) }
    // Drives the save button's color, icon and label. Edits to the text fields, switch and sliders
    // clear it, and saveSettings sets it through setSaved once saving finishes.
    var isSavedOnce by remember { mutableStateOf(false) }

    // Four lazy items (a header and three cards, then the save button) are separated by 18dp. The
    // whole list scrolls, so the cards stay reachable on small screens.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // --- Header ---
        item {
            Text("Настройки", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        }

        // --- Card 1: HOME ASSISTANT INTEGRATION SETTINGS ---
        item {
            // The three cards share this styling. The clip comes before the background so the fill
            // follows the 22dp rounded corners, and the padding comes after the border so the
            // content sits inside the outline.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(ObsidianSurfaceElevated)
                    .border(1.dp, GlassBorder, RoundedCornerShape(22.dp))
                    .padding(18.dp)
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(NeonViolet.copy(alpha = 0.15f))
                                .padding(8.dp)
                        ) {
                            Icon(Icons.Default.Dns, contentDescription = null, modifier = Modifier.size(20.dp), tint = NeonViolet)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text("Связь с Home Assistant (HAC)", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                            Text("Отправка событий сна в умный дом", fontSize = 11.sp, color = TextMuted)
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))

                    // HAC Mode Tabs
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(ObsidianSurface)
                            .border(1.dp, GlassBorder, RoundedCornerShape(14.dp))
                            .padding(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both tabs take weight 1f, so they split the row width equally. A tap
                        // only changes editHacMode and does not clear isSavedOnce.
                        TabSelectorItem(
                            modifier = Modifier.weight(1f),
                            title = "Webhook URL",
                            isSelected = editHacMode == HacMode.WEBHOOK,
                            onClick = { editHacMode = HacMode.WEBHOOK }
                        )
                        TabSelectorItem(
                            modifier = Modifier.weight(1f),
                            title = "REST State API",
                            isSelected = editHacMode == HacMode.REST,
                            onClick = { editHacMode = HacMode.REST }
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Only the fields of the selected mode are shown. The hidden mode's values
                    // stay in state and are still passed to saveSettings, so switching tabs loses
                    // no typed text.
                    if (editHacMode == HacMode.WEBHOOK) {
                        // Each keystroke updates the local URL and clears the saved indicator, so
                        // the button turns back to its save state.
                        OutlinedTextField(
                            value = editWebhookUrl,
                            onValueChange = { editWebhookUrl = it; isSavedOnce = false },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Webhook URL") },
                            placeholder = { Text("http://192.168.1.10:8123/api/webhook/xwing") },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = customTextFieldColors()
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            "Работает как с локальным адресом, так и через Nabu Casa / VPN.",
                            fontSize = 11.sp,
                            color = TextMuted
                        )
                    } else {
                        // Shown in REST mode together with the token field below. Both fields keep
                        // their text even while WEBHOOK mode is selected.
                        OutlinedTextField(
                            value = editRestUrl,
                            onValueChange = { editRestUrl = it; isSavedOnce = false },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("REST API Endpoint") },
                            placeholder = { Text("http://homeassistant.local:8123/api/states/input_text.xwing_sleep_status") },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = customTextFieldColors()
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // The token is shown as plain single-line text with no visual masking.
                        OutlinedTextField(
                            value = editToken,
                            onValueChange = { editToken = it; isSavedOnce = false },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Long-Lived Access Token") },
                            placeholder = { Text("Bearer eyJhbG...") },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = customTextFieldColors()
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Local broadcast intent toggle
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(ObsidianSurface)
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The positional arguments are the content description (null, so the
                            // icon is decorative) and the modifier.
                            Icon(Icons.Default.NotificationsActive, null, Modifier.size(20.dp), tint = CyanAccent)
                            Spacer(modifier = Modifier.width(10.dp))
                            Column {
                                Text("Локальный Broadcast Intent", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary)
                                Text("Отправка интента для Tasker / Companion App", fontSize = 11.sp, color = TextMuted)
                            }
                        }
                        // Toggling changes only the local flag and clears the saved indicator. The
                        // stored broadcastIntents value changes only after a save.
                        Switch(
                            checked = editBroadcastEnabled,
                            onCheckedChange = { editBroadcastEnabled = it; isSavedOnce = false },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = CyanAccent
                            )
                        )
                    }
                }
            }
        }

        // --- Card 2: SENSORS & DETECTOR CALIBRATION ---
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(ObsidianSurfaceElevated)
                    .border(1.dp, GlassBorder, RoundedCornerShape(22.dp))
                    .padding(18.dp)
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(CyanAccent.copy(alpha = 0.15f))
                                .padding(8.dp)
                        ) {
                            Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(20.dp), tint = CyanAccent)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text("Параметры детектора сна", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                            Text("Калибровка порогов перехода в сон", fontSize = 11.sp, color = TextMuted)
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Slider: Inactivity Threshold
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Таймаут покоя до сна", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = TextSecondary)
                        // The display rounds the Float, so a value of 24.6 shows as 25 мин. The
                        // slider's steps normally keep it on whole multiples of 5.
                        Text("${editInactivityMin.roundToInt()} мин", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = NeonViolet)
                    }
                    Text(
                        "Если экран выключен и нет движения указанное время, фиксируется сон.",
                        fontSize = 11.sp,
                        color = TextMuted
                    )
                    // steps = 10 adds ten stops between the ends, giving 12 positions. The spacing
                    // is (60 - 5) / 11 = 5, so the values are 5, 10, …, 60 minutes.
                    Slider(
                        value = editInactivityMin,
                        onValueChange = { editInactivityMin = it; isSavedOnce = false },
                        valueRange = 5f..60f,
                        steps = 10,
                        colors = SliderDefaults.colors(
                            thumbColor = NeonViolet,
                            activeTrackColor = NeonViolet,
                            inactiveTrackColor = ObsidianSurfaceHigh
                        )
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Slider: Confidence threshold
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Порог уверенности Sleep API", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = TextSecondary)
                        // Shown as a percentage. The range below holds whole-number percentages
                        // from 50 to 95, not fractions from 0 to 1.
                        Text("${editConfidence.roundToInt()}%", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = CyanAccent)
                    }
                    Text(
                        "Минимальная оценка уверенности сна от алгоритма Google Play Services.",
                        fontSize = 11.sp,
                        color = TextMuted
                    )
                    // steps = 8 gives 10 positions. The spacing is (95 - 50) / 9 = 5, so the
                    // values are 50, 55, …, 95.
                    Slider(
                        value = editConfidence,
                        onValueChange = { editConfidence = it; isSavedOnce = false },
                        valueRange = 50f..95f,
                        steps = 8,
                        colors = SliderDefaults.colors(
                            thumbColor = CyanAccent,
                            activeTrackColor = CyanAccent,
                            inactiveTrackColor = ObsidianSurfaceHigh
                        )
                    )
                }
            }
        }

        // --- Card 3: XFLOW WEB SERVER ---
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(ObsidianSurfaceElevated)
                    .border(1.dp, GlassBorder, RoundedCornerShape(22.dp))
                    .padding(18.dp)
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(CyanAccent.copy(alpha = 0.15f))
                                .padding(8.dp)
                        ) {
                            Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(20.dp), tint = CyanAccent)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text("Сервер XFlow (Coolify / Cloud)", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                            Text("Синхронизация Canvas майндкарт и заметок", fontSize = 11.sp, color = TextMuted)
                        }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    // Edits here change only editServerUrl. The prefs entry is written when
                    // saving, not while typing.
                    OutlinedTextField(
                        value = editServerUrl,
                        onValueChange = { editServerUrl = it; isSavedOnce = false },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("URL сервера XFlow") },
                        placeholder = { Text("https://xflow.example") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = customTextFieldColors()
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Before any check the text falls back to a fixed placeholder with the
                        // default address, not the address currently typed.
                        val statusText = serverConnStatus ?: "Статус: https://xflow.example"
                        Text(
                            statusText,
                            fontSize = 12.sp,
                            color = if (serverConnStatus?.contains("OK") == true) EmeraldMint else TextMuted,
                            modifier = Modifier.weight(1f)
                        )
                        // editServerUrl is read when the coroutine starts, so the check uses the
                        // address as typed at that moment. Repeated taps launch separate checks
                        // that can overwrite each other's status.
                        TextButton(
                            onClick = {
                                scope.launch { checkServerConnection(setStatus = { serverConnStatus = it }, url = editServerUrl) }
                            }
                        ) { Text("Проверить", color = CyanAccent, fontSize = 12.sp) }
                    }
                }
            }
        }

        // --- Card 4: SAVE CONTROL ---
        item {
            // Pressing while a save is still running launches another save. Each one snapshots the
            // edits at the moment it starts.
            Button(
                onClick = {
                    scope.launch { saveSettings(
                        repo = settingsRepository,
                        prefs = prefs,
                        editHacMode = { editHacMode },
                        editWebhookUrl = { editWebhookUrl },
                        editRestUrl = { editRestUrl },
                        editToken = { editToken },
                        editInactivityMin = { editInactivityMin },
                        editConfidence = { editConfidence },
                        editBroadcastEnabled = { editBroadcastEnabled },
                        editServerUrl = { editServerUrl },
                        setSaved = { isSavedOnce = it }
                    ) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSavedOnce) EmeraldMint else NeonViolet,
                    contentColor = Color.White
                )
            ) {
                Icon(if (isSavedOnce) Icons.Default.Check else Icons.Default.Save, null, Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    if (isSavedOnce) "Настройки применены!" else "Сохранить конфигурацию",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Draws one segment of the mode selector. Selection is decided entirely by the caller through
 * isSelected, and a tap only calls onClick.
 */
@Composable
private fun TabSelectorItem(
    modifier: Modifier = Modifier,
    title: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The clip comes before the background and clickable, so both the fill and the touch ripple
    // follow the 10dp corners. The padding comes after clickable, so the padded area is tappable
    // too.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) NeonViolet.copy(alpha = 0.25f) else Color.Transparent)
            .border(1.dp, if (isSelected) NeonViolet.copy(alpha = 0.5f) else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            color = if (isSelected) Color.White else TextMuted
        )
    }
}

@Composable
private fun customTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedContainerColor = ObsidianSurface,
    unfocusedContainerColor = ObsidianSurface,
    cursorColor = NeonViolet,
    focusedBorderColor = NeonViolet,
    unfocusedBorderColor = GlassBorder,
    focusedLabelColor = NeonViolet,
    unfocusedLabelColor = TextMuted
)

/**
 * Bridges a plain status callback to a MutableState for SettingsScreenCheckServerClosure, which is
 * invoked with this coroutine scope.
 */
private suspend fun CoroutineScope.checkServerConnection(setStatus: (String) -> Unit, url: String) {
    val status = mutableStateOf("")
    // Only the value property is overridden. Other MutableState members are forwarded to status by
    // delegation. Every write through value stores the text in status and also calls setStatus, so
    // the screen's serverConnStatus follows each update as it happens, including intermediate
    // ones.
    val shownStatus = object : MutableState<String> by status {
        override var value: String
            get() = status.value
            set(value) { status.value = value; setStatus(value) }
    }
    // The URL is wrapped in a new state that holds a copy taken at call time. Later typing in the
    // field does not affect a check already running.
    SettingsScreenCheckServerClosure(shownStatus, mutableStateOf(url)).invoke(this)
}

/**
 * Each lambda is called exactly once, in the argument list below, so all edits are captured
 * together before SettingsScreenSaveSettingsClosure runs.
 */
private suspend fun CoroutineScope.saveSettings(
    repo: SettingsRepository,
    prefs: SharedPreferences,
    editHacMode: () -> HacMode,
    editWebhookUrl: () -> String,
    editRestUrl: () -> String,
    editToken: () -> String,
    editInactivityMin: () -> Float,
    editConfidence: () -> Float,
    editBroadcastEnabled: () -> Boolean,
    editServerUrl: () -> String,
    setSaved: (Boolean) -> Unit
) {
    // A fresh flag for this call. SettingsScreenSaveSettingsClosure receives it last and may set
    // it while running.
    val saved = mutableStateOf(false)
    // Receives the repository, the prefs and a new state object per edit. The two Float edits use
    // mutableFloatStateOf to match their slider types.
    SettingsScreenSaveSettingsClosure(
        repo, prefs, mutableStateOf(editHacMode()), mutableStateOf(editWebhookUrl()), mutableStateOf(editRestUrl()),
        mutableStateOf(editToken()), mutableFloatStateOf(editInactivityMin()), mutableFloatStateOf(editConfidence()),
        mutableStateOf(editBroadcastEnabled()), mutableStateOf(editServerUrl()), saved
    ).invoke(this)
    // Runs only after invoke returns normally. If invoke throws or the coroutine is cancelled,
    // isSavedOnce keeps whatever value it had.
    setSaved(saved.value)
}
