/*
 * A Compose location picker with three inputs: a search field with Photon geocoding suggestions, a
 * "current location" action, and a WebView map with a pin. The map's JavaScript interface calls
 * the bridge's listener, which sends coordinates to aplicarPin. A chosen suggestion takes the same
 * path, but it carries its own address data. aplicarPin keeps one coroutine job at a time and
 * reverse-geocodes when it has no address. It then builds a PuntoVisita and reports it through
 * onChange. Kotlin moves the pin with moverPin, and both search and reverse lookups go through
 * leerPhoton for HTTP and JSON parsing.
 */
package com.dalverio.app.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.dalverio.app.R
import com.dalverio.app.ui.abrirPuntoEnMapas
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.lightGrayBorder
import com.dalverio.app.ui.theme.mapaFondo
import com.dalverio.app.ui.theme.tealPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Bounding box sent as Photon's bbox parameter, in minLon,minLat,maxLon,maxLat order. It spans
 * longitude -87.20 to -86.98 and latitude 20.55 to 20.75, and the bias point used in buscarLugares
 * falls inside it.
 */
private const val CAJA_PLAYA = "-87.20,20.55,-86.98,20.75"

/** Servidor de Photon; la propiedad del sistema `dalverio.photon` lo cambia (p. ej. por uno local). */
private fun servidorPhoton(): String = System.getProperty("dalverio.photon") ?: "https://photon.komoot.io"

/**
 * Stateless towards the caller: it reads punto and reports every change through onChange. The
 * caller must feed the new value back for the pin summary below the map to update.
 */
