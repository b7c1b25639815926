/*
 * Names the two routes accepted by AppContainer.playTestTone.
 */
package dev.telsalio.android.di

enum class ToneRoute {
    Sink,
    Plain,
}
