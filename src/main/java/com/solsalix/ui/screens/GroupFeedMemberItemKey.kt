package com.solsalix.ui.screens

class GroupFeedMemberItemKey(
    private val key: Function1<MemberParticipant, Any>,
    private val items: List<MemberParticipant>,
) : (Int) -> Any {
    /**
     * Maps a list position to the key of the item there; an index outside items throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
