/*
 * Shows an alert dialog for one Wi-Fi network and applies the chosen action through WifiManager.
 * onCreateDialog reads the ssid, ssid_type, security_type and network_id arguments and picks the
 * buttons from ssid_type. For a new keyed network, onStart then disables Connect until
 * onTextChanged sees a long enough key. A button press builds a result Bundle: Forget goes through
 * buildForgetResult to the listener's dispatchHide, and Connect or Disconnect goes through
 * buildConnectResult to dispatchShow. setListener must be called before a press, or the result is
 * dropped.
 */
package com.mellaren.wificls.channel

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import com.mellaren.wificls.R
import com.mellaren.wificls.activities.ActionListener

/**
 * Acts as its own listener for the dialog buttons, the key field's text changes and the show-key
 * toggle, so all user input arrives in this class.
 */
class WifiConfigDialog : DialogFragment(), DialogInterface.OnClickListener, TextWatcher, View.OnClickListener {

    /**
     * Set only when ssid_type is 4 and security_type is not 0. In any other case, reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var pskView: EditText
    private lateinit var checkedPsk: CheckedTextView
    private var listener: ActionListener? = null
    private var ssid: String? = null
    /**
     * Chooses the buttons: 1 offers Disconnect and Forget, 2 offers Connect and Forget, 3 offers
     * Forget only, and 4 adds a new network with Connect. A missing argument gives 0, which adds
     * no buttons.
     */
    private var ssidType: Int? = null
    private var securityType: Int? = null
    /**
     * Defaults to -1 when the argument is absent, and stays null only when the fragment has no
     * arguments at all.
     */
    private var networkId: Int? = null
    private lateinit var wm: WifiManager
    /**
     * Assigned in onStart, and only in the same case as pskView.
     */
    private lateinit var positiveButton: Button

    /**
     * Builds an open network: key management NONE and an empty auth-algorithm set, so no key is
     * stored. The SSID is wrapped in double quotes, as WifiConfiguration expects for a text name.
     */
    private fun setupOpenNetwork(configuration: WifiConfiguration, ssid: String?) {
        configuration.SSID = String.format("\"%s\"", ssid)
        configuration.status = WifiConfiguration.Status.ENABLED
        configuration.priority = 40
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        configuration.allowedAuthAlgorithms.clear()
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
    }

    /**
     * Uses key management NONE with OPEN and SHARED authentication, so WEP rests only on the key
     * in slot 0.
     */
    private fun setupWepNetwork(configuration: WifiConfiguration, ssid: String?, psk: String) {
        configuration.SSID = String.format("\"%s\"", ssid)
        configuration.status = WifiConfiguration.Status.ENABLED
        configuration.priority = 40
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        // An all-hex key of 10 or 26 digits is stored unquoted so it is read as raw hex, and
        // anything else, a 5 or 13 character text key too, is quoted as an ASCII key.
        if ((psk.length == 10 || psk.length == 26) && psk.matches("^[0-9a-fA-F]+$".toRegex())) // result is a hex string
            configuration.wepKeys[0] = psk
        else // result is a string
            configuration.wepKeys[0] = "\"" + psk + "\""
        // Transmits with the key just stored in slot 0.
        configuration.wepTxKeyIndex = 0
    }

    /**
     * Unlike WEP, the passphrase is always quoted and so is taken as ASCII. For example, secret12
     * is stored as "secret12" with its quotes.
     */
    private fun setupWpaNetwork(configuration: WifiConfiguration, ssid: String?, psk: String) {
        configuration.SSID = String.format("\"%s\"", ssid)
        configuration.status = WifiConfiguration.Status.ENABLED
        configuration.priority = 40
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        configuration.preSharedKey = "\"" + psk + "\""
    }

    /**
     * Only for types 1 to 3: disable, then remove, then save. Each step runs only if the one
     * before it returned true. The bundle still reports event 0 with the SSID even if a step fails
     * or networkId is null. Any other type returns an empty bundle.
     */
    private fun buildForgetResult(): Bundle {
        val result = Bundle()
        if (ssidType == 1
                || ssidType == 2
                || ssidType == 3) {
            networkId?.let {
                if (wm.disableNetwork(it)) {
                    if (wm.removeNetwork(it)) {
                        wm.saveConfiguration()
                    }
                }
            }
            // network event 0: network forgotten
            result.putInt("network_event", 0)
            result.putString("ssid", ssid)
        }
        return result
    }

