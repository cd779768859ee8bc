package com.melraria.doit.ui

// Вид иконки шага настройки.
enum class SetupIcon { ALARM, BELL, STEPS, SCREEN, BATTERY, OVERLAY, AUTOSTART, LOCK, POPUP }
