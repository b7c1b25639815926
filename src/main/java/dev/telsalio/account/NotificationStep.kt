/*
 * Lists three notification steps: None, Post and AskPermission.
 */
package dev.telsalio.account

enum class NotificationStep { None, Post, AskPermission }
