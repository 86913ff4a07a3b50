package mg.ramandimbson.sainascan.ext

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.awaitSuccess
import eu.kanade.tachiyomi.source.online.HttpSource

/** Téléchargement des octets de la couverture depuis l'hôte de la source. */
internal suspend fun coverBytes(source: HttpSource, url: String): ByteArray =
    source.client.newCall(GET(url, source.headers)).awaitSuccess().body.bytes()
