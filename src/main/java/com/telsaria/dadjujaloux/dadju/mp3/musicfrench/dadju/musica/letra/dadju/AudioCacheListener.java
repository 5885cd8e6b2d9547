package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

// SKELETON: issue 7 finishes it.
interface AudioCacheListener {
}
