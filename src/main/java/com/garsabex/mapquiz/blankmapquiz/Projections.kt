/*
 * Holds the active map projection as LiveData, so observers are told when it changes, and keeps
 * its code persisted in MapQuizConfig. On first access, init restores the stored code.
 * setProjectionCode saves a code and then publishes a new projection object.
 */
package com.garsabex.mapquiz.blankmapquiz

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garsabex.mapquiz.blankmapquiz.projections.GallPetersProjection
import com.garsabex.mapquiz.blankmapquiz.projections.PlateCarreeProjection
import com.garsabex.mapquiz.blankmapquiz.projections.Projection
import com.garsabex.mapquiz.blankmapquiz.projections.WebMercatorProjection

object Projections {

    private val _currentProjection = MutableLiveData<Projection>()
    val currentProjection: LiveData<Projection>
        get() = _currentProjection

    init {
        setProjectionCode(MapQuizConfig.getInstance().projection)
    }

    fun setProjectionCode(projectionCode: Int) {
        MapQuizConfig.getInstance().run {
            this.projection = projectionCode
        }
        // Codes 1 and 2 pick their projections, and every other value, including 3 and unknown
        // codes, gives Web Mercator. Setting value requires the main thread.
        _currentProjection.value = when (projectionCode) {
            PROJECTION_GALL_PETERS -> GallPetersProjection()
            PROJECTION_PLATE_CARREE -> PlateCarreeProjection()
            else -> WebMercatorProjection()
        }
    }

    const val PROJECTION_GALL_PETERS = 1
    const val PROJECTION_PLATE_CARREE = 2
    const val PROJECTION_WEB_MERCATOR = 3

}
