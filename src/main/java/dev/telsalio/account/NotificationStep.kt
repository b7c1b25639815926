package dev.telsalio.account

internal enum class NotificationStep { None, Post, AskPermission }
