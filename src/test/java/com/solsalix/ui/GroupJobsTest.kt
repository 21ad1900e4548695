/*
 * Drives the app under Robolectric and the Compose UI test on a phone configuration, with a relay
 * process and a second core, the peer, as the other party. Each test enters through runGroups,
 * which points the app's core at the relay and gives consent. It then taps, holds and types by
 * test tag, and checks both the screen and the core's appState. The peer is driven straight
 * through bridge actions. exchange() makes both cores poll the relay, so what one side sends has
 * reached the other before the next check. The fields are built anew for each test instance, and
 * stop() tears them down after each test.
 */
package com.solsalix.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.solsalix.PHONE
import com.solsalix.SolsalixActivity
import com.solsalix.SolsalixApplication
import com.solsalix.runApp
import com.solsalix.hold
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
import org.robolectric.annotation.Config
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeEntityList
import uniffi.solsalix_ffi.BridgeOverlay
import uniffi.solsalix_ffi.BridgeScreen
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * The jobs of groups, channels and the own profile from the app's start, as a person taps them, with a second device ([peer]) on the
 * same relay stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class GroupJobsTest {
    /**
     * JUnit builds a new instance for each test, so every test starts its own relay and publishes
     * its URL in the system property before the app starts.
     */
    private val relay = Relay().also { System.setProperty(SolsalixApplication.RELAY_PROPERTY, it.url) }
    private val devices = Devices(relay)
    /**
     * The peer gets a fresh temporary folder and gives consent inside Devices.open, so it can act
     * at once without any screen.
     */
    private val peer = devices.open()

    @After
    fun stop() {
        // Both properties are cleared so that a later test's app starts neither with this relay's
        // URL nor with this test's camera picture.
        System.clearProperty(SolsalixApplication.RELAY_PROPERTY)
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        // Closing devices also deletes their data folders; the relay process is destroyed and
        // waited for last.
        devices.close()
        relay.close()
    }

    /**
     * Set only inside runGroups; reading it or core before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: SolsalixActivity
    /**
     * Read again from the application on every access, so it always follows the app that runGroups
     * last started.
     */
    private val core: SolsalixBridge get() = (app.application as SolsalixApplication).bridge

    /** The app started as a phone starts it, its core pointed at this test's relay, consent given. */
    private fun runGroups(block: SkikoComposeUiTest.() -> Unit) = runApp { c ->
        app = c.get()
        // The Application read the relay setting before this test set it.
        core.setRelayServerUrl(relay.url)
        tap("consent_checkbox")
        block()
    }

    /** Both devices poll the relay twice, as their connection loops do, and the screen catches up. */
    private fun SkikoComposeUiTest.exchange() {
        // Each round polls the core first and then the peer, so something the peer sends during
        // the first round can still be read by the core in the second.
        repeat(2) { tick(core, peer) }
        settle()
    }

    private fun SkikoComposeUiTest.taps(vararg tags: String) = tags.forEach { tap(it) }

    /** Something on the screen carries [tag] as its test tag or its text. */
    private fun SkikoComposeUiTest.has(tag: String) = onAllNodes(hasTestTag(tag) or hasText(tag), useUnmergedTree = true).onFirst().assertExists()
    /**
     * onNode needs exactly one match, so this fails when no header title is shown and also when
     * more than one is.
     */
    private fun SkikoComposeUiTest.title(name: String) = onNode(hasTestTag("group_feed_header_title")).assertTextEquals(name)
    /**
     * Unlike has, this looks only at test tags, not at text, and asserts that no such node exists
     * in the unmerged tree.
     */
    private fun SkikoComposeUiTest.hasNot(tag: String) = onNode(hasTestTag(tag), useUnmergedTree = true).assertDoesNotExist()
    private fun SkikoComposeUiTest.type(tag: String, text: String) {
        // The whole content of the field is replaced, so an empty string clears it, as the camera
        // test does before scanning.
        onNode(hasTestTag(tag)).performTextReplacement(text)
        settle()
    }

    /** A new group made on the create screen ([extra] taps more on it); the owner's feed is left open. */
    private fun SkikoComposeUiTest.createGroup(name: String, size: Int = 2, extra: () -> Unit = {}) {
        tap("create_group_button")
        type("group_name_input", name)
        // The extra taps run after the name is typed and before the size is chosen.
        extra()
        // The size dropdown is opened by its arrow glyph, and the next line picks the first node
        // whose text is the size, for example "3" for size 3.
        tap("▾")
        onAllNodes(hasText("$size")).onFirst().performClick()
        settle()
        tap("create_submit_button")
    }

    /** The file picker the app opened answers with [file]. */
    private fun SkikoComposeUiTest.pick(file: File) {
        // This takes the activity the app last started for a result; it must be called after the
        // app opened the picker, or there is nothing to answer.
        val picker = shadowOf(app).nextStartedActivityForResult
        // The reply carries a file URI as its data, which is what the picker's result handler
        // reads.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /** The peer's new group "Family" and a code inviting into it. */
    private fun peerInvite(): String {
        peer.createGroup("Family")
        // The !! throws if the peer's core gave no code, for example when no slot is free.
        return peer.act(BridgeAction.GenerateGroupInvite).inviteCode!!
    }

    /** The peer joins the app's open group as "Ann" through the invite the app shows for slot 2. */
    private fun SkikoComposeUiTest.peerJoins() {
        tap("slot_empty_2")
        // The code is read from the core while the invite overlay is still open, and the overlay
        // is closed before the peer uses it.
        val code = core.appState().inviteCode!!
        tap("invite_close_button")
        peer.act(BridgeAction.TapJoinGroup, BridgeAction.SubmitJoinByCodeNamed(code, "Ann"))
        // One exchange carries the peer's join request to the owner and the owner's answer back.
        exchange()
    }

    /** The app joins [code] on the join screen with [nickname]. */
    private fun SkikoComposeUiTest.joinByCode(code: String, nickname: String) {
        tap("join_group_button")
        type("invite_code_hidden_input", code)
        type("join_nickname_input", nickname)
        tap("join_submit_button")
        exchange()
    }

    @Test
    fun newGroup() = runGroups {
        createGroup("Family", 3) {
            tap("group_lifetime_option_7d")
            // "ABC" is a seats code the check rejects; the error must show, yet creation still
            // goes on after the size is chosen.
            type("seats_code_input", "ABC")
            tap("seats_code_check")
            has("seats_error")
        }
        has("group_feed_owner_screen")
        title("Family")
        // With size 3 the feed shows the creator's slot plus the empty slots 2 and 3.
        listOf("slot_creator", "slot_empty_2", "slot_empty_3").forEach { has(it) }
        assertEquals(listOf("Family"), core.appState().groupsList)
    }

    @Test
    fun editGroup() = runGroups {
        createGroup("Family")
        // Settings reopens the create form for the existing group, with the same name input and
        // submit button, and adds a lifetime countdown.
        tap("group_settings_button")
        has("group_lifetime_countdown")
        type("group_name_input", "Kin")
        tap("create_submit_button")
        title("Kin")
    }

    @Test
    fun invite() = runGroups {
        createGroup("Family")
        tap("slot_empty_2")
        val code = core.appState().inviteCode!!
        onNode(hasTestTag("invite_text_code"), useUnmergedTree = true).assertTextEquals(code)
        has("invite_qr_image")
        val timer = onNode(hasTestTag("invite_timer"), useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The regex accepts 10:00 or 09:50 to 09:59, so up to ten seconds may pass between the
        // code being made and this check.
        assertTrue(timer, Regex("(10:00|09:5\\d)").containsMatchIn(timer))
        tap("invite_save_button")
        // Saving starts a chooser; the code travels as EXTRA_TEXT of the Intent wrapped in the
        // chooser's EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(code, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap("invite_close_button")
        hasNot("invite_overlay")
    }

    @Test
    fun joinByTypedCode() = runGroups {
        val code = peerInvite()
        // The code is typed in lower case, so the join passes only if the code is accepted
        // regardless of case.
        joinByCode(code.lowercase(), "Ann")
        has("group_feed_member_screen")
        title("Family")
        // On the peer, slot 1 is the owner, who has no display name set, and slot 2 is the app's
        // user, "Ann".
        assertEquals(listOf(null, "Ann"), peer.participantsOfActiveEntity().map { it.displayName })
    }

    @Test
    fun joinByQrFromPictureAndCamera() = runGroups {
        val code = peerInvite()
        val picture = qrPicture(peer.inviteQrMatrixForCode(code)!!)
        tap("join_group_button")
        // From a picture: the photo picker answers with the QR image.
        tap("qr_from_picture_button")
        pick(picture)
        // The QR picture is decoded into the hidden code field, which holds exactly the invite
        // code.
        onNode(hasTestTag("invite_code_hidden_input")).assertTextEquals(code)
        // From the camera, once allowed: its frames show the same picture.
        type("invite_code_hidden_input", "")
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, picture.path)
        tap("qr_scanner_window")
        // The scanner's tap asks for the camera permission through an activity result; the
        // permission is granted and then reported as granted.
        val ask = shadowOf(app).nextStartedActivityForResult
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putExtra(GRANTS, intArrayOf(0)))
        // The camera result arrives asynchronously, so the test settles and looks again for the
        // hint for up to ten seconds.
        waitUntil(timeoutMillis = 10_000) {
            settle()
            onAllNodes(hasTestTag("qr_scanner_hint"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        onNode(hasTestTag("invite_code_hidden_input")).assertTextEquals(code)
        type("join_nickname_input", "Ann")
        tap("join_submit_button")
        exchange()
        has("group_feed_member_screen")
    }

    @Test
    fun ownerFeed() = runGroups {
        createGroup("Family")
        peerJoins()
        has("Ann")
        // Slot 1 is the owner, so this is Ann's message to the owner, and the owner's feed then
        // marks slot 2 unread.
        peer.act(BridgeAction.SendMessage(1u, "hi"))
        exchange()
        has("unread_dot_2")
        tap("priority_select_checkbox_2")
        // The selection shows up in the core as slot number 2 stored as a Byte.
        assertEquals(listOf<Byte>(2), core.appState().prioritySelectedSlots.toList())
        // A long press on a member's slot opens the owner's restriction panel; cancelling closes
        // it before the chat is opened by Ann's name.
        hold("slot_occupied_2")
        has("chat_owner_restriction")
        tap("restrict_cancel")
        onNode(hasText("Ann"), useUnmergedTree = true).performClick()
        settle()
        assertEquals(BridgeScreen.CHAT, core.appState().screen)
    }

    @Test
    fun memberFeed() = runGroups {
        peer.createGroup("Family")
        // The owner's nickname is set on its group entry 0 before the invite, so the joining app
        // sees "Bob" in slot 1.
        peer.act(BridgeAction.SetOwnNickname(BridgeEntityList.GROUPS, 0u, "Bob"))
        joinByCode(peer.act(BridgeAction.GenerateGroupInvite).inviteCode!!, "Ann")
        has("slot_occupied_1")
        has("slot_self")
        has("Bob")
        hold("slot_occupied_1")
        // A member's long press on another slot gives the personal mute panel, not the owner's
        // restriction panel.
        has("chat_personal_mute")
        tap("mute_block_plain")
        assertTrue(core.appState().restrictionBlockPlain)
        tap("mute_cancel")
        // The app joined into slot 2, so its own avatar is held there.
        hold("self_slot_avatar_2")
        has("self_avatar_edit_overlay")
    }

    @Test
    fun restrictRemoveAndRemoveTheGroup() = runGroups {
        createGroup("Family")
        peerJoins()
        hold("slot_occupied_2")
        tap("restrict_block_plain")
        tick(peer)
        // With no scope chosen it is "only for me": the member's chat with the owner pauses.
        assertNotNull(peer.act(BridgeAction.TapParticipant(1u)).chatBlockRemainingSecs)
        // Removing a member takes a second tap on the confirm button; after it, slot 2 is empty
        // again.
        taps("restrict_remove", "entity_removal_confirm_button")
        has("slot_empty_2")
        tick(peer)
        // After one poll the peer no longer counts the group among its memberships.
        assertEquals(0u, peer.appState().membershipCount)
        taps("group_menu_button", "menu_row_groups", "entity_remove_0")
        // Removing one's own group from the groups list first opens a confirm overlay and removes
        // nothing yet.
        assertEquals(BridgeOverlay.REMOVE_GROUP_CONFIRM, core.appState().overlay)
        tap("entity_removal_confirm_button")
        has("main_screen")
        // Once the group is removed, the core holds no groups and the app is back on the main
        // screen.
        assertEquals(0u, core.appState().groupsCount)
    }

    @Test
    fun listsSelectNicknameAndLeave() = runGroups {
        createGroup("Mine")
        val code = peerInvite()
        taps("group_menu_button", "menu_row_home")
        joinByCode(code, "Ann")
        // Entry 0 of the groups list is the app's own group "Mine", as the title after selecting
        // it shows, so "Boss" becomes the app's nickname there.
        taps("group_feed_member_back", "main_menu_button", "menu_row_groups", "entity_nickname_0")
        type("entity_nickname_input", "Boss")
        taps("entity_nickname_save", "entity_select_0")
        title("Mine")
        has("Boss")
        // Entry 0 of the membership list is the peer's "Family", which the app leaves here.
        taps("group_menu_button", "menu_row_membership", "entity_remove_0", "entity_removal_confirm_button")
        assertEquals(0u, core.appState().membershipCount)
        exchange()
        // Once the leave has been exchanged, the peer's group shows slot 1 occupied by the owner
        // and slot 2 free again.
        assertEquals(listOf(true, false), peer.participantsOfActiveEntity().map { it.isOccupied })
    }

    @Test
    fun channelCreateJoinAndBlock() = runGroups {
        taps("channel_plus_one_button", "join_create_channel_button")
        has("channel_invite_details")
        type("channel_name_input", "News")
        type("channel_initiator_nickname_input", "Ed")
        // The code is read before saving, while the invite details are still shown.
        val code = core.appState().inviteCode!!
        tap("invite_save_button")
        assertEquals(BridgeScreen.CHANNEL_CHAT, core.appState().screen)
        peer.act(BridgeAction.TapChannelPlusOne, BridgeAction.SubmitJoinByCodeNamed(code, "Ann"))
        exchange()
        // The follower lands in the channel chat, and its channel list holds just "News".
        assertEquals(BridgeScreen.CHANNEL_CHAT to listOf("News"), peer.appState().let { it.screen to it.channelsList })
        // The follower blocks the channel from its list.
        peer.act(BridgeAction.MenuHome, BridgeAction.OpenChannelsList, BridgeAction.OpenChannelBlock(0u))
        assertEquals(BridgeOverlay.PERSONAL_MUTE, peer.appState().overlay)
        // The owner's block row offers leaving or deleting the channel.
        app.onBackPressedDispatcher.onBackPressed()
        settle()
        taps("main_menu_button", "menu_row_channels", "entity_block_0")
        has("mute_channel_leave_or_delete")
    }

    @Test
    fun profileNicknameAndAvatar() = runGroups {
        createGroup("Family")
        peerJoins()
        // The app is the group's owner, so its own name is in slot 1.
        hold("self_slot_name_1")
        type("self_profile_nickname_input", "Bob")
        // A tap on the panel's edge, inside its padding, keeps the panel and the typed nick.
        onNode(hasTestTag("self_profile_edit_overlay"), true).performTouchInput { click(Offset(-4f, centerY)) }
        settle()
        tap("self_profile_nickname_save")
        hold("self_slot_avatar_1")
        tap("avatar_pick_button")
        // A 600 x 400 picture is picked, and the avatar saved from it must still fit the 32 KiB
        // bound checked below.
        pick(photo())
        tap("avatar_save_button")
        hasNot("self_avatar_edit_overlay")
        exchange()
        assertEquals("Bob", peer.participantsOfActiveEntity().first().displayName)
        // single() fails unless the peer has exactly one avatar revision for the group.
        val rev = peer.avatarRevisionsOfActiveEntity().single()
        val avatar = peer.avatarBytesOfActiveSlot(rev.slotIndex, rev.revision)
        assertTrue(avatar.isNotEmpty() && avatar.size <= 32 * 1024)
        // The peer must hold byte for byte the avatar the app's core keeps as its own.
        assertTrue(avatar.contentEquals(core.ownAvatar()))
    }

    /** A 600 x 400 photo for the picker. */
    private fun photo(): File {
        // A bitmap of one solid colour; PNG is lossless, so Android ignores the quality argument
        // 100.
        val bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
        return File.createTempFile("photo", ".png").apply {
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            deleteOnExit()
        }
    }

    private companion object {
        /**
         * This is the extra key RequestMultiplePermissions reads grant results from; 0 is
         * PackageManager.PERMISSION_GRANTED, one entry per requested permission.
         */
        const val GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }
}