@Composable
fun SelectorUbicacionVisita(
    punto: PuntoVisita,
    onChange: (PuntoVisita) -> Unit,
    modifier: Modifier = Modifier,
    /** Ficha de hospedaje: el PIN guarda coordenadas y dirección automática. */
    paraFicha: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Text shown in the field. Typing changes it, and so does choosing a suggestion or (when
    // empty) a resolved address. Only consulta triggers searches.
    var busqueda by remember { mutableStateOf(punto.direccion) }
    // The text the search runs on: only typing changes it, not a chosen place or a found address.
    var consulta by remember { mutableStateOf(punto.direccion) }
    var sugerencias by remember { mutableStateOf<List<SugerenciaLugar>>(emptyList()) }
    // Filled by the AndroidView factory. Until then it is null, and moverPin calls made before the
    // map exists do nothing.
    val webHolder = remember { mutableStateOf<WebView?>(null) }
    val bridge = remember { PinBridge() }
    // Updated-state wrappers let the launched coroutine and the bridge callback read the latest
    // punto and onChange, not the ones captured when they were created.
    val puntoActual = rememberUpdatedState(punto)
    val alCambiar = rememberUpdatedState(onChange)
    // The reverse-geocoding coroutine currently running, if any.
    var job by remember { mutableStateOf<Job?>(null) }
    // Detaches the listener when the picker leaves composition, so the WebView bridge no longer
    // calls into it.
    DisposableEffect(bridge) { onDispose { bridge.listener = null } }

    /**
     * Reacción al PIN (arrastre, tap o búsqueda). Lugar ya elegido con `extra` → se usa directo.
     * Sin `extra`: un reverse-geocoding intenta sacar la dirección. En ficha, si no sale,
     * no se completa la dirección.
     */
    fun aplicarPin(lat: Double, lng: Double, extra: SugerenciaLugar? = null) {
        // Rejects NaN, infinities and out-of-range values before anything changes. For example,
        // lat 95.0 or lng -181.0 returns with no callback.
        if (!lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) return
        // Cancelling first means a slower lookup for an older pin cannot overwrite the result for
        // a newer one.
        job?.cancel()
        if (paraFicha) {
            // Confirmación inmediata: el mapa refleja lo elegido sin esperar al reverse-geocoding.
            alCambiar.value(puntoActual.value.copy(lat = lat, lng = lng, pin = true))
        }
        job = scope.launch {
            // With extra the network is skipped entirely. Without it, the lookup runs off the main
            // thread, and a failure yields null because leerPhoton swallows errors.
            val sugerencia = extra ?: withContext(Dispatchers.IO) { reverseLugar(lat, lng) }
            // In ficha mode a failed lookup leaves only the coordinates-only update sent above.
            // Outside ficha mode the code continues with blank parts.
            if (paraFicha && sugerencia == null) return@launch
            val calle = sugerencia?.calle.orEmpty().ifBlank { extra?.calle.orEmpty() }
            val colonia = sugerencia?.colonia.orEmpty().ifBlank { extra?.colonia.orEmpty() }
            // Address rule, by example: calle "Calle 10 25" and colonia "Centro" give "Calle 10
            // 25, Centro". If both are blank, the suggestion label is used. If that is blank too,
            // the result is "20.62960, -87.07390"; Locale.ROOT keeps the decimal point whatever
            // the device locale.
            val direccion = listOf(calle, colonia)
                .filter { it.isNotBlank() }
                .joinToString(", ")
                .ifBlank { sugerencia?.etiqueta.orEmpty() }
                .ifBlank { "%.5f, %.5f".format(Locale.ROOT, lat, lng) }
            // Blank street or district keeps the previous value, while direccion is always
            // recomputed from this lookup.
            val nuevo = PuntoVisita(
                lat = lat,
                lng = lng,
                calle = calle.ifBlank { puntoActual.value.calle },
                colonia = colonia.ifBlank { puntoActual.value.colonia },
                // Dirección y pin siempre automáticos.
                direccion = direccion,
                pin = true
            )
            alCambiar.value(nuevo)
            // A drag does not overwrite text the user typed. Only an empty field or a list choice
            // replaces it, and consulta is untouched, so no new search starts.
            if (busqueda.isBlank() || extra != null) busqueda = nuevo.direccion
        }
    }

    // Reassigned on every recomposition, so the bridge always calls the aplicarPin closure of the
    // latest composition.
    bridge.listener = { lat, lng -> aplicarPin(lat, lng) }

    // Runs after the system permission dialog. On grant it reads the last known fix and passes
    // notificar = true to the page. On denial, or when there is no fix, it only shows a toast.
    val permisoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val ubicacion = ultimaUbicacion(context)
            if (ubicacion == null) {
                Toast.makeText(context, R.string.aviso_ubicacion_no_leida, Toast.LENGTH_SHORT).show()
            } else {
                moverPin(webHolder.value, ubicacion.first, ubicacion.second, notificar = true)
            }
        } else {
            Toast.makeText(context, R.string.aviso_ubicacion_sin_permiso, Toast.LENGTH_SHORT).show()
        }
    }

    // Each change of consulta cancels the previous effect, so the delay works as a 320 ms
    // debounce. Text under three characters clears the list without any request.
    LaunchedEffect(consulta) {
        // Length is counted after trimming, so "  ab " counts as 2 characters and clears the list.
        val texto = consulta.trim()
        if (texto.length < 3) { sugerencias = emptyList(); return@LaunchedEffect }
        delay(320)
        // buscarLugares never throws here, so a failed request just empties the dropdown.
        sugerencias = withContext(Dispatchers.IO) { buscarLugares(texto) }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = stringResource(if (paraFicha) R.string.alta_app_mapa_titulo else R.string.mapa_visita_titulo),
            color = darkBlueText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(if (paraFicha) R.string.alta_app_mapa_ayuda else R.string.mapa_visita_ayuda),
            color = grayText,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(8.dp))

        // Typing sets both values, which restarts the debounced search effect.
        OutlinedTextField(
            value = busqueda,
            onValueChange = { busqueda = it; consulta = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(if (paraFicha) R.string.alta_app_mapa_buscar else R.string.busca_domicilio)) },
            placeholder = { Text(stringResource(if (paraFicha) R.string.alta_app_mapa_ejemplo else R.string.busca_domicilio_ph)) },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = tealPrimary,
                unfocusedBorderColor = lightGrayBorder
            )
        )

        if (sugerencias.isNotEmpty()) {
            Spacer(modifier = Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .border(1.dp, lightGrayBorder, RoundedCornerShape(12.dp))
            ) {
                sugerencias.forEach { sugerencia ->
                    Text(
                        text = sugerencia.etiqueta,
                        color = darkBlueText,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Only busqueda is set, not consulta, so picking an entry does not
                                // start another search.
                                busqueda = sugerencia.etiqueta
                                sugerencias = emptyList()
                                // Lugar elegido de la lista: datos completos, sin reverse-geocoding extra.
                                aplicarPin(sugerencia.lat, sugerencia.lng, sugerencia)
                                // No notificar here, because aplicarPin has already applied this
                                // place's data.
                                moverPin(webHolder.value, sugerencia.lat, sugerencia.lng)
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.mapa_ubicacion_actual),
            color = tealPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .minimumInteractiveComponentSize()
                .clickable {
                    // Takes the same path as the launcher result when permission is already held,
                    // and asks for it otherwise.
                    val fine = Manifest.permission.ACCESS_FINE_LOCATION
                    if (ContextCompat.checkSelfPermission(context, fine) == PackageManager.PERMISSION_GRANTED) {
                        val ubicacion = ultimaUbicacion(context)
                        if (ubicacion == null) {
                            Toast.makeText(context, R.string.aviso_ubicacion_no_leida, Toast.LENGTH_SHORT).show()
                        } else {
                            moverPin(webHolder.value, ubicacion.first, ubicacion.second, notificar = true)
                        }
                    } else {
                        permisoLauncher.launch(fine)
                    }
                }
        )

        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .border(1.dp, lightGrayBorder, RoundedCornerShape(14.dp))
                .background(mapaFondo, RoundedCornerShape(14.dp))
        ) {
            // The factory runs once per view, so the listeners and the page load below are set up
            // only once.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        configurarMapaLocal()
                        // The same interface name is removed in onRelease; the two strings must
                        // match.
                        addJavascriptInterface(bridge, "MidocUbicacion")
                        webViewClient = object : WebViewClient() {
                            // punto here is the value captured when the view was created. After
                            // each page load an existing pin is drawn there without notifying
                            // back.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                if (punto.pin) moverPin(view, punto.lat, punto.lng)
                            }
                        }
                        // While a finger is down, the parent is told not to intercept, so a
                        // scrolling container does not steal map drags. UP and CANCEL release it
                        // again. Returning false lets the WebView still handle the event.
                        setOnTouchListener { pressedView, event ->
                            pressedView.parent.requestDisallowInterceptTouchEvent(true)
                            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                pressedView.parent.requestDisallowInterceptTouchEvent(false)
                                if (event.action == MotionEvent.ACTION_UP) pressedView.performClick()
                            }
                            false
                        }
                        loadUrl(urlMapaPin("editar"))
                        // Published only after configuration and loadUrl, so other callers get a
                        // ready view.
                        webHolder.value = this
                    }
                },
                update = { view -> view.acomodarMapa() },
                onRelease = { view ->
                    view.removeJavascriptInterface("MidocUbicacion")
                    view.destroy()
                }
            )
        }

        // In ficha mode the summary is a fixed "marked" text. Otherwise it is the address, with
        // that text as the fallback when the address is blank.
        if (punto.pin) {
            val etiquetaPin = stringResource(if (paraFicha) R.string.alta_app_mapa_titulo else R.string.mapa_visita_titulo)
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = (if (paraFicha) stringResource(R.string.alta_app_mapa_marcado)
                       else punto.direccion.ifBlank { stringResource(R.string.alta_app_mapa_marcado) }),
                color = darkBlueText,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Opens the pinned point in an external maps app, labelled with the section title.
            Text(
                text = stringResource(R.string.mapa_ver_externo),
                color = tealPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .clickable { abrirPuntoEnMapas(context, punto.lat, punto.lng, etiquetaPin) }
            )
        }
    }
}

