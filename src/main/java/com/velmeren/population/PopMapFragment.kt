/*
 * Shows population, birth or death figures on a Google map as circle markers sized by value, with
 * a seek bar and a play button that step through years in 5-year steps from 1950. onCreate fills
 * the shared bitmap cache, onCreateView requests the map, and onMapReady then builds one hidden
 * marker per region or country stat. Each year change or camera stop starts a StatsLoadTask, which
 * fetches that year's stats off the main thread and redraws the marker icons, the seek bar and the
 * total text. The fragment, the task and the info-window listener share markerData, currentYear
 * and dataType, and the task drops its result once currentYear has moved on. Marker bitmaps come
 * from companion-level drawables, paint and cache, so setupMap and initBitmapCache must have run
 * first.
 */
package com.velmeren.population

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.LruCache
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Acts as a page of the host and receives the map through onMapReady; the host context must also
 * implement the two interfaces checked in onAttach.
 */
class PopMapFragment : Fragment(), TitledPage, OnMapReadyCallback {

    /**
     * Null until the level spinner reports a choice; isMarkerAtLevel treats null like PAYS because
     * only REGION maps to the region area type.
     */
    private var level: Level? = null
    private var dataType = CountryYear.Indicator.POPULATION
    /**
     * Maps each built marker to the stat it currently shows; keys come only from buildMarkers,
     * while StatsLoadTask replaces the values with the loaded year's stats.
     */
    private var markerData: HashMap<Marker, CountryYear?>? = null
    private var google: GoogleMap? = null
    private var mapView: MapView? = null
    /**
     * Year being shown, kept on the 5-year grid used by the seek bar; onCreate sets its start
     * value.
     */
    private var currentYear = 0
    private var seekBar: SeekBar? = null
    private var playing = false
    /**
     * Holds the play state across pausePlayback and resumePlayback, so playback resumes only if it
     * was running.
     */
    private var wasPlaying = false
    private var playPause: ImageButton? = null
    private var clickListener: PopulationListFragment.OnPaysClickListener? = null
    private var paysStats: IPaysStatsProvider? = null
    /**
     * Set in onDestroy; StatsLoadTask and the info-window adapter check it and stop touching the
     * fragment afterwards.
     */
    private var destroyed = false
    private var playRunnable: Runnable? = null
    private var handler: Handler? = null
    private var textWorldPop: TextView? = null
    /**
     * True between onResume and onPause; the playback runnable stops re-posting itself while this
     * is false.
     */
    private var resumed = false
    /**
     * Casting a context that lacks either interface throws, and the rethrown exception names the
     * missing interface; both fields are later used with !!, so the host must provide them.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            clickListener = context as PopulationListFragment.OnPaysClickListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnPaysClickListener")
        }
        try {
            paysStats = context as IPaysStatsProvider?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement IPaysStatsProvider")
        }
    }

    enum class Level {
        REGION, PAYS
    }

    private var markerListener: MarkerListener? = null
    /**
     * Runs once from setupMap. Each REGION or PAYS stat for currentYear that has a location gets a
     * centered marker, hidden until refreshMarkerIcons decides visibility. The first icon always
     * uses the population value at plot step 1, whatever dataType is, and StatsLoadTask or
     * createMarkerIcon replaces it later. A null stats list leaves markerData empty.
     */
    private fun buildMarkers() {
        markerData = HashMap()
        val stats = paysStats!!.getStatsForYear(currentYear)
        if (stats != null) for (stat in stats) {
            val country = stat.country
            val areaType = country.areaType
            if ((areaType == Country.AreaType.REGION || areaType == Country.AreaType.PAYS) && country.location != null) {
                val icon = drawMarkerBitmap(stat.getValue(CountryYear.Indicator.POPULATION), 1)
                val options = MarkerOptions()
                options.position(country.location!!)
                options.anchor(.5f, .5f)
                options.icon(BitmapDescriptorFactory.fromBitmap(icon))
                val marker = google!!.addMarker(options)
                marker.isVisible = false
                markerData!![marker] = stat
            }
        }
    }

