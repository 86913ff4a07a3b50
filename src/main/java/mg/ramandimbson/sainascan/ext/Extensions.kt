/*
 * Loads manga-source extensions from APK files and exposes their operations as JSON strings to
 * callers that block until each call finishes. init must run first: it stores the Application,
 * registers the Injekt singletons that extensions resolve, and reloads installed .ext files on a
 * background thread using the signing keys kept in prefs. Installation runs store/fetchStore for
 * the repository index, downloads the APK, copies it read-only into dir, and hands it to load,
 * which checks the feature, library version and signer fingerprint before instantiating classes.
 * Loaded sources live in sources and pkgOf under one lock, while search, details and page calls
 * fill the concurrent "sourceId|url" caches that later calls such as pageImage and downloadJson
 * read.
 */
package mg.ramandimbson.sainascan.ext

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import dalvik.system.DelegateLastClassLoader
import dalvik.system.PathClassLoader
import eu.kanade.tachiyomi.network.JavaScriptEngine
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.network.awaitSuccess
import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.SourceFactory
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import eu.kanade.tachiyomi.source.online.HttpSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.protobuf.ProtoBuf
import nl.adaptivity.xmlutil.serialization.XML
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.addSingleton
import uy.kohesive.injekt.api.addSingletonFactory
import uy.kohesive.injekt.api.get
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds

/**
 * Pont entre l'appli et les extensions Mihon : télécharge l'APK d'une
 * extension, vérifie sa signature contre la clé "signingKey" du dépôt,
 * puis charge ses sources. Les fonctions exposées renvoient du JSON textuel.
 */
object Extensions {

    const val DEFAULT_STORE = "https://raw.githubusercontent.com/keiyoushi/extensions/repo/index.json"

    /**
     * init registers this same instance with Injekt, so extensions share it. ignoreUnknownKeys
     * lets index entries carry fields that this code never reads.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * load rejects any APK whose uses-feature list lacks this name.
     */
    private const val FEATURE = "tachiyomi.extension"
    /**
     * Manifest metadata holding semicolon-separated class names; a leading "." makes a name
     * relative to the package.
     */
    private const val META_CLASS = "tachiyomi.extension.class"
    /**
     * Float metadata with the library version; when it is absent, load falls back to the
     * versionName.
     */
    private const val META_LIB = "tachiyomix.extensionLib"
    /**
     * load only accepts 1.6, compared as a Double after the float-to-text conversion.
     */
    @Suppress("MagicNumber")
    private val SUPPORTED_LIBS = setOf(1.6)

    /** Source id -> instance (extensions chargées). */
    private val sources = linkedMapOf<Long, Source>()

    /** Source id -> nom du paquet d'extension (pour désinstaller proprement). */
    private val pkgOf = HashMap<Long, String>()
    /**
     * Keyed "sourceId|mangaUrl" and filled by searchOneJson and mangaDetailsJson; mangaDetailsJson
     * starts from the cached entry and downloadJson reads its title.
     */
    private val mangas = ConcurrentHashMap<String, SManga>()
    /**
     * Keyed "sourceId|chapterUrl"; mangaDetailsJson fills it and chapterPagesJson reads it, so
     * page lists get the full SChapter rather than a bare URL.
     */
    private val chapters = ConcurrentHashMap<String, SChapter>()
    /**
     * Filled by chapterPagesJson; pageImage indexes into these lists and writes a resolved
     * imageUrl back into the Page objects.
     */
    private val pages = ConcurrentHashMap<String, List<Page>>()
    /**
     * Keeps each chapter list in the order the source returned it, because the indexes passed to
     * downloadJson refer to that order.
     */
    private val mangaChapters = ConcurrentHashMap<String, List<SChapter>>()

    /** État de l'activation groupée, renvoyé par activationJson(). */
    @Volatile internal var activation: JsonObject = buildJsonObject { put("running", false) }

    /** Dernier index de dépôt lu : URL, date de lecture, contenu. */
    private var storeCache: Triple<String, Long, JsonObject>? = null

    /**
     * Any member that touches dir, prefs or the package manager throws before init has assigned
     * this.
     */
    private lateinit var app: Application

