/*
 * A settings screen that binds notification preferences to rows: two switches for alert and
 * vibrate, two rows that open the system ringtone picker for incoming and outgoing sounds, and an
 * LED color row chosen from a dialog. onCreate loads the LED color arrays, wires every listener
 * and fills each subtitle from Preferences. Picker results come back through onActivityResult,
 * matched by request code, which stores the picked URI string and then refreshes that row's
 * subtitle. The LED names and values lists must be loaded before any subtitle or dialog reads
 * them.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.support.v7.app.AlertDialog
import android.view.View
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.Preferences
import im.grouvi.app.ui.extensions.SettingItemView

class SettingsAlertsSoundsActivity : ToolbarActivity(), View.OnClickListener {
    private lateinit var alertSwitch: SettingItemView
    private lateinit var vibrateSwitch: SettingItemView
    private lateinit var incomingRingtone: SettingItemView
    private lateinit var outgoingRingtone: SettingItemView
    private lateinit var ledColor: SettingItemView

    /**
     * The two lists are parallel, so the name at index i labels the value at index i; both the
     * dialog and setLedColorName rely on their order matching.
     */
    private lateinit var ledColorNames: List<String>
    private lateinit var ledColorValues: List<String>

    /**
     * Request codes that let onActivityResult tell the two picker results apart, so they must
     * differ.
     */
    internal val TONE_PICKER_INCOMING = 1
    internal val TONE_PICKER_OUTGOING = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_alerts_sounds)

        setToolbarTitle(R.string.settings_chat_settings_alerts_sounds_title)

        ledColorNames = App.context.resources.getStringArray(R.array.ledcolornames).toList()
        ledColorValues = App.context.resources.getStringArray(R.array.ledcolorvalues).toList()

        alertSwitch = findViewById(R.id.alert_switch)
        vibrateSwitch = findViewById(R.id.vibrate_switch)
        incomingRingtone = findViewById(R.id.incoming_ringtone)
        outgoingRingtone = findViewById(R.id.outgoing_ringtone)
        ledColor = findViewById(R.id.led_color)

        // A row tap goes through onClick, which toggles the switch; the checked-change listeners
        // below then write the preference, so both tap paths store the value in one place.
        alertSwitch.setOnClickListener(this)
        vibrateSwitch.setOnClickListener(this)

        // The saved state is applied before the checked-change listeners are attached, so setting
        // it here neither writes back to Preferences nor triggers the vibration.
        alertSwitch.setSwitchChecked(Preferences.isNotificationAlert)
        vibrateSwitch.setSwitchChecked(Preferences.isNotificationVibrate)

        alertSwitch.itemSwitch.setOnCheckedChangeListener { _, value -> Preferences.isNotificationAlert = value }

        // Only switching vibrate on gives 400 ms of vibration as feedback; switching it off is
        // silent.
        vibrateSwitch.itemSwitch.setOnCheckedChangeListener { _, value -> Preferences.isNotificationVibrate = value
            if (value) {
                (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(400)
            }
        }

        incomingRingtone.setOnClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            // The picker lists notification sounds and includes a default entry; a stored URI is
            // passed as the existing choice so it appears preselected, while null (silent) passes
            // nothing.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, App.s(R.string.settings_chat_settings_alerts_sounds_incoming_messages_sound_title))
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            val oldValue = Preferences.incomingMessageSound
            if (oldValue != null) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(oldValue))
            }
            startActivityForResult(intent, TONE_PICKER_INCOMING)
        }

        outgoingRingtone.setOnClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, App.s(R.string.settings_chat_settings_alerts_sounds_outgoing_messages_window_title))
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            val oldValue = Preferences.outgoingMessageSound
            if (oldValue != null) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(oldValue))
            }
            startActivityForResult(intent, TONE_PICKER_OUTGOING)
        }

        ledColor.setOnClickListener {
            showLedColorSelectDialog()
        }

        // Subtitles are filled from the stored values once the arrays and views are ready.
        setIncomingRingtoneName()
        setOutgoingRingtoneName()
        setLedColorName()
    }

    private fun showLedColorSelectDialog() {
        // indexOf gives -1 when the stored color is not among the values, and the dialog then
        // shows no item checked.
        val selectedIndex = ledColorValues.indexOf(Preferences.notificationLedColor)

        AlertDialog.Builder(this)
                .setTitle(R.string.settings_chat_settings_alerts_sounds_led_color_window_title)
                .setSingleChoiceItems(R.array.ledcolornames, selectedIndex, { _, newSelectedIndex ->
                    Preferences.notificationLedColor = ledColorValues[newSelectedIndex]
                })
                .setPositiveButton(R.string.alert_ok, { _, _ ->
                    setLedColorName()
                })
                .setNegativeButton(R.string.alert_cancel, null)
                .show()
    }

    private fun setIncomingRingtoneName() {
        incomingRingtone.setSubtitle(getRingtoneName(Preferences.incomingMessageSound))
    }

    private fun setOutgoingRingtoneName() {
        outgoingRingtone.setSubtitle(getRingtoneName(Preferences.outgoingMessageSound))
    }

    /**
     * A null URI string, or a sound that can't be opened, shows the silent label instead of a ringtone title.
     */
    private fun getRingtoneName(ringtoneUriString: String?) : String {
        if (ringtoneUriString != null) {
            val ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUriString))
            if (ringtone != null) return ringtone.getTitle(this)
        }
        return App.s(R.string.settings_chat_settings_alert_and_sounds_silent)
    }

    private fun setLedColorName() {
        // The stored value's position picks the label, e.g. a value at index 2 of ledColorValues
        // shows the name at index 2 of ledColorNames.
        val selectedIndex = ledColorValues.indexOf(Preferences.notificationLedColor)
        ledColor.setSubtitle(ledColorNames[selectedIndex])
    }

    /**
     * Only the two switch rows are routed here; the ringtone and LED rows have their own click
     * lambdas.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.alert_switch -> {
                alertSwitch.toggleSwitch()
            }
            R.id.vibrate_switch -> {
                vibrateSwitch.toggleSwitch()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled pickers leave the stored sound unchanged; a null picked URI is "Silent".
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TONE_PICKER_INCOMING) {
                // When the user picks the silent option the extra is null, so null is stored and
                // getRingtoneName later shows the silent label.
                val uri = data?.getParcelableExtra<Uri?>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                Preferences.incomingMessageSound = uri?.toString()
                setIncomingRingtoneName()
            } else if (requestCode == TONE_PICKER_OUTGOING) {
                val uri = data?.getParcelableExtra<Uri?>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                Preferences.outgoingMessageSound = uri?.toString()
                setOutgoingRingtoneName()
            }
        }
    }

    companion object {
        /**
         * Opens the screen with a plain intent that carries no extras; all state is read from
         * Preferences.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsAlertsSoundsActivity::class.java))
        }
    }
}
