package com.solsalix.ui.screens

class GroupFeedMemberItemContentType(
    private val contentType: Function1<MemberParticipant, Any?>,
    private val items: List<MemberParticipant>,
) : (Int) -> Any? {
    /**
     * Maps a list position to that item's content type; an index outside items throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
