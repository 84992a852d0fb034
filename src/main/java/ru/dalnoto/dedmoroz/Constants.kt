/*
 * Holds app-wide constants, the asset base URL and raw sound resource ids, which are readable
 * everywhere but assignable only here.
 */
package ru.dalnoto.dedmoroz

object Constants {
    var ASSETS_PATH = "file:///android_asset/"
        private set

    var SND_SOUND1 = R.raw.sound1
        private set
    var SND_SOUND2 = R.raw.sound2
        private set
    var SND_PIP = R.raw.pip
        private set
    var SND_BUTTON = R.raw.button
        private set
}
