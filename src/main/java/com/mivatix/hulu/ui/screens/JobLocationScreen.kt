/*
 * Shows where one job is: the job comes from a shared memory when it was last loaded for the same
 * id, and is otherwise fetched by id. While there is no job, a loading view fills the page; once
 * there is one, a map, the address and an open-in-maps button appear. JobLocationMap owns a
 * MapView whose lifecycle follows the screen and places one marker at the job's coordinates. Both
 * a tap on the map and the button call openJobInMaps, which hands a geo URI to whatever maps app
 * the device has.
 */
package com.mivatix.hulu.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.jobs.toJobPosting
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbackCopy
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.employer.EmployerMapViewDisposable
import com.mivatix.hulu.ui.employer.EmployerMapViewObserver
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.brandOrange
import kotlinx.coroutines.CancellationException

/**
 * Where a job is: the job the detail screen handed over (or loaded by id), its place on a map and
 * its address, with a button that opens the address in a maps app.
 */
@Composable
fun JobLocationScreen(
    jobId: String,
    copy: AppCopy,
    language: AppLanguage,
    coreCopy: CoreFallbackCopy,
    onBack: () -> Unit,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Keyed on jobId, so a new id starts over. The memory is used only when it holds the same id:
    // with job "42" cached, opening "42" shows it at once, while opening "43" starts at null and
    // shows the loading view.
    val jobState = remember(jobId) {
        mutableStateOf(JobLocationScreenMemory.cachedJob.takeIf { JobLocationScreenMemory.lastJobId == jobId })
    }

    // Restarts on a new jobId or language, but returns at once while a job is already held. A
    // language change therefore does not reload a job that is already shown.
    LaunchedEffect(jobId, language) {
        if (jobState.value != null) return@LaunchedEffect
        try {
            val job = JobsApi.getJdDetail(context, language, jobId).toJobPosting(language)
            // Both memory fields are set together, so the cached job always matches lastJobId for
            // the next screen that opens.
            JobLocationScreenMemory.cachedJob = job
            JobLocationScreenMemory.lastJobId = jobId
            jobState.value = job
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The server's message is preferred over the fallback text. jobState stays null, so
            // the loading view remains until jobId or language changes.
            showAppToast(context, error.message ?: coreCopy.jobLocationLoadFailed)
        }
    }

    ApplySystemBars(statusBarColor = colors.backgroundPrimary, darkStatusBarIcons = !colors.isDark)

    Column(modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        AppBackTopBar(title = copy.detailLocationTitle, onBack = onBack)
        val job = jobState.value
        // The early return leaves only the top bar and the loading view in the column.
        if (job == null) {
            PageLoading(message = copy.pickerLoading)
            return@Column
        }
        // weight(1f) gives the map all the height that the address block below does not use.
        JobLocationMap(job = job, modifier = Modifier.fillMaxWidth().weight(1f), onMapClick = { openJobInMaps(context, job, coreCopy) })
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank address falls back to the job's location text; openJobInMaps uses the same
            // rule.
            Text(
                text = job.address.ifBlank { job.location },
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = copy.detailMapHint, color = colors.textTertiary, fontSize = 12.sp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(brandOrange)
                    .clickable { openJobInMaps(context, job, coreCopy) },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = copy.detailOpenInGoogleMaps, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * A Google map with a marker at the job. The MapView is created here and follows the screen's
 * lifecycle from start to destroy, as the employer address map does.
 */
@Composable
private fun JobLocationMap(job: JobPosting, modifier: Modifier, onMapClick: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered without keys, so one MapView lives as long as this composable. onCreate is called
    // at creation because a Google Maps MapView needs it before any other lifecycle call.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    // Keyed on the owner and the view, so a new lifecycle owner gets its own observer. The value
    // returned from this block is what runs when the effect is disposed.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = EmployerMapViewObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)
        EmployerMapViewDisposable(lifecycleOwner, observer)
    }
    AndroidView(factory = { mapView }, modifier = modifier)
    // Reruns only when the coordinates change. If either coordinate is null, no marker is added
    // and the camera stays where it is.
    LaunchedEffect(mapView, job.latitude, job.longitude) {
        val latitude = job.latitude ?: return@LaunchedEffect
        val longitude = job.longitude ?: return@LaunchedEffect
        mapView.getMapAsync { map ->
            val position = LatLng(latitude, longitude)
            // Clearing first keeps a single marker when the coordinates change.
            map.clear()
            map.addMarker(MarkerOptions().position(position).title(job.title))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
            map.setOnMapClickListener { onMapClick() }
        }
    }
}

/** Opens the job's place in a maps app: at its coordinates when known, else by its address. */
private fun openJobInMaps(context: Context, job: JobPosting, coreCopy: CoreFallbackCopy) {
    // Builds the query from the coordinates when both are present, labelled with the address. For
    // example, 1.5, 2.25 and "Main St" give "1.5,2.25(Main St)". With either coordinate missing,
    // the query is the address alone.
    val address = job.address.ifBlank { job.location }
    val latitude = job.latitude
    val longitude = job.longitude
    val query = if (latitude != null && longitude != null) "$latitude,$longitude($address)" else address
    try {
        // The query is URI-encoded into the q parameter of a geo URI, so spaces and parentheses
        // survive.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(query)}")))
    } catch (error: ActivityNotFoundException) {
        showAppToast(context, coreCopy.openMapFailed)
    }
}
