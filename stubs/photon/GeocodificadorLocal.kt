// Stand-in for the Photon geocoder (https://photon.komoot.io: /api search and /reverse), which the
// visit picker (SelectorUbicacionVisita) calls and which can't be had here. A small HTTP server on
// this machine answering GeoJSON features from the places in lugares.tsv beside this file: /api
// gives the places whose text holds every word of q (nearest to lat/lon first, inside bbox, at most
// limit); /reverse gives the place nearest to lat/lon. iniciar() starts it and points the app's
// setting (system property dalverio.photon) at it.
package photon

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer

object GeocodificadorLocal {
    private class Lugar(val nombre: String, val calle: String, val numero: String, val colonia: String, val lat: Double, val lng: Double) {
        val texto = normal(listOf(nombre, calle, numero, colonia, CIUDAD).joinToString(" "))
    }

    private const val CIUDAD = "Playa del Carmen"
    private var servidor: HttpServer? = null

    /** Arranca el servidor (una vez) y devuelve su dirección, ya puesta en `dalverio.photon`. */
    @Synchronized
    fun iniciar(datos: File = File("stubs/photon/lugares.tsv")): String {
        val s = servidor ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { srv ->
            val lugares = datos.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
                val c = it.split('\t')
                Lugar(c[0], c[1], c[2], c[3], c[4].toDouble(), c[5].toDouble())
            }
            srv.createContext("/") { ex ->
                val p = parametros(ex.requestURI.rawQuery)
                val lat = p["lat"]?.toDoubleOrNull() ?: 20.6296
                val lon = p["lon"]?.toDoubleOrNull() ?: -87.0739
                val cerca = lugares.sortedBy { (it.lat - lat) * (it.lat - lat) + (it.lng - lon) * (it.lng - lon) }
                val res = when (ex.requestURI.path.trimEnd('/')) {
                    "/api" -> {
                        val palabras = normal(p["q"].orEmpty()).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
                        val caja = p["bbox"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }
                        cerca.filter { l -> palabras.isNotEmpty() && palabras.all { it in l.texto } }
                            .filter { l -> caja == null || (l.lng in caja[0]..caja[2] && l.lat in caja[1]..caja[3]) }
                            .take(p["limit"]?.toIntOrNull() ?: 10)
                    }
                    "/reverse" -> cerca.take(1)
                    else -> null
                }
                val cuerpo = (if (res == null) "{}" else geoJson(res)).toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(if (res == null) 404 else 200, cuerpo.size.toLong())
                ex.responseBody.use { it.write(cuerpo) }
            }
            srv.start()
            servidor = srv
        }
        return "http://127.0.0.1:${s.address.port}".also { System.setProperty("dalverio.photon", it) }
    }

    private fun parametros(q: String?): Map<String, String> = q.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun normal(t: String) = Normalizer.normalize(t.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    private fun texto(t: String) = "\"" + t.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun geoJson(lugares: List<Lugar>) = lugares.joinToString(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}") { l ->
        "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[${l.lng},${l.lat}]}," +
            "\"properties\":{\"name\":${texto(l.nombre)},\"street\":${texto(l.calle)},\"housenumber\":${texto(l.numero)}," +
            "\"district\":${texto(l.colonia)},\"city\":${texto(CIUDAD)}}}"
    }
}