/**
 * The typeof guard makes the call a no-op if the page has not defined ir yet, instead of raising a
 * script error. It uses zoom 17, and Kotlin's Double and Boolean toString give locale-independent
 * literals.
 */
private fun moverPin(webView: WebView?, lat: Double, lng: Double, notificar: Boolean = false) {
    webView?.evaluateJavascript("typeof ir==='function'&&ir($lat, $lng, 17, $notificar)", null)
}

/**
 * Queries both GPS and network providers and skips any that is disabled, null, or blocked by a
 * SecurityException. It returns the newest fix by time, or null if none exists.
 */
private fun ultimaUbicacion(context: Context): Pair<Double, Double>? {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull {
            try { if (manager.isProviderEnabled(it)) manager.getLastKnownLocation(it) else null }
            catch (_: SecurityException) { null }
        }
        .maxByOrNull { it.time }
        ?.let { it.latitude to it.longitude }
}

fun buscarLugares(texto: String): List<SugerenciaLugar> {
    // Adds the city unless it is already present. For example, "Calle 10" becomes "Calle 10, Playa
    // del Carmen", while "Centro playa del carmen" is left as is.
    val consulta = if (texto.contains("Playa del Carmen", ignoreCase = true)) texto
                   else "$texto, Playa del Carmen"
    // The query is URL-encoded. lat/lon bias ranking towards the city, limit caps results at 5,
    // and bbox restricts them to CAJA_PLAYA.
    val url = servidorPhoton() + "/api/?q=" + URLEncoder.encode(consulta, "UTF-8") +
        "&lat=20.6296&lon=-87.0739&limit=5&bbox=$CAJA_PLAYA"
    return leerPhoton(url)
}

