/*
 * Gives the wallpaper system a new PetWallpaperEngine for each engine it requests.
 */
package com.valmetia.imemodule.mobilepet

import android.service.wallpaper.WallpaperService
import unnamed.PetWallpaperEngine

class MobilePetWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = PetWallpaperEngine(this)
}