    /**
     * Recomputed on every access, and mkdirs runs each time, so the folder is recreated if it was
     * deleted.
     */
    internal val dir: File
        get() = File(app.filesDir, "exts").apply { mkdirs() }
    /**
     * Holds "key:<pkg>" entries with the repository signing key. install writes them, uninstall
     * removes them and init reads them back.
     */
    private val prefs: SharedPreferences
        get() = app.getSharedPreferences("extensions", Context.MODE_PRIVATE)

    @JvmStatic
    fun init(application: Application) {
        app = application
        // Injekt : instances partagées attendues par les extensions.
        Injekt.addSingleton<Application>(application)
        Injekt.addSingleton<Context>(application)
        // The factory returns the shared json, so every Injekt lookup gets the same configuration.
        Injekt.addSingletonFactory { json }
        Injekt.addSingletonFactory { ProtoBuf.Default }
        Injekt.addSingletonFactory { XML.Companion }
        // The factories are called lazily, so the network client and the JS engine are only built
        // when first requested.
        Injekt.addSingletonFactory { NetworkHelper(application) }
        Injekt.addSingletonFactory { JavaScriptEngine(application) }

        // Recharger les extensions déjà installées.
        Thread {
            // listFiles returns null when the folder cannot be read, and then nothing is loaded.
            // Each file loads separately, so one failure is logged and the others still load.
            dir.listFiles { f -> f.name.endsWith(".ext") }?.forEach { apk ->
                runCatching {
                    // install names files "$pkg.ext", so the base name is the package. A file
                    // without a stored key passes null and load rejects it.
                    load(apk, prefs.getString("key:" + apk.nameWithoutExtension, null))
                }.onFailure { Log.e("SainaScan", "Extension ${apk.name} non chargée", it) }
            }
        }.start()
    }

    // ───────── Dépôt ─────────

    /**
     * Télécharge l'index du dépôt Mihon. Cache court (10 min) sur la
     * dernière URL demandée.
     */
    internal suspend fun store(url: String): JsonObject {
        // Only one entry is cached. A hit needs the same URL and an age under 600000 ms, and any
        // other URL refetches and replaces the entry.
        storeCache?.let { (cachedUrl, time, index) ->
            if (cachedUrl == url && System.currentTimeMillis() - time < 10 * 60 * 1000L) return index
        }
        // If fetching fails, the exception propagates and the previous cache entry stays in place.
        val parsed = fetchStore(url)
        storeCache = Triple(url, System.currentTimeMillis(), parsed)
        return parsed
    }

    /**
     * Accepts either the index itself or a file next to it. For ".../repo/repo.json" the fallback
     * is ".../repo/index.json". A response that is not valid JSON throws in parseToJsonElement
     * before any fallback is tried.
     */
    private suspend fun fetchStore(url: String): JsonObject {
        val client = Injekt.get<NetworkHelper>().client
        suspend fun parse(u: String): JsonElement {
            val text = client.newCall(GET(u)).awaitSuccess().body.string()
            return json.parseToJsonElement(text)
        }
        val direct = parse(url) as? JsonObject
        if (direct != null && "extensionList" in direct) return direct
        // Sinon chercher un index.json à côté de l'URL donnée.
        val alt = url.substringBeforeLast('/') + "/index.json"
        // When the URL already ends in "/index.json", alt equals url, so it fails here instead of
        // fetching the same file again.
        require(alt != url) { "Ce n'est pas un dépôt d'extensions Mihon" }
        // jsonObject throws if the fallback response is JSON but not an object.
        val attempt = parse(alt).jsonObject
        require("extensionList" in attempt) { "Ce n'est pas un dépôt d'extensions Mihon" }
        return attempt
    }

    @JvmStatic
    fun storeJson(url: String): String = runBlocking(Dispatchers.IO) {
        val index = store(url)
        // Renommer les clés pour notre format UI ; conserver infos utiles.
        val list = index["extensionList"]!!.jsonObject["extensions"]!!.jsonArray
        val out = buildJsonObject {
            put("name", index["name"]?.jsonPrimitive?.content)
            putJsonArray("extensions") {
                list.forEach { item: JsonElement ->
                    val e = item.jsonObject
                    val pkg = e["packageName"]!!.jsonPrimitive.content
                    addJsonObject {
                        put("name", e["name"]!!.jsonPrimitive.content)
                        put("pkg", pkg)
                        put("version", e["versionName"]?.jsonPrimitive?.content)
                        put("lib", e["extensionLib"]?.jsonPrimitive?.content)
                        // A missing contentWarning becomes "", so nsfw is false unless the text
                        // contains "NSFW".
                        put("nsfw", (e["contentWarning"]?.jsonPrimitive?.content ?: "")
                            .contains("NSFW"))
                        putJsonArray("langs") {
                            // Deduplicates the language values, so sources in en, en and fr give
                            // ["en","fr"].
                            e["sources"]!!.jsonArray.map { it.jsonObject["language"]!! }.distinct()
                                .forEach { add(it) }
                        }
                        // Reflects only whether the file exists in dir, not whether its sources
                        // actually loaded.
                        put("installed", File(dir, "$pkg.ext").exists())
                    }
                }
            }
        }
        out.toString()
    }

