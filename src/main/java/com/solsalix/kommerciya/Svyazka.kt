package com.solsalix.kommerciya

/** How complete a link is: whole, only the id, only the key, none, or unavailable. */
enum class Svyazka { Celaya, TolkoId, TolkoKlyuch, Net, Nedostupna }