    // network events: 1 connected, 2 disconnected, 3 failure
    private fun buildConnectResult(): Bundle {
        val result = Bundle()
        // Every outcome carries the SSID, failure (3) too: ChannelFragment forwards only events with one.
        result.putString("ssid", ssid)
        // Type 1 is the network offered Disconnect, so the positive button disconnects it and
        // disables it.
        if (ssidType == 1) {
            networkId?.let {
                // disableNetwork runs only if disconnect succeeded. A null networkId leaves the
                // bundle with the SSID alone and no event.
                if (wm.disconnect() && wm.disableNetwork(it)) {
                    result.putInt("network_event", 2)
                    result.putString("ssid", ssid)
                } else
                    result.putInt("network_event", 3)
            }
        } else if (ssidType == 2) {
            networkId?.let {
                // Passing true to enableNetwork disables the other saved networks, and reconnect
                // then joins this one.
                if (wm.enableNetwork(it, true) && wm.reconnect()) {
                    result.putInt("network_event", 1)
                    result.putString("ssid", ssid)
                } else
                    result.putInt("network_event", 3)
            }
        } else if (ssidType == 4) {
            val configuration = WifiConfiguration()
            // security type: 0 open, 1 WEP, 2 WPA
            when (securityType) {
                0 -> setupOpenNetwork(configuration, ssid)
                // pskView exists here because onCreateDialog inflates it for type 4 whenever
                // security_type is not 0.
                1 -> setupWepNetwork(configuration, ssid, pskView.editableText.toString())
                2 -> setupWpaNetwork(configuration, ssid, pskView.editableText.toString())
            }
            val id = wm.addNetwork(configuration)
            // addNetwork returns -1 on failure, which is reported as failure (3).
            if (id != -1) {
                if (wm.enableNetwork(id, true) && wm.reconnect()) {
                    result.putInt("network_event", 1)
                    result.putString("ssid", ssid)
                } else
                    result.putInt("network_event", 3)
            } else
                result.putInt("network_event", 3)
        }
        return result
    }

    private fun handleCancel() {

    }

    /**
     * Any button press before this call sends no result, because onClick uses listener?.also.
     */
    fun setListener(mListener: ActionListener) {
        listener = mListener
    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * activity!! throws if the fragment is not attached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act: Context = activity!!
        val builder = AlertDialog.Builder(act)
        val args = arguments
        wm = act.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        ssid = args?.getString("ssid")
        ssidType = args?.getInt("ssid_type", 0)
        securityType = args?.getInt("security_type", -1)
        networkId = args?.getInt("network_id", -1)
        // Quotes are stripped for display only, so an SSID of "Home" with quotes shows as Home,
        // and a null SSID leaves the title empty.
        builder.setTitle(ssid?.replace("\"", "") ?: "")
        when (ssidType) {
            1 -> {
                builder.setNeutralButton(R.string.forget, this)
                builder.setPositiveButton(R.string.disconnect, this)
                builder.setNegativeButton(getString(R.string.cancel), this)
            }
            2 -> {
                builder.setPositiveButton(R.string.connect, this)
                builder.setNeutralButton(R.string.forget, this)
                builder.setNegativeButton(getString(R.string.cancel), this)
            }
            3 -> {
                builder.setMessage(R.string.sav_net_off)
                builder.setNeutralButton(R.string.forget, this)
                builder.setNegativeButton(getString(R.string.cancel), this)
            }
            4 -> {
                // a key is needed unless the network is open
                if (securityType != 0) {
                    // Inflated with no parent, because the AlertDialog supplies the container
                    // through setView.
                    @SuppressLint("InflateParams")
                    val configDlgView = View.inflate(act, R.layout.channel_dlg_frag, null)
                    pskView = configDlgView.findViewById<View>(R.id.et_psk) as EditText
                    checkedPsk = configDlgView.findViewById<View>(R.id.checked_psk) as CheckedTextView
                    builder.setView(configDlgView)
                }
                builder.setPositiveButton(R.string.connect, this)
                builder.setNegativeButton(getString(R.string.cancel), this)
            }
        }
        return builder.create()
    }

    /**
     * AlertDialog creates its buttons only once it is shown, so the positive button can be fetched
     * here but not in onCreateDialog.
     */
    override fun onStart() {
        super.onStart()
        if (ssidType == 4) {
            if (securityType != 0) {
                positiveButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                // The key field starts empty, so Connect starts disabled until onTextChanged sees
                // a long enough key.
                positiveButton.isEnabled = false
                // The key starts masked, to match the toggle starting unchecked.
                pskView.transformationMethod = PasswordTransformationMethod()
                pskView.addTextChangedListener(this)
                checkedPsk.isChecked = false
                checkedPsk.setOnClickListener(this)
            }
        }
    }

    /**
     * AlertDialog closes itself after any of these buttons, so each result is handed on as the
     * dialog goes away. The fragment tag lets the listener tell which dialog sent it.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEUTRAL -> {                                              // Forget
                listener?.also {
                    val result = buildForgetResult()
                    it.dispatchHide(tag, result)
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> {                                             // Cancel
                handleCancel()
            }
            DialogInterface.BUTTON_POSITIVE -> {                                             // Connect
                listener?.also {
                    val result = buildConnectResult()
                    it.dispatchShow(tag, result)
                }
            }
        }
    }

    /**
     * Flips the toggle and the masking together. Checked shows the key in plain text through a
     * null transformation, and unchecked masks it again.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.checked_psk) {
            if (checkedPsk.isChecked) {
                checkedPsk.isChecked = false
                pskView.transformationMethod = PasswordTransformationMethod()
            } else {
                checkedPsk.isChecked = true
                pskView.transformationMethod = null
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Reads the whole field instead of s. For example, a WEP key abcde has 5 characters and
        // enables Connect.
        val psk: String = pskView.text.toString()
        // Connect stays disabled below 8 characters for a WPA key, e.g. a 7-character key, and
        // below 5 for a WEP key (security type 1), whose shortest key is 5 characters.
        positiveButton.isEnabled = psk.length >= if (securityType == 1) 5 else 8
    }

    /**
     * Dismisses the fragment whenever its view is destroyed, so the dialog is closed rather than
     * kept once its view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dismiss()
    }
}
