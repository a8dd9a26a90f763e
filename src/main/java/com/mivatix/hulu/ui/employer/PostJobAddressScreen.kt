/*
 * Lets the employer pick a work address on a Google map. The chosen city is resolved to a place,
 * the map centres on it, and nearby establishments are listed. Panning the map by hand or running
 * a text search replaces that list. The list items receive the selectedPlace holder, and a
 * selection drops a single marker. The confirm button turns that selection into an
 * EmployerWorkAddressPick. Every search goes through the search helper, which owns the loading
 * flag. One MapView lives for the whole composition, and its lifecycle is tied to the owner
 * through an observer.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mivatix.hulu.core.jobs.GooglePlaceDetailsApi
import com.mivatix.hulu.core.jobs.GooglePlaceLatLng
import com.mivatix.hulu.core.jobs.GooglePlaceSummary
import com.mivatix.hulu.core.jobs.GooglePlacesSearchApi
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.app.PickerNode
import com.mivatix.hulu.ui.components.CityPickerSheet
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.components.resolveGoogleAnchorPlaceId
import com.mivatix.hulu.ui.components.resolvePickerNodeLabels
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * The work address (route post-job-address): a map centred on the city picked in the city picker,
 * the places near it, and places found by text search. The chosen place goes to [onConfirm].
 */