    /**
     * Installe une extension : vérifie la signature de l'APK contre celle
     * certifiée par le dépôt, puis charge le code.
     */
    @JvmStatic
    fun install(storeUrl: String, pkg: String): String = runBlocking(Dispatchers.IO) {
        val index = store(storeUrl)
        // Lowercased so it can match the lowercase hex fingerprints that signatures() produces.
        val signingKey = index["signingKey"]!!.jsonPrimitive.content.lowercase()
        val item = index["extensionList"]!!.jsonObject["extensions"]!!.jsonArray
            .map { it.jsonObject }
            .first { it["packageName"]!!.jsonPrimitive.content == pkg }
        val apkUrl = item["resources"]!!.jsonObject["apkUrl"]!!.jsonPrimitive.content

        // fileIn rejects package names such as "../x" that would escape the folder.
        val tmp = fileIn(app.cacheDir, "$pkg.apk")
        val client = Injekt.get<NetworkHelper>().client
        client.newCall(GET(apkUrl)).awaitSuccess().body.byteStream().use { input ->
            tmp.outputStream().use { input.copyTo(it) }
        }
        val target = fileIn(dir, "$pkg.ext")
        // A previous install left the file read-only, so it is made writable before deleting it.
        // copyTo below throws if the target still exists.
        if (target.exists()) {
            target.setWritable(true); target.delete()
        }
        tmp.copyTo(target); tmp.delete()
        target.setReadOnly()
        // The temporary APK is already gone, so a failed load leaves no file. The key is only
        // saved to prefs after a successful load.
        val sources = runCatching { load(target, signingKey) }.getOrElse {
            // Échec du chargement : l'enlever aussitôt.
            target.setWritable(true); target.delete()
            throw it
        }
        prefs.edit().putString("key:$pkg", signingKey).apply()
        buildJsonObject {
            putJsonArray("sources") { sources.forEach { add(it.name) } }
        }.toString()
    }

    /** Fichier `name` placé directement dans `base`, sans sortir de ce dossier. */
    private fun fileIn(base: File, name: String): File {
        val f = File(base, name)
        require(f.canonicalFile.parentFile == base.canonicalFile) { "Nom de paquet invalide : $name" }
        return f
    }

    // ───────── Chargement ─────────

