package com.solsalix.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.solsalix.PHONE
import com.solsalix.SolsalixActivity
import com.solsalix.SolsalixApplication
import com.solsalix.runApp
import com.solsalix.settle
import com.solsalix.tap
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeEntityList
import uniffi.solsalix_ffi.BridgeOverlay
import uniffi.solsalix_ffi.BridgeScreen
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Jobs J7-J17 from the app's start, as a person taps them, with a second device ([peer]) on the
 * same relay stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class GroupJobsTest {
    private val relay = Relay().also { System.setProperty(SolsalixApplication.RELAY_PROPERTY, it.url) }
    private val devices = Devices(relay)
    private val peer = devices.open()

    @After
    fun stop() {
        System.clearProperty(SolsalixApplication.RELAY_PROPERTY)
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        devices.close()
        relay.close()
    }

    private val SolsalixActivity.core: SolsalixBridge get() = (application as SolsalixApplication).bridge

    /** The app started as a phone starts it, its core pointed at this test's relay. */
    private fun runGroups(block: SkikoComposeUiTest.(ActivityController<SolsalixActivity>) -> Unit) = runApp { c ->
        // The Application read the relay setting before this test set it.
        c.get().core.setRelayServerUrl(relay.url)
        block(c)
    }

    /** Both devices poll the relay twice, as their connection loops do, and the screen catches up. */
    private fun SkikoComposeUiTest.exchange(app: SolsalixActivity) {
        repeat(2) { tick(app.core, peer) }
        settle()
    }

    private fun SkikoComposeUiTest.has(tag: String) = onNode(hasTestTag(tag), useUnmergedTree = true).assertExists()
    private fun SkikoComposeUiTest.hasNot(tag: String) = onNode(hasTestTag(tag), useUnmergedTree = true).assertDoesNotExist()
    private fun SkikoComposeUiTest.type(tag: String, text: String) {
        onNode(hasTestTag(tag)).performTextReplacement(text)
        settle()
    }
    private fun SkikoComposeUiTest.hold(tag: String) {
        onNode(hasTestTag(tag), useUnmergedTree = true).performTouchInput { longClick() }
        settle()
    }

    /** Consent, then a new group made on the create screen; the owner's feed is left open. */
    private fun SkikoComposeUiTest.createGroup(name: String, size: Int = 2) {
        if (onAllNodes(hasTestTag("consent_checkbox")).fetchSemanticsNodes().isNotEmpty()) tap("consent_checkbox")
        tap("create_group_button")
        type("group_name_input", name)
        tap("▾")
        onAllNodes(hasText("$size")).onFirst().performClick()
        settle()
        tap("create_submit_button")
    }

    /** The peer joins the app's open group through an invite the app shows. */
    private fun SkikoComposeUiTest.peerJoins(app: SolsalixActivity, slot: Int, nickname: String) {
        tap("slot_empty_$slot")
        val code = app.core.appState().inviteCode!!
        tap("invite_close_button")
        peer.act(BridgeAction.TapJoinGroup, BridgeAction.SubmitJoinByCodeNamed(code, nickname))
        exchange(app)
    }

    /** The app joins [code] on the join screen with [nickname]. */
    private fun SkikoComposeUiTest.joinByCode(app: SolsalixActivity, code: String, nickname: String) {
        if (onAllNodes(hasTestTag("consent_checkbox")).fetchSemanticsNodes().isNotEmpty()) tap("consent_checkbox")
        tap("join_group_button")
        type("invite_code_hidden_input", code)
        type("join_nickname_input", nickname)
        tap("join_submit_button")
        exchange(app)
    }

    @Test
    fun j07CreateGroup() = runGroups { c ->
        tap("consent_checkbox")
        tap("create_group_button")
        type("group_name_input", "Family")
        tap("group_lifetime_option_7d")
        type("seats_code_input", "ABC")
        tap("seats_code_check")
        has("seats_error")
        tap("▾")
        onAllNodes(hasText("3")).onFirst().performClick()
        settle()
        tap("create_submit_button")
        has("group_feed_owner_screen")
        onNode(hasTestTag("group_feed_header_title")).assertTextEquals("Family")
        listOf("slot_creator", "slot_empty_2", "slot_empty_3").forEach { has(it) }
        assertEquals(listOf("Family"), c.get().core.appState().groupsList)
    }

    @Test
    fun j08EditGroup() = runGroups {
        createGroup("Family")
        tap("group_settings_button")
        has("group_lifetime_countdown")
        type("group_name_input", "Kin")
        tap("create_submit_button")
        onNode(hasTestTag("group_feed_header_title")).assertTextEquals("Kin")
    }

    @Test
    fun j09Invite() = runGroups { c ->
        createGroup("Family")
        tap("slot_empty_2")
        val code = c.get().core.appState().inviteCode!!
        onNode(hasTestTag("invite_text_code"), useUnmergedTree = true).assertTextEquals(code)
        has("invite_qr_image")
        val timer = onNode(hasTestTag("invite_timer"), useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertTrue(timer, Regex("(10:00|09:5\\d)").containsMatchIn(timer))
        tap("invite_save_button")
        val share = shadowOf(c.get()).nextStartedActivity
        assertEquals(code, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap("invite_close_button")
        hasNot("invite_overlay")
    }

    @Test
    fun j10JoinByTypedCode() = runGroups { c ->
        peer.createGroup("Family")
        val code = peer.act(BridgeAction.GenerateGroupInvite).inviteCode!!
        joinByCode(c.get(), code.lowercase(), "Ann")
        has("group_feed_member_screen")
        onNode(hasTestTag("group_feed_header_title")).assertTextEquals("Family")
        assertEquals(listOf(null, "Ann"), peer.participantsOfActiveEntity().map { it.displayName })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j11JoinByQrFromPictureAndCamera() = runGroups { c ->
        peer.createGroup("Family")
        val code = peer.act(BridgeAction.GenerateGroupInvite).inviteCode!!
        val picture = qrPicture(peer.inviteQrMatrixForCode(code)!!)
        tap("consent_checkbox")
        tap("join_group_button")
        // From a picture: the photo picker answers with the QR image.
        tap("qr_from_picture_button")
        val picker = shadowOf(c.get()).nextStartedActivityForResult
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        settle()
        onNode(hasTestTag("invite_code_hidden_input")).assertTextEquals(code)
        // From the camera, once allowed: its frames show the same picture.
        type("invite_code_hidden_input", "")
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, picture.path)
        tap("qr_scanner_window")
        val ask = shadowOf(c.get()).nextStartedActivityForResult
        shadowOf(c.get().application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(c.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putExtra(GRANTS, intArrayOf(0)))
        waitUntil(timeoutMillis = 10_000) {
            settle()
            onAllNodes(hasTestTag("qr_scanner_hint"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        onNode(hasTestTag("invite_code_hidden_input")).assertTextEquals(code)
        type("join_nickname_input", "Ann")
        tap("join_submit_button")
        exchange(c.get())
        has("group_feed_member_screen")
    }

    @Test
    fun j12OwnerFeed() = runGroups { c ->
        createGroup("Family")
        peerJoins(c.get(), 2, "Ann")
        onNode(hasText("Ann"), useUnmergedTree = true).assertExists()
        tap("priority_select_checkbox_2")
        assertEquals(listOf<Byte>(2), c.get().core.appState().prioritySelectedSlots.toList())
        hold("slot_occupied_2")
        has("chat_owner_restriction")
        tap("restrict_cancel")
        onNode(hasText("Ann"), useUnmergedTree = true).performClick()
        settle()
        assertEquals(BridgeScreen.CHAT, c.get().core.appState().screen)
        c.get().onBackPressedDispatcher.onBackPressed()
        settle()
        hold("self_slot_name_1")
        has("self_profile_edit_overlay")
    }

    @Test
    fun j13MemberFeed() = runGroups { c ->
        peer.createGroup("Family")
        peer.act(BridgeAction.SetOwnNickname(BridgeEntityList.GROUPS, 0u, "Bob"))
        joinByCode(c.get(), peer.act(BridgeAction.GenerateGroupInvite).inviteCode!!, "Ann")
        has("slot_occupied_1")
        has("slot_self")
        onNode(hasText("Bob"), useUnmergedTree = true).assertExists()
        hold("slot_occupied_1")
        has("chat_personal_mute")
        tap("mute_block_plain")
        assertTrue(c.get().core.appState().restrictionBlockPlain)
        tap("mute_cancel")
        hold("self_slot_avatar_2")
        has("self_avatar_edit_overlay")
    }

    @Test
    fun j14RestrictRemoveAndRemoveTheGroup() = runGroups { c ->
        createGroup("Family")
        peerJoins(c.get(), 2, "Ann")
        hold("slot_occupied_2")
        tap("restrict_block_plain")
        tick(peer)
        assertNotNull(peer.appState().chatBlockRemainingSecs)
        tap("restrict_remove")
        tap("entity_removal_confirm_button")
        has("slot_empty_2")
        tick(peer)
        assertEquals(0u, peer.appState().membershipCount)
        tap("group_menu_button")
        tap("menu_row_groups")
        tap("entity_remove_0")
        assertEquals(BridgeOverlay.REMOVE_GROUP_CONFIRM, c.get().core.appState().overlay)
        tap("entity_removal_confirm_button")
        has("main_screen")
        assertEquals(0u, c.get().core.appState().groupsCount)
    }

    @Test
    fun j15ListsSelectNicknameAndLeave() = runGroups { c ->
        createGroup("Mine")
        peer.createGroup("Family")
        val code = peer.act(BridgeAction.GenerateGroupInvite).inviteCode!!
        tap("group_menu_button")
        tap("menu_row_home")
        joinByCode(c.get(), code, "Ann")
        tap("group_feed_member_back")
        tap("main_menu_button")
        tap("menu_row_groups")
        tap("entity_nickname_0")
        type("entity_nickname_input", "Boss")
        tap("entity_nickname_save")
        tap("entity_select_0")
        onNode(hasTestTag("group_feed_header_title")).assertTextEquals("Mine")
        onNode(hasText("Boss"), useUnmergedTree = true).assertExists()
        tap("group_menu_button")
        tap("menu_row_membership")
        tap("entity_remove_0")
        tap("entity_removal_confirm_button")
        assertEquals(0u, c.get().core.appState().membershipCount)
        exchange(c.get())
        assertEquals(listOf(true, false), peer.participantsOfActiveEntity().map { it.isOccupied })
    }

    @Test
    fun j16ChannelCreateJoinAndBlock() = runGroups { c ->
        tap("consent_checkbox")
        tap("channel_plus_one_button")
        tap("join_create_channel_button")
        has("channel_invite_details")
        type("channel_name_input", "News")
        type("channel_initiator_nickname_input", "Ed")
        val code = c.get().core.appState().inviteCode!!
        tap("invite_save_button")
        assertEquals(BridgeScreen.CHANNEL_CHAT, c.get().core.appState().screen)
        peer.act(BridgeAction.TapChannelPlusOne, BridgeAction.SubmitJoinByCodeNamed(code, "Ann"))
        exchange(c.get())
        assertEquals(BridgeScreen.CHANNEL_CHAT to listOf("News"), peer.appState().let { it.screen to it.channelsList })
        // The follower blocks the channel from its list.
        peer.act(BridgeAction.MenuHome, BridgeAction.OpenChannelsList, BridgeAction.OpenChannelBlock(0u))
        assertEquals(BridgeOverlay.PERSONAL_MUTE, peer.appState().overlay)
        // The owner's block row offers leaving or deleting the channel.
        c.get().onBackPressedDispatcher.onBackPressed()
        settle()
        tap("main_menu_button")
        tap("menu_row_channels")
        tap("entity_block_0")
        has("mute_channel_leave_or_delete")
    }

    @Test
    fun j17ProfileNicknameAndAvatar() = runGroups { c ->
        createGroup("Family")
        peerJoins(c.get(), 2, "Ann")
        hold("self_slot_name_1")
        type("self_profile_nickname_input", "Bob")
        tap("self_profile_nickname_save")
        hold("self_slot_avatar_1")
        tap("avatar_pick_button")
        val picker = shadowOf(c.get()).nextStartedActivityForResult
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo())))
        settle()
        tap("avatar_save_button")
        hasNot("self_avatar_edit_overlay")
        exchange(c.get())
        assertEquals("Bob", peer.participantsOfActiveEntity().first().displayName)
        val rev = peer.avatarRevisionsOfActiveEntity().single()
        val avatar = peer.avatarBytesOfActiveSlot(rev.slotIndex, rev.revision)
        assertTrue(avatar.isNotEmpty() && avatar.size <= 32 * 1024)
        assertTrue(avatar.contentEquals(c.get().core.ownAvatar()))
    }

    /** A 600 x 400 photo for the picker. */
    private fun photo(): File {
        val bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
        return File.createTempFile("photo", ".png").apply {
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            deleteOnExit()
        }
    }

    private companion object {
        const val GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }
}