@Composable
fun PostJobAddressScreen(
    es: EmployerStrings,
    copy: AppCopy,
    language: AppLanguage,
    locationTree: List<PickerNode>,
    isLocationLoading: Boolean,
    initialCityCode: String,
    onBack: () -> Unit,
    onConfirm: (EmployerWorkAddressPick) -> Unit,
) {
    EmployerFlowSystemBars()
    val colors = AppTheme.colors
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // cityCode and query use rememberSaveable and survive recreation; a blank initial code falls
    // back to the default work city. places, the selection and center are plain remember, so after
    // recreation they are rebuilt by the city effect.
    var cityCode by rememberSaveable { mutableStateOf(initialCityCode.ifBlank { EmployerAddressDefaults.DEFAULT_WORK_CITY_CODE }) }
    var query by rememberSaveable { mutableStateOf("") }
    var places by remember { mutableStateOf<List<GooglePlaceSummary>>(emptyList()) }
    // The selection is kept as a State object, not a delegate, so the holder itself can be passed
    // to PostJobAddressItem and read as the marker effect's key.
    val selectedPlace = remember { mutableStateOf<GooglePlaceSummary?>(null) }
    var center by remember { mutableStateOf<GooglePlaceLatLng?>(null) }
    var isSearching by remember { mutableStateOf(false) }
    var showCitySheet by remember { mutableStateOf(false) }

    // The MapView is built once and given onCreate(null) at once. The MapView API expects onCreate
    // before its other lifecycle calls.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    // The effect is keyed on the owner and the view, so a new lifecycle owner gets a fresh
    // observer. EmployerMapViewDisposable, built from the owner and the observer, is the cleanup
    // this effect returns.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = EmployerMapViewObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)
        EmployerMapViewDisposable(lifecycleOwner, observer)
    }
    // Every search replaces the list with its places; a failed one keeps the list and says why.
    val search: (suspend () -> List<GooglePlaceSummary>) -> Unit = { request ->
        scope.launch {
            // Searches are not serialised. With two in flight, the one that finishes last sets the
            // list, and the first to finish already clears the loading flag.
            isSearching = true
            runCatching { request() }
                .onSuccess { places = it }
                .onFailure { context.showAppToast(it.message) }
            isSearching = false
        }
    }
    val searchNearby: (GooglePlaceLatLng) -> Unit = { point ->
        search { GooglePlacesSearchApi.searchNearbyEstablishments(point, language) }
    }
    // A blank or all-space query does nothing. The current center goes along with the query; it
    // stays null until the city lookup or a pan sets it.
    val searchText = {
        if (query.isNotBlank()) search { GooglePlacesSearchApi.searchText(query, language, center) }
    }
    // The picked city's place centres the map and lists what is near it.
    LaunchedEffect(cityCode, locationTree) {
        // This effect is keyed on the tree as well, so it reruns once the tree loads. The path
        // holds the city and its ancestors; for example, a city under region R under country C
        // gives {city, R, C}. If the tree doesn't hold the code yet, the code alone is used. With
        // no anchor found, the map and the list stay as they are.
        val anchor = resolveGoogleAnchorPlaceId(locationTree, pickerPathIds(locationTree, cityCode) ?: setOf(cityCode))
            ?: return@LaunchedEffect
        // A failed coordinate lookup is swallowed without a toast, and the map keeps its previous
        // position.
        val point = runCatching { GooglePlaceDetailsApi.getPlaceLatLng(anchor, language) }.getOrNull() ?: return@LaunchedEffect
        center = point
        // moveCamera jumps to zoom 14 without animation. Being a non-gesture move, it does not
        // trigger the pan search below; the nearby search is started directly instead.
        mapView.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), 14f)) }
        searchNearby(point)
    }
    // Where the employer moves the map to, the places near its new centre are listed.
    LaunchedEffect(mapView) {
        // Only camera moves that start from a user gesture lead to a search. The programmatic
        // moves from the city effect and the marker animation report other reasons, so they don't
        // refetch and replace the list. The flag is reset on idle, so a later programmatic move
        // isn't taken for a gesture.
        mapView.getMapAsync { map ->
            var movedByGesture = false
            map.setOnCameraMoveStartedListener { movedByGesture = it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE }
            map.setOnCameraIdleListener {
                if (movedByGesture) {
                    movedByGesture = false
                    val target = map.cameraPosition.target
                    center = GooglePlaceLatLng(target.latitude, target.longitude)
                    searchNearby(GooglePlaceLatLng(target.latitude, target.longitude))
                }
            }
        }
    }
    // This effect reruns on each new selection. map.clear removes the previous marker, so only one
    // ever shows. A place missing either coordinate leaves the map untouched, and animateCamera
    // keeps the current zoom.
    LaunchedEffect(selectedPlace.value) {
        val place = selectedPlace.value ?: return@LaunchedEffect
        val latitude = place.latitude ?: return@LaunchedEffect
        val longitude = place.longitude ?: return@LaunchedEffect
        mapView.getMapAsync { map ->
            map.clear()
            map.addMarker(MarkerOptions().position(LatLng(latitude, longitude)).title(place.name))
            map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(latitude, longitude)))
        }
    }

    Scaffold(
        topBar = { EmployerFlowTopBar(es.addressTitle, onBack) },
        bottomBar = {
            EmployerFlowBottomBar(
                text = es.dialogConfirm,
                onClick = {
                    selectedPlace.value?.let { place ->
                        onConfirm(
                            EmployerWorkAddressPick(
                                displayLine = place.address.ifBlank { place.name },
                                cityCode = cityCode,
                                placeId = place.placeId,
                                latitude = place.latitude,
                                longitude = place.longitude,
                            ),
                        )
                    }
                },
                enabled = selectedPlace.value != null,
            )
        },
        containerColor = if (colors.isDark) colors.backgroundGrouped else EmployerPmColors.bg,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Until the tree holds the code, for example while it is still loading, the raw
                // city code is shown as the label.
                val cityLabel = resolvePickerNodeLabels(locationTree, setOf(cityCode)).firstOrNull() ?: cityCode
                EmployerPickRow(text = cityLabel, muted = false, onClick = { showCitySheet = true }) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.textTertiary)
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(es.addressSearchPlaceholder, color = colors.employerPmFieldPlaceholder()) },
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = searchText) {
                            Icon(Icons.Outlined.Search, contentDescription = copy.jobsSearchAction)
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { searchText() }),
                    shape = RoundedCornerShape(12.dp),
                )
            }
            Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(EmployerPmColors.mapFallback)) {
                AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
            }
            when {
                isSearching -> PageLoading(message = copy.pickerLoading, modifier = Modifier.weight(1f))
                places.isEmpty() -> PageEmptyState(message = copy.noDataText, modifier = Modifier.weight(1f))
                else -> {
                    // PostJobAddressItem builds a per-index item renderer from the list, the
                    // colours and the selection holder. It is called with the LazyItemScope and
                    // the index.
                    val item = PostJobAddressItem(places, colors, selectedPlace)
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // placeId is the item key, so ids must be unique within one result list,
                        // as LazyColumn requires distinct keys.
                        items(places.size, key = { places[it].placeId }) { index -> item(this, index) }
                    }
                }
            }
        }
    }

    // The city sheet runs in single-selection mode. A pick replaces cityCode, which reruns the
    // city effect and recentres the map, and it clears the selection, since the old place may lie
    // in another city. An empty pick keeps the city and just closes the sheet.
    if (showCitySheet) {
        CityPickerSheet(
            copy = copy,
            nodes = locationTree,
            selectedIds = setOf(cityCode),
            isLoading = isLocationLoading,
            singleSelection = true,
            onDismiss = { showCitySheet = false },
            onSave = { picked ->
                picked.firstOrNull()?.let {
                    cityCode = it
                    selectedPlace.value = null
                }
                showCitySheet = false
            },
        )
    }
}

/** [id] and the ids above it in [nodes], or null when the tree doesn't hold it. */
private fun pickerPathIds(nodes: List<PickerNode>, id: String): Set<String>? {
    nodes.forEach { node ->
        if (node.id == id) return setOf(id)
        pickerPathIds(node.children, id)?.let { return it + node.id }
    }
    return null
}