    private fun load(apk: File, trustedKey: String?): List<Source> {
        // GET_SIGNING_CERTIFICATES only exists from Android P, so older versions request only the
        // legacy signatures.
        @Suppress("DEPRECATION")
        val pi = app.packageManager.getPackageArchiveInfo(
            apk.path,
            PackageManager.GET_CONFIGURATIONS or PackageManager.GET_META_DATA or
                PackageManager.GET_SIGNATURES or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0
        ) ?: error("APK illisible")
        // Points the ApplicationInfo at the archive path, so anything that resolves files through
        // it finds the APK.
        val ai = pi.applicationInfo ?: error("APK illisible")
        @Suppress("DEPRECATION")
        ai.sourceDir = apk.path
        @Suppress("DEPRECATION")
        ai.publicSourceDir = apk.path

        // A null reqFeatures counts as not an extension.
        val isExt = pi.reqFeatures?.any { it.name == FEATURE } == true
        require(isExt) { "Ce n'est pas une extension Mihon" }
        val meta = ai.metaData ?: error("Extension sans métadonnées")
        // Passage par le texte : 1.6f devient exactement 1.6.
        val lib = meta.getFloat(META_LIB, 0f).toString().toDouble()
            .let { if (it == 0.0) pi.versionName!!.substringBeforeLast('.').toDouble() else it }
        // In the fallback, a versionName such as "1.4.12" gives 1.4 and is rejected here, while
        // "1.6.3" gives 1.6 and passes.
        require(lib in SUPPORTED_LIBS) { "Format d'extension $lib non pris en charge (1.6 seulement)" }

        // Garde-fou signature.
        val expected = checkNotNull(trustedKey) { "Signature attendue inconnue" }
        // Signer hashes from the package manager and from ApkSignature.fingerprints are merged.
        // The expected key must equal one of them exactly, and the error shows the first 12
        // characters of each.
        val signatures = (signatures(pi) + ApkSignature.fingerprints(apk)).distinct()
        require(expected in signatures) {
            "Signature de l'extension différente de celle du dépôt " +
                "(trouvée : ${signatures.joinToString { it.take(12) }.ifEmpty { "aucune" }})"
        }

        // DelegateLastClassLoader, available from 8.1, searches the APK before the app's loader,
        // while PathClassLoader asks the parent first. Both keep the app loader as parent.
        val loader = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            DelegateLastClassLoader(apk.path, null, app.classLoader)
        } else {
            PathClassLoader(apk.path, null, app.classLoader)
        }
        // For example, ".MySource;com.x.Other" in package "p" gives "p.MySource" and
        // "com.x.Other".
        val classSpecs = meta.getString(META_CLASS).orEmpty()
            .split(";").map { it.trim() }.filter { it.isNotEmpty() }
        val instances = classSpecs.flatMap { spec ->
            val fullName = if (spec.startsWith(".")) pi.packageName + spec else spec
            // initialize=false defers static initialisers until newInstance. Each class needs a
            // no-argument constructor.
            val cls = Class.forName(fullName, false, loader)
            when (val obj = cls.getDeclaredConstructor().newInstance()) {
                is Source -> listOf(obj)
                is SourceFactory -> obj.createSources()
                else -> error("Classe inconnue $fullName")
            }
        }
        // Registration happens only after every class has been instantiated, so any failure above
        // registers nothing. All earlier sources of the package are replaced, so a reinstall drops
        // sources the new version removed.
        synchronized(sources) {
            this.sources.entries.removeAll { pkgOf[it.key] == pi.packageName }
            instances.forEach {
                this.sources[it.id] = it
                // If two packages share a source id, the later load overwrites both the instance
                // and its package mapping.
                pkgOf[it.id] = pi.packageName
            }
        }
        return instances
    }

    /**
     * From P onward, uses apkContentsSigners when there are several signers, otherwise the full
     * certificate history including rotated certificates. Legacy signatures are always added. Each
     * certificate becomes lowercase SHA-256 hex, so byte 0x0A becomes "0a".
     */
    private fun signatures(pi: PackageInfo): List<String> {
        @Suppress("DEPRECATION")
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val s = pi.signingInfo
            if (s == null) null
            else if (s.hasMultipleSigners()) s.apkContentsSigners
            else s.signingCertificateHistory
        } else null
        @Suppress("DEPRECATION")
        val raw = (sigs ?: emptyArray()).toList() + (pi.signatures ?: emptyArray())
        return raw.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    // ───────── Sources ─────────

    @JvmStatic
    fun sourcesJson(): String = buildJsonArray {
        synchronized(sources) {
            sources.values.forEach { s ->
                addJsonObject {
                    // Sources are listed in the map's insertion order, which is load order.
                    put("id", s.id.toString())
                    put("name", s.name)
                    put("lang", (s as? CatalogueSource)?.lang)
                    put("home", (s as? HttpSource)?.baseUrl)
                    put("pkg", pkgOf[s.id])
                }
            }
        }
    }.toString()

    // ───────── Appels réseau (renvoyés en JSON) ─────────

    private fun source(id: String): Source = synchronized(sources) { sources[id.toLong()] }
        ?: error("Source introuvable (extension retirée ?)")

    private fun mangaJson(id: String, m: SManga) = buildJsonObject {
        put("source", id); put("url", m.url); put("title", m.title); put("cover", m.thumbnail_url)
    }

    /** Recherche dans une seule source. */
    @JvmStatic
    fun searchOneJson(id: String, query: String, page: Int): String = runBlocking(Dispatchers.IO) {
        val src = source(id)
        // withTimeoutOrNull returns null after 25 s, and that null is turned into an error.
        val result = withTimeoutOrNull(25.seconds) { fetchSearchOnePage(src, page, query) }
            ?: error("Le site ne répond pas")
        // The results are cached so that mangaDetailsJson can start from the search's SManga.
        result.mangas.forEach { mangas["$id|${it.url}"] = it }
        buildJsonObject {
            putJsonArray("mangas") { result.mangas.forEach { add(mangaJson(id, it)) } }
            put("hasNext", result.hasNextPage)
        }.toString()
    }

    /**
     * Détails + chapitres. Le SManga mis en cache par la recherche sert de
     * point de départ s'il existe.
     */
    @JvmStatic
    fun mangaDetailsJson(id: String, url: String): String = runBlocking(Dispatchers.IO) {
        val src = source(id)
        // Without a cached entry, the source gets a bare SManga that holds only the URL.
        val stored = mangas["$id|$url"] ?: SManga.create().apply { this.url = url }
        val details = withTimeoutOrNull(40.seconds) { fetchMangaUpdate(src, stored) }
            ?: error("Le site ne répond pas")
        val manga = details.manga
        // Keeps the requested URL when the source returns an empty one, so the cache keys below
        // still match, and the search's title when it returns none, for downloadJson().
        if (manga.url.isEmpty()) manga.url = url
        if (manga.title.isEmpty()) manga.title = stored.title
        // The cache is stored under the requested URL, which downloadJson later uses as its key.
        mangas["$id|$url"] = manga
        details.chapters.forEach { chapters["$id|${it.url}"] = it }
        mangaChapters["$id|$url"] = details.chapters
        buildJsonObject {
            put("source", src.name)
            put("title", manga.title)
            put("cover", manga.thumbnail_url ?: stored.thumbnail_url)
            put("author", manga.author)
            put("artist", manga.artist)
            put("description", manga.description)
            put("genre", manga.genre)
            put("status", manga.status)
            // Lien vers la page du site ; ignoré si l'extension échoue.
            put("web", runCatching {
                (src as? HttpSource)?.getMangaUrl(manga)
            }.getOrNull())
            putJsonArray("chapters") {
                details.chapters.forEach { c ->
                    addJsonObject {
                        put("url", c.url)
                        put("name", c.name)
                        put("number", c.chapter_number)
                        put("date", c.date_upload)
                        put("scanlator", c.scanlator)
                        // True when the file that Downloads.file gives for this title and chapter
                        // name already exists.
                        put("downloaded", Downloads.file(manga.title, c.name).exists())
                    }
                }
            }
        }.toString()
    }

    @JvmStatic
    fun chapterPagesJson(id: String, chapterUrl: String): String = runBlocking(Dispatchers.IO) {
        val src = source(id)
        // Falls back to a bare SChapter when mangaDetailsJson has not cached this chapter.
        val chapter = chapters["$id|$chapterUrl"] ?: SChapter.create().apply { url = chapterUrl }
        val list = withTimeoutOrNull(40.seconds) { chapterPageList(src, chapter) }
            ?: error("Le site ne répond pas")
        // Replaces any earlier list, so imageUrl values resolved by pageImage are lost and get
        // resolved again.
        pages["$id|$chapterUrl"] = list
        buildJsonObject {
            put("count", list.size)
        }.toString()
    }

    /** Nombre de pages d'un chapitre (0 si la liste n'a pas pu être lue). */
    fun chapterPageCount(id: String, chapterUrl: String): Int {
        // Refetches the page list on every call, and exceptions from chapterPagesJson propagate.
        // The size is then read from the cache, so an empty list gives 0.
        chapterPagesJson(id, chapterUrl)
        return pages["$id|$chapterUrl"]?.size ?: 0
    }

    /** Octets de l'image d'une page (imageUrl résolue paresseusement). */
    @JvmStatic
    fun pageImage(id: String, chapterUrl: String, index: Int): ByteArray = runBlocking(Dispatchers.IO) {
        val src = source(id) as? HttpSource ?: error("Source sans images")
        // If no list is cached, it is fetched and then read back from the cache.
        val list = pages["$id|$chapterUrl"] ?: run {
            chapterPagesJson(id, chapterUrl)
            pages["$id|$chapterUrl"]!!
        }
        // An index outside the list throws IndexOutOfBoundsException. This call has no timeout,
        // unlike the list fetch.
        val page = list[index]
        // The resolved URL is stored in the cached Page, so later requests for the same page skip
        // this lookup.
        if (page.imageUrl.isNullOrEmpty()) page.imageUrl = src.getImageUrl(page)
        src.getImage(page).body.bytes()
    }

    /** Octets d'une vignette, ou null si la source n'est pas une HttpSource. */
    @JvmStatic
    fun coverBytes(sourceId: Long, url: String): ByteArray? = runBlocking(Dispatchers.IO) {
        // Returns null for an unknown id or a source that is not an HttpSource.
        val src = synchronized(sources) { sources[sourceId] } as? HttpSource ?: return@runBlocking null
        withContext(Dispatchers.IO) { coverBytes(src, url) }
    }

    // ───────── Téléchargements ─────────

    /**
     * Met des chapitres en file de téléchargement. `which` : "all" ou une
     * liste d'index de chapitres séparés par des virgules.
     */
    @JvmStatic
    fun downloadJson(id: String, mangaUrl: String, which: String): String {
        // Requires an earlier mangaDetailsJson call for this manga, which fills both caches read
        // here.
        val all = mangaChapters["$id|$mangaUrl"]
            ?: error("Ouvre d'abord la fiche du manga")
        val title = mangas["$id|$mangaUrl"]?.title?.takeIf { it.isNotEmpty() }
            ?: error("Titre inconnu")
        // With 5 chapters, "0, 2,x,9" keeps indexes 0 and 2: "x" does not parse and 9 is out of
        // range. A repeated index produces two jobs.
        val selected = if (which == "all") all
        else which.split(",").mapNotNull { it.trim().toIntOrNull() }
            .mapNotNull { all.getOrNull(it) }
        // Mis en file dans l'ordre inverse de la liste des chapitres.
        val jobs = selected.reversed().map { c ->
            Downloads.Job(id, title, c.url, c.name)
        }
        return buildJsonObject { put("added", Downloads.enqueue(app, jobs)) }.toString()
    }

    // ───────── Activation groupée (tâche de fond) ─────────

    @JvmStatic
    @Synchronized
    fun activate(storeUrl: String, langs: String, pkgs: String): String {
        // @Synchronized makes this check and the reset below atomic, so two concurrent calls
        // cannot both start a job. While a job runs, the current state is returned unchanged.
        if (activation["running"]?.jsonPrimitive?.content == "true") return activation.toString()
        // "fr, en" becomes {fr, en, all, multi}, so multi-language sources are always included.
        val wanted = langs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .toSet() + setOf("all", "multi")
        val chosen = pkgs.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        activation = buildJsonObject { put("running", true); put("done", 0); put("total", 0) }
        // A failure to start the service is ignored, and the worker thread still runs.
        runCatching { ActivationService.start(app) }
        Thread {
            runBlocking(Dispatchers.IO) {
                // activateJob receives the raw langs string alongside the expanded set and the
                // chosen packages.
                activateJob(storeUrl, chosen, langs, wanted)
            }
        }.start()
        return activation.toString()
    }

    @JvmStatic
    fun activationJson(): String = activation.toString()

    @JvmStatic
    fun uninstall(pkg: String): String {
        synchronized(sources) {
            // filterValues builds a new map, so removing entries from pkgOf while iterating these
            // keys is allowed.
            val ids = pkgOf.filterValues { it == pkg }.keys
            ids.forEach { sources.remove(it); pkgOf.remove(it) }
        }
        // The in-memory sources are already gone when fileIn checks the name, and deleting a
        // missing file does nothing.
        val f = fileIn(dir, "$pkg.ext")
        f.setWritable(true); f.delete()
        prefs.edit().remove("key:$pkg").apply()
        return "{}"
    }

    /** Recherche globale : interroge chaque source en parallèle. */
    @JvmStatic
    fun searchJson(query: String): String = runBlocking {
        // Takes a snapshot under the lock, so the searches run without blocking loads or
        // uninstalls.
        val all = synchronized(sources) { sources.values.toList() }
        val results = all.map { src ->
            async(Dispatchers.IO) {
                searchJsonResult(src, query)
            }
        }
        // Results come back in source order, one element per source, whatever order the searches
        // finish in.
        JsonArray(results.awaitAll()).toString()
    }
}