    /**
     * Uses a fixed plot step: 1 for population and YEAR_STEP for births and deaths. StatsLoadTask
     * also scales the step by zoom. The step lowers the red threshold in drawMarkerBitmap and
     * enlarges the circle.
     */
    private fun createMarkerIcon(marker: Marker?): BitmapDescriptor {
        val step = if (dataType == CountryYear.Indicator.POPULATION) 1 else YEAR_STEP
        val icon = drawMarkerBitmap(markerData!![marker]?.getValue(dataType), step)
        return BitmapDescriptorFactory.fromBitmap(icon)
    }

    /**
     * False for unknown markers, markers whose stat is null and stats lacking the selected
     * indicator; refreshMarkerIcons hides those markers.
     */
    private fun isMarkerWithData(marker: Marker?): Boolean {
        if (marker != null && markerData!![marker] != null) {
            val stat = markerData!![marker]
            return stat!!.hasIndicator(dataType)
        }
        return false
    }

    /**
     * Compares the marker's area type with the current level, so region markers show only at
     * REGION and country markers show otherwise; a null stat gives a null area type and fails the
     * check.
     */
    private fun isMarkerAtLevel(marker: Marker): Boolean {
        val levelType = if (level == Level.REGION) Country.AreaType.REGION else Country.AreaType.PAYS
        val country = markerData!![marker]
        val areaType = country?.country?.areaType
        return levelType == areaType
    }

    /**
     * Does nothing before the view exists. Otherwise it remembers the play state and stops;
     * updatePlayButton then posts no new tick, so the pending runnable ends on its next run.
     */
    fun pausePlayback() {
        if (view == null) {
            return
        }
        wasPlaying = playing
        playing = false
        updatePlayButton()
    }

    private fun refreshMarkers() {
        refreshMarkerIcons(false)
    }

    /**
     * The year is stored first so a running StatsLoadTask sees the new value and aborts; without a
     * map the year is only stored, and the load waits for setupMap.
     */
    private fun applyYear(year: Int) {
        currentYear = year
        val google = google ?: return
        startDataTask()
    }

    /**
     * Called once the map is ready. Text paint and circle drawables are stored in the companion
     * before buildMarkers because drawMarkerBitmap reads them. The camera-idle listener reloads
     * icons after every pan or zoom, since icon size depends on zoom.
     */
    private fun setupMap() {
        markerListener = MarkerListener()
        google!!.setInfoWindowAdapter(markerListener)
        google!!.setOnInfoWindowClickListener(markerListener)
        google!!.setMaxZoomPreference(6f)
        google!!.uiSettings.isZoomControlsEnabled = false
        google!!.uiSettings.isCompassEnabled = false
        google!!.setOnCameraIdleListener { startDataTask() }
        textPaint = Paint()
        textPaint!!.color = Color.WHITE
        textPaint!!.textAlign = Paint.Align.CENTER
        textPaint!!.textSize = 18f
        redCircle = resources.getDrawable(R.drawable.cercle_rouge)
        yellowCircle = resources.getDrawable(R.drawable.cercle_jaune)
        buildMarkers()
        // applyYear starts a load for the current year, while refreshMarkers sets visibility right
        // away without redrawing icons.
        applyYear(currentYear)
        refreshMarkers()
    }

    /**
     * Each call starts a new task. Older tasks are not cancelled but drop out once currentYear
     * differs from their year. The scale is the step times half the zoom, rounded: at zoom 5 with
     * population this gives 1 × round(2.5) = 3, and with births 5 × 3 = 15.
     */
    private fun startDataTask() {
        val statsLoadTask = StatsLoadTask(markerData!!, paysStats!!, seekBar!!, textWorldPop!!, markerListener!!)
        val step = if (dataType == CountryYear.Indicator.POPULATION) 1 else YEAR_STEP
        val yearScale = YearScale(currentYear, step * (google!!.cameraPosition.zoom / 2f).roundToInt())
        statsLoadTask.execute(yearScale)
    }

