/*
 * Delegates to the application's prochitatPokupki with true, returning a purchases list paired
 * with a flag.
 */
package com.solsalix.ui.overlays

import com.solsalix.SolsalixApplication
import com.solsalix.kommerciya.Pokupki

internal suspend fun snapshotPurchases(app: SolsalixApplication): Pair<List<Pokupki.Purchase>, Boolean> =
    app.prochitatPokupki(true)
