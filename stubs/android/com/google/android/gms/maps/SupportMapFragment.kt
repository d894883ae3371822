// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps); the Maps SDK needs
// Google Play services and a renderer and is not available here. Its view is a light green
// placeholder reading "Map"; a click on that view reports a map click at the camera's target.
// getMapAsync calls back with the fragment's one GoogleMap as soon as the view exists.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private val pendingCallbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val placeholder = FrameLayout(context)
        placeholder.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9))
        val label = TextView(context)
        label.text = "Map"
        placeholder.addView(
            label,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
        placeholder.setOnClickListener { map.tap() }
        return placeholder
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = ArrayList(pendingCallbacks)
        pendingCallbacks.clear()
        callbacks.forEach { it.onMapReady(map) }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else pendingCallbacks.add(callback)
    }
}