    /**
     * Year to load, plus the plot step passed to drawMarkerBitmap.
     */
    class YearScale(val year: Int, val scale: Int)
    /**
     * Loads one year's stats and builds icons in the background, then applies them on the main
     * thread. The views, listener, marker map and provider are held through weak references, and
     * any cleared reference makes the task end without changes.
     */
    private inner class StatsLoadTask(map: HashMap<Marker, CountryYear?>, paysStats: IPaysStatsProvider, seekBar: SeekBar, textBox: TextView, listener: MarkerListener) : AsyncTask<YearScale, Void, HashMap<String, BitmapDescriptor>>() {
        private val mapRef: WeakReference<HashMap<Marker, CountryYear?>>
        private val paysRef: WeakReference<IPaysStatsProvider>
        private val seekBarRef: WeakReference<SeekBar>
        private val textRef: WeakReference<TextView>
        private val listenerRef: WeakReference<MarkerListener>
        /**
         * Year taken from the request; onPostExecute compares it with currentYear and uses it for
         * the seek bar and text.
         */
        private var loadedYear = 0
        /**
         * Returns null to mean stale or detached: the fragment is destroyed, the activity is gone,
         * the year changed before or during the loop, or a reference was cleared. Each marker's
         * stat is replaced in the map with the loaded year's stat, and its icon is keyed by
         * country code. Markers without data for dataType keep their old stat and get no entry.
         */
        protected override fun doInBackground(vararg requests: YearScale): HashMap<String, BitmapDescriptor>? {
            val descriptors = HashMap<String, BitmapDescriptor>()
            if (destroyed || activity == null) {
                return null
            }
            loadedYear = requests[0].year
            if (loadedYear != currentYear) {
                return null
            }
            val map = mapRef.get()
            val paysStats = paysRef.get()
            if (map == null || paysStats == null) {
                return null
            }
            for (marker in map.keys) {
                if (destroyed || activity == null) {
                    return null
                }
                if (loadedYear != currentYear) {
                    return null
                }
                val oldCountry = map[marker]
                val code = oldCountry?.country?.code
                val country = paysStats.getStat(requests[0].year, code)
                if (country != null && country.hasIndicator(dataType)) {
                    val icon = BitmapDescriptorFactory.fromBitmap(drawMarkerBitmap(country.getValue(dataType), requests[0].scale))
                    map[marker] = country
                    descriptors[country.country.code] = icon
                }
            }
            return descriptors
        }

        /**
         * A null result skips everything. The seek bar is set from the loaded year: 2020 gives
         * (2020 − 1950) / 5 = 14. Icons are looked up by country code, and the loop stops at once
         * if currentYear has changed since loading.
         */
        override fun onPostExecute(descriptors: HashMap<String, BitmapDescriptor>?) {
            super.onPostExecute(descriptors)
            if (paysStats == null || destroyed || activity == null) {
                return
            }
            if (descriptors == null) {
                return
            }
            val seekBar = seekBarRef.get()
            val textView = textRef.get()
            val listener = listenerRef.get()
            val paysStats = paysRef.get()
            val map = mapRef.get()
            if (seekBar == null || listener == null || map == null || paysStats == null || textView == null) {
                return
            }
            seekBar.progress = (loadedYear - MIN_YEAR) / YEAR_STEP
            for (marker in map.keys) {
                if (destroyed || activity == null) {
                    return
                }
                if (loadedYear != currentYear) {
                    return
                }
                if (marker == null) {
                    return
                }
                if (map[marker] == null || map[marker]!!.country == null) {
                    continue
                }
                val icon = descriptors[map[marker]!!.country.code] ?: continue
                marker.setIcon(icon)
            }
            // For years below maxYear, the stat under code "900" for that year gives the figure.
            // At maxYear the stat from five years earlier is used, and getValueAt is asked for 1
            // July of the loaded year. A missing stat leaves the text unchanged and skips
            // refreshing the info window.
            var worldPop: Long? = null
            val worldCountry: CountryYear?
            if (loadedYear < maxYear) {
                worldCountry = paysStats.getStat(loadedYear, "900")
                worldPop = if (worldCountry != null) worldCountry.getValue(dataType).toLong() else null
            } else {
                worldCountry = paysStats.getStat(loadedYear - 5, "900")
                val c = Calendar.getInstance()
                c[Calendar.DAY_OF_MONTH] = 1
                c[Calendar.MONTH] = Calendar.JULY
                c[Calendar.YEAR] = loadedYear
                c[Calendar.HOUR_OF_DAY] = 0
                c[Calendar.MINUTE] = 0
                c[Calendar.SECOND] = 0
                worldPop = if (worldCountry != null) worldCountry.getValueAt(dataType, c).toLong() else 0L
            }
            if (worldCountry == null) {
                return
            }
            val text = StringBuilder()
            // Text reads "year : value" with locale grouping, for example "2020 : 1,234,567" in an
            // English locale.
            text.append(loadedYear).append(" : ")
            if (worldPop != null) {
                text.append(String.format(Locale.getDefault(), "%,d", worldPop))
            }
            textView.text = text.toString()
            // Reopens any shown info window so its text matches the stats just loaded.
            listener.refreshInfoWindow()
        }

        init {
            mapRef = WeakReference(map)
            paysRef = WeakReference(paysStats)
            seekBarRef = WeakReference(seekBar)
            textRef = WeakReference(textBox)
            listenerRef = WeakReference(listener)
        }
    }

