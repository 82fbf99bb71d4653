/*
 * Shows a voice chat room for the session held by ChatService: a sorted user list, a text history,
 * and talk, mute and unmute buttons whose visibility follows the room's speaking state. The screen
 * binds to the service in onStart and drops it in onStop. Once connected, it registers for room
 * changes and takes the service's chatClient as its room. It then gets that room's events through
 * ChatRoom.ChatRoomListener. Each event rebuilds the user list, adds to the history or speaks an
 * accessibility announcement, and two saved switches gate the announcements.
 */
package com.miteto.iblink

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import app.billing.ActivityClickListener
import app.billing.AnnounceComeAndGoClickListener
import app.billing.AnnounceTextMessagesClickListener
import app.billing.ChatActionClickListener
import app.billing.ChatPushToTalkListener
import app.billing.ConfirmDialogClickListener
import app.billing.EditorActionListener
import app.chat.ChatRoom
import app.chat.UserTalkComparator
import app.session.TeamTalkSession
import androidx.appcompat.app.AppCompatActivity
import java.util.Collections

class ChatActivity : AppCompatActivity(), ServiceConnection, ChatService.RoomChangeListener, ChatRoom.ChatRoomListener {
    lateinit var preferences: SharedPreferences
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var talkButton: Button
    private lateinit var muteButton: Button
    private lateinit var unmuteButton: Button
    private lateinit var chatHistoryView: ListView
    private lateinit var userListView: ListView
    lateinit var messageEdit: EditText
    private val userItems= mutableListOf<String>()
    private val historyItems= mutableListOf<String>()
    private lateinit var userAdapter: ArrayAdapter<String>
    private lateinit var historyAdapter: ArrayAdapter<String>
    private var chatService: ChatService? = null
    @JvmField var chatRoom: ChatRoom? = null
    @JvmField val handler= Handler()
    /**
     * Speaks text through any running accessibility service, such as a screen reader, as an
     * announcement event whose source is the given view.
     */
    fun announce(view: View, text:String) {
        val event= AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        event.packageName= packageName
        event.className = "com.miteto.iblink.ChatActivity"
        event.setSource(view, View.NO_ID);
        event.text.add(text)
        val manager= getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        try {
            manager.sendAccessibilityEvent(event)
        } catch (e: IllegalStateException) {
// Accessibility is off.
        }
    }
    /**
     * Moves this listener from the old room to the new one, so events from a previous room stop
     * arriving. Passing the current room returns at once with no refresh. A null room keeps the
     * old title and hides the buttons.
     */
    fun setChatRoom(room: ChatRoom?) {
        if (room== chatRoom) return
        chatRoom?.removeListener(this)
        chatRoom= room
        chatRoom?.addListener(this)
        if (room!= null) {
            setTitle(room.roomName)
        }
        updateButtons()
        refreshUserList()
    }
    /**
     * Looks up the resource id in the application's soundIds to get the pool's sound id, and plays
     * it once at full volume and normal rate. A missing entry throws.
     */
    fun playSound(i: Int) {
        val app= application as MyApplication
        val id= app.soundIds[i]!!.toInt()
        app.soundPool!!.play(id, 1F, 1F, 0, 0, 1F)
    }
    /**
     * Rebuilds the list text from scratch. With no room, or a room that is not open, the list is
     * left empty.
     */
    fun refreshUserList() {
        userItems.clear()
        if (chatRoom!= null&& chatRoom!!.isOpen()) {
            val list= mutableListOf<ChatRoom.ChatRoomUser>()
            for (user in chatRoom!!.users) {
                list.add(user)
            }
            // The room's users are copied first, so sorting with UserTalkComparator reorders only
            // this copy.
            Collections.sort(list, UserTalkComparator())
            for (user in list) {
                var text= user.getDisplayName()
                // Talking marks appear only in rooms that are not full duplex; for a talking user
                // Ann this gives "Ann (talking)".
                if (!chatRoom!!.isFullDuplex()&& user.isTalking) text+= " (talking)"
                userItems.add(text)
            }
        }
        userAdapter.notifyDataSetChanged()
    }
    /**
     * While a room is open exactly one button shows: talk when not speaking, mute when speaking
     * and transmitting, unmute when speaking without transmitting. With no open room all three are
     * hidden.
     */
    fun updateButtons() {
        if (chatRoom== null|| !chatRoom!!.isOpen()) {
            talkButton.visibility= View.GONE
            muteButton.visibility= View.GONE
            unmuteButton.visibility= View.GONE
            return
        }
        talkButton.visibility= if (chatRoom!!.isSpeaking()) View.GONE else View.VISIBLE
        muteButton.visibility= if (chatRoom!!.isSpeaking()&& chatRoom!!.isTransmitting()) View.VISIBLE else View.GONE
        unmuteButton.visibility= if (chatRoom!!.isSpeaking()&& !chatRoom!!.isTransmitting()) View.VISIBLE else View.GONE
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences= getSharedPreferences("chat", MODE_PRIVATE)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The proximity wake lock turns the screen off while the sensor is covered; it is held
        // from creation until onDestroy releases it.
        wakeLock= powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SeroChat");
        wakeLock.acquire()
        setContentView(R.layout.activity_chat)
        talkButton= findViewById<Button>(R.id.btnTalk)
        talkButton.setOnTouchListener(ChatPushToTalkListener(this))
        muteButton= findViewById<Button>(R.id.btnMute)
        muteButton.setOnClickListener(ChatActionClickListener(this, 0))
        unmuteButton= findViewById<Button>(R.id.btnUnmute)
        unmuteButton.setOnClickListener(ActivityClickListener(this, 0))
        userListView= findViewById<ListView>(R.id.userListView)
        userAdapter= ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, userItems)
        userListView.setAdapter(userAdapter)
        chatHistoryView= findViewById<ListView>(R.id.textChatHistoryView)
        historyAdapter= ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, historyItems)
        chatHistoryView.setAdapter(historyAdapter)
        messageEdit= findViewById<EditText>(R.id.textMessageEdit)
        messageEdit.setOnClickListener(ChatActionClickListener(this, 1))
        messageEdit.setOnEditorActionListener(EditorActionListener(this, 0))
        val announceComeAndGoSwitch= findViewById<Switch>(R.id.announceComeAndGoSwitch)
        // Both switches start from saved values that default to true. The same keys are read again
        // on every message, join and leave, so a value stored later takes effect without
        // recreating the screen.
        announceComeAndGoSwitch.isChecked= preferences.getBoolean("announceComeAndGo", true)
        announceComeAndGoSwitch.setOnClickListener(AnnounceComeAndGoClickListener(this, announceComeAndGoSwitch))
        val announceTextMessagesSwitch= findViewById<Switch>(R.id.announceTextMessagesSwitch)
        announceTextMessagesSwitch.isChecked= preferences.getBoolean("announceTextMessages", true)
        announceTextMessagesSwitch.setOnClickListener(AnnounceTextMessagesClickListener(this, announceTextMessagesSwitch))
    }
    override fun onDestroy() {
        wakeLock.release()
        chatRoom?.removeListener(this)
        super.onDestroy()
    }
    override fun onMessage(message: TeamTalkSession.ChatMessage) {
        val sender= message.sender
        val text= sender.getDisplayName()+": "+message.getMessageText()
        historyItems.add(text)
        historyAdapter.notifyDataSetChanged()
        // The scroll is posted so it runs after the list has taken in the new item; with three
        // history entries it selects index 2, the newest.
        chatHistoryView.post((fun() { chatHistoryView.setSelection(historyAdapter.getCount()- 1) }))
        if (preferences.getBoolean("announceTextMessages", true)) {
            announce(chatHistoryView, sender.getDisplayName()+": "+message.getMessageText())
        }
    }
    override fun onRoomChanged(service: ChatService) {
        setChatRoom(service.chatClient)
    }
    /**
     * Registers for room changes and adopts the service's current session. setChatRoom returns
     * early when the room is unchanged, so the buttons and user list are also refreshed here
     * explicitly.
     */
    override fun onServiceConnected(classname: ComponentName, obj: IBinder) {
        val service= (obj as ChatService.LocalBinder).service
        chatService= service
        chatService!!.listeners.add(this)
        setChatRoom(service.chatClient)
        updateButtons()
        refreshUserList()
    }
    override fun onServiceDisconnected(className: ComponentName) {
        if (chatService!= null) {
            chatService!!.listeners.remove(this)
            chatService= null
        }
    }
    override fun onStart() {
        super.onStart()
        bindService(Intent(this, ChatService::class.java), this, Context.BIND_AUTO_CREATE)
        updateButtons()
        refreshUserList()
    }
    override fun onStop() {
        // The listener is removed before unbinding so the service stops calling a stopped screen.
        // The binding made in onStart is released even if the service never connected.
        chatService?.listeners?.remove(this)
        unbindService(this)
        chatService= null
        super.onStop()
    }
    override fun onJoinedRoom() {
        playSound(R.raw.chat_welcome)
        updateButtons()
        refreshUserList()
    }
    override fun onUserJoined(user: TeamTalkSession.UserInfo) {
        refreshUserList()
        if (preferences.getBoolean("announceComeAndGo", true)) {
            announce(userListView, user.getDisplayName()+" has entered the chat room.")
        }
    }
    override fun onUserUpdated(user: TeamTalkSession.UserInfo) {
        refreshUserList()
    }
    override fun onUserStartedTalking(user: TeamTalkSession.UserInfo) {
        // Talk state is only shown in half-duplex rooms, so start and stop events redraw the list,
        // and play the stop sound, only there.
        if (!chatRoom!!.isFullDuplex()) refreshUserList()
    }
    override fun onUserStoppedTalking(user: TeamTalkSession.UserInfo) {
        if (!chatRoom!!.isFullDuplex()) {
            playSound(R.raw.chat_stop_talking)
            refreshUserList()
        }
    }
    override fun onUserLeft(user: TeamTalkSession.UserInfo) {
        refreshUserList()
        if (preferences.getBoolean("announceComeAndGo", true)) {
            announce(userListView, user.getDisplayName()+" has left the chat room.")
        }
    }
    /**
     * Closing the screen through finish also ends the session in the service. Destruction without
     * finish, such as when the system recreates the activity, leaves the room open.
     */
    override fun finish() {
        chatService?.leaveRoom()
        super.finish()
    }
    override fun onError(message: String) {
        AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, ConfirmDialogClickListener(this, 0))
            .show()
    }
    companion object {
        const val DEFAULT_FLAGS= 0
    }
}