/** Reverse-geocoding que devuelve el primer lugar con las coordenadas exactas del PIN. */
fun reverseLugar(lat: Double, lng: Double): SugerenciaLugar? {
    val url = "${servidorPhoton()}/reverse?lat=$lat&lon=$lng"
    // Keeps only the first feature. The copy puts back the pin's exact coordinates, so the pin
    // does not jump to the feature's point.
    return leerPhoton(url).firstOrNull()?.copy(lat = lat, lng = lng)
}

/**
 * Any exception, such as a timeout, an error status (getInputStream throws on it), or malformed
 * JSON, turns into an empty list. Callers see failure and "nothing found" the same way.
 */
private fun leerPhoton(url: String): List<SugerenciaLugar> {
    return try {
        val conexion = URL(url).openConnection() as HttpURLConnection
        conexion.connectTimeout = 8_000
        conexion.readTimeout = 8_000
        conexion.setRequestProperty("User-Agent", "DalveRio/1.0")
        val json = conexion.inputStream.bufferedReader().use { it.readText() }
        conexion.disconnect()
        // A response without a features array yields an empty list.
        val features = JSONObject(json).optJSONArray("features") ?: return emptyList()
        buildList {
            for (i in 0 until features.length()) {
                // Features without a geometry coordinates array are skipped. Missing properties
                // are treated as an empty object, so every field below becomes blank.
                val feature = features.optJSONObject(i) ?: continue
                val coords = feature.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
                val prop = feature.optJSONObject("properties") ?: JSONObject()
                // GeoJSON stores coordinates as longitude first, then latitude.
                val lng = coords.optDouble(0)
                val lat = coords.optDouble(1)
                // Street (or name) plus house number. For example, street "Calle 10" and
                // housenumber "25" give "Calle 10 25".
                val calleCompleta = listOf(
                    prop.optString("street").ifBlank { prop.optString("name") },
                    prop.optString("housenumber")
                ).filter { it.isNotBlank() }.joinToString(" ")
                // District first, then locality, then city.
                val colonia = prop.optString("district")
                    .ifBlank { prop.optString("locality") }
                    .ifBlank { prop.optString("city") }
                // Display label. For example, "Calle 10 25" and "Centro" give "Calle 10 25 ·
                // Centro". If the street is blank, the name is used instead.
                val nombre = listOf(
                    calleCompleta.ifBlank { prop.optString("name") },
                    colonia
                ).filter { it.isNotBlank() }.joinToString(" · ")
                // Points at exactly 0,0 are dropped.
                if (lat != 0.0 || lng != 0.0) {
                    add(SugerenciaLugar(nombre.ifBlank { "Este punto" }, calleCompleta, colonia, lat, lng))
                }
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
}