    /**
     * Population runs to 2100, and births and deaths run to 2095; switching to births or deaths at
     * 2100 first steps back to 2095. The seek bar max then becomes (2100 − 1950) / 5 = 30 or 29,
     * and applyYear reloads for the possibly adjusted year.
     */
    private fun updateSeekBarRange() {
        var year = currentYear
        maxYear = if (dataType == CountryYear.Indicator.POPULATION) 2100 else {
            if (year == 2100) {
                year -= 5
            }
            2095
        }
        seekBar!!.max = (maxYear - MIN_YEAR) / YEAR_STEP
        applyYear(year)
    }

    /**
     * Restores the play state saved by pausePlayback; if playback was running, updatePlayButton
     * posts a fresh tick.
     */
    fun resumePlayback() {
        if (view == null) {
            return
        }
        playing = wasPlaying
        updatePlayButton()
    }

    /**
     * Ignores calls without a map or a located country. At REGION level it first switches to PAYS
     * so the country marker is visible. It then moves the camera to zoom 3 and opens the info
     * window of the first marker whose stat has the same code.
     */
    fun moveToPays(country: Country?) {
        if (google == null || country == null || country.location == null) {
            return
        }
        if (level == Level.REGION) {
            level = Level.PAYS
            refreshMarkers()
        }
        google!!.moveCamera(CameraUpdateFactory.newLatLngZoom(country.location!!, 3f))
        var paysMarker: Marker? = null
        for (marker in markerData!!.keys) {
            val c = markerData!![marker]
            if (c?.country?.code == country.code) {
                paysMarker = marker
                break
            }
        }
        paysMarker?.showInfoWindow()
    }

    /**
     * resumed gates the playback runnable; onPause clears it again and removes any pending tick.
     */
    override fun onResume() {
        super.onResume()
        if (mapView != null) mapView!!.onResume()
        resumed = true
    }

