// Stand-in for the app's backend server (the real one can't be had here), used by the tests and the
// start command: routes over the stored approved segments, place suggestions (also answering the
// photon geocoder's path from the same place data) and a Cyrillic-to-Latin transliteration that
// stands in for machine translation.
package com.zenmetix.mobilitymap.stubserver

import com.google.gson.JsonElement
import java.util.PriorityQueue
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    /** Points of different segments this close (metres) are joined into one crossing. */
    const val JOIN_M = 15.0
    /** A start or destination farther than this from every usable node is not routed. */
    const val SNAP_M = 300.0
    private val qualityFactor = mapOf(GOOD to 1.0, MEDIUM to 5.0, BAD to 20.0)

    class Suggestion(val lat: Double, val lng: Double, val label: String, val displayLabel: String) {
        fun json() = mapOf("lat" to lat, "lng" to lng, "label" to label, "displayLabel" to displayLabel)
        fun endJson() = mapOf("lat" to lat, "lng" to lng, "label" to label, "shortLabel" to displayLabel)
    }

    private class Edge(val to: Int, val len: Double, val color: String)

    fun distance(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLng = Math.toRadians(bLng - aLng)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLng / 2).let { it * it }
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    /** Places first, then approved segment names; prefix matches before matches inside a word. */
    fun suggest(store: Store, query: String, limit: Int = 6, placesOnly: Boolean = false): List<Suggestion> {
        val q = norm(query)
        if (q.length < 2) return emptyList()
        fun score(term: String): Int? {
            val n = norm(term)
            return when {
                n.startsWith(q) -> 0
                " $n".contains(" $q") -> 1
                n.contains(q) -> 2
                else -> null
            }
        }
        val places = store.places.mapNotNull { p ->
            (listOf(p.name) + p.aliases).mapNotNull(::score).minOrNull()?.let { s ->
                s * 2 to Suggestion(p.lat, p.lng, listOf(p.name, p.street, "Луцьк").filter { it.isNotBlank() }.joinToString(", "), p.name)
            }
        }
        val streets = if (placesOnly) emptyList() else store.segments
            .filter { it.status == "approved" }.distinctBy { it.name }
            .mapNotNull { s ->
                score(s.name)?.let { sc ->
                    val mid = s.points[s.points.size / 2]
                    sc * 2 + 1 to Suggestion(mid[0], mid[1], "${s.name}, Луцьк", s.name)
                }
            }
        return (places + streets).sortedBy { it.first }.map { it.second }.distinctBy { it.label }.take(limit)
    }

    /** GeoJSON as the photon geocoder answers it, from the place data (q may end in ", Lutsk"). */
    fun photon(store: Store, q: String, limit: Int, bbox: String?): Map<String, Any?> {
        val term = q.split(",").map { it.trim() }.firstOrNull { it.isNotEmpty() && norm(it) != "lutsk" } ?: ""
        val box = bbox?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
        val features = suggest(store, term, limit, placesOnly = true)
            .filter { box == null || (it.lng in box[0]..box[2] && it.lat in box[1]..box[3]) }
            .map { s ->
                val place = store.places.first { it.name == s.displayLabel }
                // Unlike photon, whose features carry each result's own city and country along
                // with OSM fields such as osm_id and osm_key, every feature here has the fixed
                // city Луцьк and country Україна and only name and street properties, and only
                // entries of the store's place list can match.
                mapOf(
                    "type" to "Feature",
                    "geometry" to mapOf("type" to "Point", "coordinates" to listOf(s.lng, s.lat)),
                    "properties" to mapOf("name" to place.name, "street" to place.street.ifBlank { null }, "city" to "Луцьк", "country" to "Україна"),
                )
            }
        return mapOf("type" to "FeatureCollection", "features" to features)
    }

    /** POST /api/route: "quality" and "shortest" over the approved segments the flags allow. */
    fun route(store: Store, from: JsonElement?, to: JsonElement?, allowMedium: Boolean, allowBad: Boolean, lang: String): Map<String, Any?> {
        val a = resolve(store, from)
        val b = resolve(store, to)
        val segs = store.segments.filter {
            it.status == "approved" && !it.filled &&
                (it.color == GOOD || (it.color == MEDIUM && allowMedium) || (it.color == BAD && allowBad))
        }
        val nodes = ArrayList<List<Double>>()
        val owner = ArrayList<Int>()
        val adj = ArrayList<MutableList<Edge>>()
        fun link(i: Int, j: Int, color: String) {
            val d = distance(nodes[i][0], nodes[i][1], nodes[j][0], nodes[j][1])
            adj[i] += Edge(j, d, color); adj[j] += Edge(i, d, color)
        }
        segs.forEachIndexed { si, s ->
            s.points.forEachIndexed { k, p ->
                nodes.add(p); owner.add(si); adj.add(mutableListOf())
                if (k > 0) link(nodes.size - 2, nodes.size - 1, s.color)
            }
        }
        for (i in nodes.indices) for (j in i + 1 until nodes.size) {
            if (owner[i] != owner[j] && distance(nodes[i][0], nodes[i][1], nodes[j][0], nodes[j][1]) <= JOIN_M) link(i, j, GOOD)
        }
        fun snap(s: Suggestion) = nodes.indices.minByOrNull { distance(s.lat, s.lng, nodes[it][0], nodes[it][1]) }
            ?.takeIf { distance(s.lat, s.lng, nodes[it][0], nodes[it][1]) <= SNAP_M }

        val routes = listOf("quality", "shortest").map { id ->
            fun none(key: String) = mapOf("id" to id, "found" to false, "message" to store.text(key, lang), "path" to emptyList<Any>())
            if (a == null || b == null) return@map none("route_place_not_found")
            val start = snap(a)
            val goal = snap(b)
            if (start == null || goal == null) return@map none("route_no_street_near")
            if (start == goal) return@map none("route_same_place")
            val weight: (Edge) -> Double = if (id == "quality") { e -> e.len * qualityFactor.getValue(e.color) } else { e -> e.len }
            val edges = shortestPath(adj, start, goal, weight)
                ?: return@map none("route_none")
            val path = mutableListOf(nodes[start])
            val metres = mutableMapOf(GOOD to 0.0, MEDIUM to 0.0, BAD to 0.0)
            for (e in edges) {
                if (nodes[e.to] != path.last()) path += nodes[e.to]
                metres[e.color] = metres.getValue(e.color) + e.len
            }
            val good = metres.getValue(GOOD).roundToInt()
            val medium = metres.getValue(MEDIUM).roundToInt()
            val bad = metres.getValue(BAD).roundToInt()
            mapOf(
                "id" to id, "found" to true, "path" to path,
                "breakdown" to mapOf("goodM" to good, "mediumM" to medium, "badM" to bad, "totalM" to good + medium + bad),
            )
        }
        return mapOf("from" to a?.endJson(), "to" to b?.endJson(), "routes" to routes)
    }

    private fun shortestPath(adj: List<List<Edge>>, start: Int, goal: Int, weight: (Edge) -> Double): List<Edge>? {
        val dist = DoubleArray(adj.size) { Double.MAX_VALUE }
        val via = arrayOfNulls<Pair<Int, Edge>>(adj.size)
        val queue = PriorityQueue<Pair<Double, Int>>(compareBy { it.first })
        dist[start] = 0.0
        queue += 0.0 to start
        while (queue.isNotEmpty()) {
            val (d, n) = queue.poll()
            if (n == goal) break
            if (d > dist[n]) continue
            for (e in adj[n]) {
                val nd = d + weight(e)
                if (nd < dist[e.to]) { dist[e.to] = nd; via[e.to] = n to e; queue += nd to e.to }
            }
        }
        if (dist[goal] == Double.MAX_VALUE) return null
        val out = ArrayList<Edge>()
        var n = goal
        while (n != start) { val (p, e) = via[n]!!; out += e; n = p }
        return out.reversed()
    }

    /** A point {lat, lng, label?} as given, or text resolved like the first suggestion. */
    private fun resolve(store: Store, el: JsonElement?): Suggestion? {
        if (el == null || el.isJsonNull) return null
        if (el.isJsonPrimitive) return suggest(store, el.asString, 1).firstOrNull()
        val o = el.asJsonObject
        val lat = o["lat"]?.asDouble ?: return null
        val lng = o["lng"]?.asDouble ?: return null
        val label = o["label"]?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            ?: store.places.filter { distance(lat, lng, it.lat, it.lng) <= 300 }.minByOrNull { distance(lat, lng, it.lat, it.lng) }?.name
            ?: String.format(java.util.Locale.US, "%.5f, %.5f", lat, lng)
        return Suggestion(lat, lng, label, label.substringBefore(",").trim())
    }

    private val latin = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "h", 'ґ' to "g", 'д' to "d", 'е' to "e", 'є' to "ie",
        'ж' to "zh", 'з' to "z", 'и' to "y", 'і' to "i", 'ї' to "i", 'й' to "i", 'к' to "k", 'л' to "l",
        'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ь' to "", 'ю' to "iu",
        'я' to "ia", 'ё' to "io", 'ъ' to "", 'ы' to "y", 'э' to "e",
    )
    private val wordInitial = mapOf('є' to "ye", 'ї' to "yi", 'й' to "y", 'ю' to "yu", 'я' to "ya")

    /** Ukrainian (and Russian) letters to Latin ones; everything else is kept. */
    fun translit(text: String): String = buildString {
        text.forEachIndexed { i, ch ->
            val lower = ch.lowercaseChar()
            val prev = text.getOrNull(i - 1)?.lowercaseChar()
            val mapped = when {
                ch in "'’ʼ" && prev in latin.keys -> ""
                prev == null || (!prev.isLetter() && prev !in "'’ʼ") -> wordInitial[lower] ?: latin[lower]
                else -> latin[lower]
            }
            when {
                mapped == null -> append(ch)
                ch.isUpperCase() -> append(mapped.replaceFirstChar { it.uppercaseChar() })
                else -> append(mapped)
            }
        }
    }

    /** Lower-case Latin letters and digits only, so "Вокзал", "vokzal" and "VOKZAL" compare equal. */
    private fun norm(s: String) = translit(s.lowercase()).replace(Regex("[^a-z0-9]+"), " ").trim()
}
