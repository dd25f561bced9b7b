package com.example.avtex

import androidx.compose.runtime.compositionLocalOf

// 🦾 Shared CompositionLocal for Voice Input activation
val LocalVoiceInputLauncher = compositionLocalOf<(() -> Unit)?> { null }

// 📊 Shared CompositionLocal for requesting the notes role
val LocalRoleNotesRequester = compositionLocalOf<(() -> Unit)?> { null }