    /**
     * onCreate reads these keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mapView != null) mapView!!.onSaveInstanceState(outState)
        outState.putInt("currentAnnee", currentYear)
        outState.putBoolean("isPlay", playing)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        google = googleMap
        setupMap()
    }

    /**
     * A restored state gives the saved year and play flag, with -1 if the year is missing. A fresh
     * start rounds the calendar year down to a multiple of 5, for example 2023 − 2023 % 5 = 2020.
     * The bitmap cache is set up here because drawMarkerBitmap reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            currentYear = savedInstanceState.getInt("currentAnnee", -1)
            playing = savedInstanceState.getBoolean("isPlay", false)
        } else {
            currentYear = Calendar.getInstance()[Calendar.YEAR] - Calendar.getInstance()[Calendar.YEAR] % 5
        }
        initBitmapCache()
    }

    override fun getCountryId(): Int {
        return 0
    }

    override fun getTitle(): String {
        return getString(R.string.population)
    }

    /**
     * Clears the menu, so this page shows no option items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    private var rootView: View? = null
    /**
     * The view is inflated once and reused; a repeat call only refreshes the play button. On first
     * inflation, playing is set to false and the map is requested asynchronously. If the map is
     * not ready yet, updateSeekBarRange here only sets the seek bar and stores the year.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView != null) {
            updatePlayButton()
            return rootView
        }
        rootView = inflater.inflate(R.layout.popmapfragment_layout, container, false)
        mapView = rootView!!.findViewById(R.id.carte_mapview)
        seekBar = rootView!!.findViewById(R.id.carte_seek_bar)
        playPause = rootView!!.findViewById(R.id.carte_play_pause)
        textWorldPop = rootView!!.findViewById(R.id.carte_tv_world_pop)
        val choices = rootView!!.findViewById<Spinner>(R.id.carte_mode)
        val types = rootView!!.findViewById<Spinner>(R.id.carte_data_type)
        playPause!!.setImageResource(R.drawable.ic_play_arrow_black_36dp)
        playing = false
        playPause!!.setOnClickListener(View.OnClickListener {
            playing = !playing
            updatePlayButton()
        })


        mapView!!.onCreate(savedInstanceState)
        mapView!!.getMapAsync(this)
        updateSeekBarRange()
        // Spinner positions map to indicators in this order: 0 population, 1 births, anything else
        // deaths.
        val typeList = ArrayList<String>()
        typeList.add(getString(CountryYear.getNameRes(CountryYear.Indicator.POPULATION)))
        typeList.add(getString(CountryYear.getNameRes(CountryYear.Indicator.BIRTHS)))
        typeList.add(getString(CountryYear.getNameRes(CountryYear.Indicator.DEATHS)))
        val typesAdapter = context?.let { ArrayAdapter(it, R.layout.spinner_item_map, typeList) }
        typesAdapter?.setDropDownViewResource(R.layout.spinner_item_map)
        types.adapter = typesAdapter
        types.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, initiator: View?, position: Int, long: Long) {
                clickListener!!.onFilterChanged()
                dataType = if (position == 0) CountryYear.Indicator.POPULATION else if (position == 1) CountryYear.Indicator.BIRTHS else CountryYear.Indicator.DEATHS
                // The range is updated before the icons so the year is valid for the new
                // indicator; createMarkerIcon then redraws every visible marker.
                updateSeekBarRange()
                refreshMarkerIcons(true)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
        // Position 0 selects PAYS and position 1 selects REGION, the reverse of the Level enum
        // order.
        val choiceList = ArrayList<String>()
        choiceList.add(getString(R.string.pays))
        choiceList.add(getString(R.string.region))
        val choicesAdapter = context?.let { ArrayAdapter(it, R.layout.spinner_item_map, choiceList) }
        choicesAdapter?.setDropDownViewResource(R.layout.spinner_item_map)
        choices.adapter = choicesAdapter
        choices.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, initiator: View?, position: Int, long: Long) {
                clickListener!!.onFilterChanged()
                level = if (position == 0) Level.PAYS else Level.REGION
                refreshMarkerIcons(true)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags change the year, because onPostExecute also sets the progress.
                // For example, progress 14 gives 1950 + 14 × 5 = 2020.
                if (fromUser) {
                    val year = MIN_YEAR + progress * YEAR_STEP
                    applyYear(year)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        return rootView
    }

    /**
     * A NullPointerException from MapView.onDestroy is ignored so destruction continues; destroyed
     * is then set for any tasks still running.
     */
    override fun onDestroy() {
        if (mapView != null) {
            try {
                mapView!!.onDestroy()
            } catch (ex: NullPointerException) {
            }
        }
        destroyed = true
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mapView != null) mapView!!.onLowMemory()
    }

    override fun onPause() {
        if (mapView != null) mapView!!.onPause()
        if (handler != null) handler!!.removeCallbacks(playRunnable)
        resumed = false
        super.onPause()
    }

    override fun hasMenu(): Boolean {
        return true
    }

    /**
     * Shows only markers that have data for dataType and match the level, and hides the rest; with
     * updateIcons false it changes visibility only.
     */
    private fun refreshMarkerIcons(updateIcons: Boolean) {
        if (google == null || markerData == null) {
            return
        }
        for (marker in markerData!!.keys) {
            if (isMarkerWithData(marker) && isMarkerAtLevel(marker)) {
                marker.isVisible = true
                if (updateIcons) marker.setIcon(createMarkerIcon(marker))
            } else marker.isVisible = false
        }
    }

    /**
     * Sets the icon for the play state. When playing, any earlier tick is removed and a new
     * runnable is posted every DELAY_MS (2 s). Each run moves forward 5 years, wrapping past
     * maxYear back to 1950 (2100 becomes 1950), and re-posts only while playing and resumed.
     */
    private fun updatePlayButton() {
        playPause!!.setImageResource(if (!playing) R.drawable.ic_play_arrow_black_36dp else R.drawable.ic_pause_black_36dp)
        if (handler == null) handler = Handler()
        if (playing) {
            handler!!.removeCallbacks(playRunnable)
            playRunnable = object : Runnable {
                override fun run() {
                    var nextYear = currentYear + YEAR_STEP
                    if (nextYear > maxYear) nextYear = MIN_YEAR
                    if (playing && resumed) {
                        applyYear(nextYear)
                        handler!!.postDelayed(this, DELAY_MS.toLong())
                    }
                }
            }
            handler!!.postDelayed(playRunnable, DELAY_MS.toLong())
        }
    }

    /**
     * Builds info contents from markerData and forwards clicks on an info window to the host;
     * shownMarker tracks the marker whose window was last built.
     */
    private inner class MarkerListener : GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
        private var shownMarker: Marker? = null
        /**
         * Returning null keeps the default frame and uses getInfoContents for the body.
         */
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        /**
         * Returns null, so the window has no contents, when the fragment is gone or the marker has
         * no stat.
         */
        override fun getInfoContents(marker: Marker): View? {
            if (destroyed || google == null || markerData == null) {
                return null
            }
            if (activity == null) {
                return null
            }
            val stat = markerData!![marker]
            shownMarker = null
            if (stat == null || stat.country == null) return null
            shownMarker = marker
            if (activity == null) {
                return null
            }
            val view = activity!!.layoutInflater.inflate(R.layout.infowindowpays, null)
            val paysNom = view.findViewById<TextView>(R.id.info_pays)
            val paysPop = view.findViewById<TextView>(R.id.info_pop)
            paysNom.text = stat.country.name
            val resId = stat.country.iconRes
            // iconRes is passed as a drawable resource id. Zero means no icon.
            if (resId != 0) paysNom.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
            val text = StringBuilder()
            // The header line shows the year, indicator name and value, using currentYear rather
            // than the task's loaded year.
            text.append(currentYear).append(" : ").append(getString(CountryYear.getNameRes(dataType))).append(": ").append(String.format(Locale.getDefault(), "%,d", stat.getValue(dataType).toLong()))
            val country = stat.country
            val areaType = country.areaType
            // Regions and continents also list their children that have data, largest value first.
            if (areaType == Country.AreaType.REGION || areaType == Country.AreaType.CONTINENT) {
                val children = country.children
                if (children != null && children.size > 0) {
                    text.append("\n\n")
                    // Sorts the children list in place by value for currentYear, descending.
                    // Children whose stat lacks the indicator go after those that have it, and
                    // missing stats compare as equal.
                    Collections.sort(children) { i1: Country?, i2: Country? ->
                        if (i1 == null || i2 == null) return@sort 0
                        val s1 = paysStats!!.getStat(currentYear, i1.code)
                        val s2 = paysStats!!.getStat(currentYear, i2.code)
                        if (s1 == null || s2 == null) return@sort 0
                        if (!s1.hasIndicator(dataType) && !s2.hasIndicator(dataType)) return@sort 0
                        if (!s1.hasIndicator(dataType)) return@sort 1
                        if (!s2.hasIndicator(dataType)) -1 else (s2.getValue(dataType) - s1.getValue(dataType)).toInt()
                    }
                    // At most five children are listed; reaching a sixth with data appends " .....
                    // " and stops, so eight such children show five names and the dots.
                    var ajoutes = 0
                    for (enfant in children) {
                        val enfantStat = paysStats!!.getStat(currentYear, enfant.code)
                        if (enfantStat == null || !enfantStat.hasIndicator(dataType)) continue
                        ajoutes++
                        if (ajoutes > 5) {
                            text.append(" ..... ").append("\n")
                            break
                        }
                        text.append(enfant.name).append(" : ").append(String.format(Locale.getDefault(), "%,d", enfantStat.getValue(dataType).toInt())).append("\n")
                    }
                }
            }
            paysPop.text = text.toString()
            return view
        }

        /**
         * Passes the marker's current stat to the host; after a load, that is the loaded year's
         * stat.
         */
        override fun onInfoWindowClick(marker: Marker) {
            val stat = markerData!![marker]
            if (stat != null) clickListener!!.onPaysSelected(stat)
        }

        fun refreshInfoWindow() {
            // Showing an open info window again redraws it with the current data
            if (shownMarker != null && shownMarker!!.isInfoWindowShown) shownMarker!!.showInfoWindow()
        }
    }

    /**
     * LruCache measured in kilobytes: sizeOf returns bitmap bytes / 1024, so cacheSizeKb is the
     * limit in KB. Keys are circle sizes in pixels, with 0 for the yellow circle.
     */
    private class BitmapCache(totalMemoryKb: Int, cacheSizeKb: Int) : LruCache<Int, Bitmap>(cacheSizeKb) {
        override fun sizeOf(key: Int, bitmap: Bitmap): Int {
            return bitmap.byteCount / 1024
        }
    }

    /**
     * Shared by all instances. The drawables and paint come from setupMap and the cache from
     * onCreate, and drawMarkerBitmap needs all of them set.
     */
    companion object {
        private const val DELAY_MS = 2000
        private const val MIN_YEAR = 1950
        private const val YEAR_STEP = 5
        /**
         * Changed by updateSeekBarRange and read by the playback runnable and StatsLoadTask.
         */
        private var maxYear = 2100
        private var redCircle: Drawable? = null
        private var yellowCircle: Drawable? = null
        private var bitmapCache: BitmapCache? = null
        private var textPaint: Paint? = null
        /**
         * A null population gives a null bitmap. Values above 1,000,000 / plotStep get a red
         * circle with diameter plotStep × sqrt(population / 3.14) / 100, at least 8 px; smaller
         * values get an 8 px yellow circle. For example, 100,000,000 at step 1 gives
         * sqrt(31,847,134) ≈ 5643, so 56 px, and step 2 gives 112 px.
         */
        private fun drawMarkerBitmap(population: Double?, plotStep: Int): Bitmap? {
            if (population == null) return null
            var canvasSize = 0
            if (population > 1000000 / plotStep) {
                canvasSize = (plotStep.toDouble() * Math.sqrt(population / 3.14f) / 100.0).toInt()
            }
            if (canvasSize > 0) canvasSize = Math.max(8, canvasSize)
            // Unlabeled circles are cached by size, so values with the same diameter share one
            // bitmap.
            var bitmap = getCachedBitmap(canvasSize)
            if (bitmap == null) {
                val useRed = canvasSize > 0
                val drawable = if (useRed) redCircle else yellowCircle
                val canvas = Canvas()
                canvasSize = Math.max(8, canvasSize)
                bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
                canvas.setBitmap(bitmap)
                drawable!!.setBounds(0, 0, canvasSize, canvasSize)
                drawable.draw(canvas)
                cacheBitmap(if (useRed) canvasSize else 0, bitmap)
            }
            // Values above one million are labeled in whole millions, so 100,000,000 becomes
            // "100M", drawn centered only if the text is narrower than the circle. The label goes
            // on a mutable copy so the cached bitmap stays unlabeled.
            if (population > 1000000) {
                val canvas = Canvas(bitmap!!)
                val canvasWidth = canvas.width
                val canvasHeight = canvas.height
                val yPos = (canvasHeight / 2 - (textPaint!!.descent() + textPaint!!.ascent()) / 2).toInt()
                val labelBuilder = StringBuilder()
                if (population > 1e6) {
                    labelBuilder.append("").append((population / 1e6).toInt()).append("M")
                } else {
                    labelBuilder.append((population / 1e3).toInt().toString()).append("K")
                }
                val label = labelBuilder.toString()
                if (textPaint!!.measureText(label) < canvasSize) {
                    val labeledBitmap = bitmap.copy(
                            bitmap.config,
                            true)
                    val labelCanvas = Canvas(labeledBitmap)
                    labelCanvas.drawText(label, (canvasWidth / 2).toFloat(), yPos.toFloat(), textPaint!!)
                    bitmap = labeledBitmap
                }
            }
            return bitmap
        }

        /**
         * maxMemory in bytes becomes kilobytes, and the cache gets one eighth: a 256 MB heap gives
         * 262,144 KB and a 32,768 KB cache. Each call replaces the shared cache.
         */
        private fun initBitmapCache() {
            val memoryClass = Runtime.getRuntime().maxMemory().toInt() / 1024
            // Limiter le cache a X% de la memoire
            bitmapCache = BitmapCache(memoryClass, memoryClass / 8)
        }

        /**
         * Keeps the first bitmap stored for a size; later bitmaps for the same key are not stored.
         */
        private fun cacheBitmap(size: Int, bitmap: Bitmap) {
            if (getCachedBitmap(size) == null) bitmapCache!!.put(size, bitmap)
        }

        private fun getCachedBitmap(size: Int): Bitmap? {
            return bitmapCache!![size]
        }

        /**
         * Returns a fragment with an empty arguments bundle.
         */
        fun newInstance(): PopMapFragment {
            val fragment = PopMapFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
