/*
 * Builds the app's root screen: a Material 3 Scaffold with a bottom bar of four tabs and a body
 * that shows the screen for the chosen tab. The only state is one saveable integer, selectedTab.
 * Each bar item reads it to decide whether to draw itself highlighted and bold, and writes its own
 * index to it when clicked. When the value changes, both the bar and the body recompose, and a
 * when in the body picks one of four screens and gives it the Scaffold's inner padding.
 */
package com.example.avtex

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avtex.theme.GlassBorder
import com.example.avtex.theme.NeonViolet
import com.example.avtex.theme.ObsidianBg
import com.example.avtex.theme.ObsidianSurfaceElevated
import com.example.avtex.theme.TextMuted
import com.example.avtex.ui.DashboardScreen
import com.example.avtex.ui.ListsScreen
import com.example.avtex.ui.MindmapsScreen
import com.example.avtex.ui.SettingsScreen

/**
 * Takes no parameters and holds all navigation state itself, so callers only place it and cannot
 * switch tabs from outside.
 */
@Composable
fun MainNavigation() {
    // Index of the open tab, from 0 to 3. It starts at 0, so the Maps tab and its MindmapsScreen
    // open first. rememberSaveable keeps the value through configuration changes such as rotation,
    // where plain remember would reset it to 0.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    // The Scaffold measures the bottom bar and passes the space it takes to the content lambda as
    // innerPadding. Each screen applies that padding so its content is not drawn under the bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = ObsidianBg,
        bottomBar = {
            val navItemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = Color.White,
                selectedTextColor = NeonViolet,
                indicatorColor = NeonViolet.copy(alpha = 0.35f),
                unselectedIconColor = TextMuted,
                unselectedTextColor = TextMuted
            )
            NavigationBar(
                containerColor = ObsidianSurfaceElevated,
                tonalElevation = 0.dp,
                modifier = Modifier.border(1.dp, GlassBorder)
            ) {
                // Every item follows the same pattern: selected compares selectedTab with the
                // item's fixed index, onClick writes that index, and the label turns bold when
                // selected, adding weight to the colour change from the shared navItemColors. The
                // contentDescription repeats the label text. Tab 0, labelled Maps in Russian,
                // opens MindmapsScreen.
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = {
                        Icon(
                            Icons.Default.Map,
                            contentDescription = "Карты",
                            modifier = Modifier.size(24.dp)
                        )
                    },
                    label = {
                        Text(
                            "Карты",
                            fontSize = 11.sp,
                            fontWeight = if (selectedTab == 0) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    colors = navItemColors
                )
                // Tab 1, labelled Lists, sets index 1, which the body maps to ListsScreen.
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    icon = {
                        Icon(
                            Icons.Default.ShoppingCart,
                            contentDescription = "Списки",
                            modifier = Modifier.size(24.dp)
                        )
                    },
                    label = {
                        Text(
                            "Списки",
                            fontSize = 11.sp,
                            fontWeight = if (selectedTab == 1) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    colors = navItemColors
                )
                // Tab 2, labelled Sleep, maps to DashboardScreen in the body. To change which
                // screen a tab opens, edit the when branch, not this item.
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = {
                        Icon(
                            Icons.Default.Bedtime,
                            contentDescription = "Сон",
                            modifier = Modifier.size(24.dp)
                        )
                    },
                    label = {
                        Text(
                            "Сон",
                            fontSize = 11.sp,
                            fontWeight = if (selectedTab == 2) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    colors = navItemColors
                )
                // Tab 3, labelled Settings, has the last index. A new tab needs an item with index
                // 4 and a matching when branch, or its content area stays empty.
                NavigationBarItem(
                    selected = selectedTab == 3,
                    onClick = { selectedTab = 3 },
                    icon = {
                        Icon(
                            Icons.Default.Settings,
                            contentDescription = "Настройки",
                            modifier = Modifier.size(24.dp)
                        )
                    },
                    label = {
                        Text(
                            "Настройки",
                            fontSize = 11.sp,
                            fontWeight = if (selectedTab == 3) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    colors = navItemColors
                )
            }
        }
    ) { innerPadding ->
        when (selectedTab) {
                // Only the four onClick handlers write selectedTab, each with a value from 0 to 3,
                // so the when has no else branch, and a value outside that range would leave the
                // body blank. Switching tabs removes the previous screen from the composition, so
                // any state it kept with remember is discarded.
                0 -> MindmapsScreen(modifier = Modifier.padding(innerPadding))
                1 -> ListsScreen(modifier = Modifier.padding(innerPadding))
                2 -> DashboardScreen(modifier = Modifier.padding(innerPadding))
                3 -> SettingsScreen(modifier = Modifier.padding(innerPadding))
            }
    }
}
