/*
 * Stateless helpers for IPv4 address and netmask arithmetic, for reading the device's own MAC and
 * neighbours' MACs from the system, for vendor and device-name lookups through content providers,
 * and for mapping Wi-Fi centre frequencies to channels. The channel functions rely on
 * frequencyIndex, which init fills from CHANNEL_TABLE. The address helpers work together: ipToLong
 * or toBigEndian yield a 32-bit address as a Long, clearLowBits masks it down to a network, and
 * formatIpAddress prints it back as dotted decimal.
 */
package com.mellaren.wificls

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.net.wifi.WifiInfo
import android.os.Build
import android.util.Log

import com.mellaren.wificls.discovery.DiscoveryProvider
import com.mellaren.wificls.discovery.NicProvider

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.nio.ByteOrder
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

object WifiUtils2 {

    // channel, lower edge, centre and upper edge frequency in MHz
    private val CHANNEL_TABLE = arrayOf(
            intArrayOf(0, 0, 0, 0),
            intArrayOf(1, 2401, 2412, 2423),
            intArrayOf(2, 2406, 2417, 2428),
            intArrayOf(3, 2411, 2422, 2433),
            intArrayOf(4, 2416, 2427, 2438),
            intArrayOf(5, 2421, 2432, 2443),
            intArrayOf(6, 2426, 2437, 2448),
            intArrayOf(7, 2431, 2442, 2453),
            intArrayOf(8, 2436, 2447, 2458),
            intArrayOf(9, 2441, 2452, 2463),
            intArrayOf(10, 2446, 2457, 2468),
            intArrayOf(11, 2451, 2462, 2473),
            intArrayOf(12, 2456, 2467, 2478),
            intArrayOf(13, 2461, 2472, 2483),
            intArrayOf(14, 2473, 2484, 2495),
            intArrayOf(36, 5170, 5180, 5190),
            intArrayOf(40, 5190, 5200, 5210),
            intArrayOf(44, 5210, 5220, 5230),
            intArrayOf(48, 5230, 5240, 5250),
            intArrayOf(52, 5250, 5260, 5270),
            intArrayOf(56, 5270, 5280, 5290),
            intArrayOf(60, 5290, 5300, 5310),
            intArrayOf(64, 5310, 5320, 5330),
            intArrayOf(100, 5490, 5500, 5510),
            intArrayOf(104, 5510, 5520, 5530),
            intArrayOf(108, 5530, 5540, 5550),
            intArrayOf(112, 5550, 5560, 5570),
            intArrayOf(116, 5570, 5580, 5590),
            intArrayOf(120, 5590, 5600, 5610),
            intArrayOf(124, 5610, 5620, 5630),
            intArrayOf(128, 5630, 5640, 5650),
            intArrayOf(132, 5650, 5660, 5670),
            intArrayOf(136, 5670, 5680, 5690),
            intArrayOf(140, 5690, 5700, 5710),
            intArrayOf(149, 5735, 5745, 5755),
            intArrayOf(153, 5755, 5765, 5775),
            intArrayOf(157, 5775, 5785, 5795),
            intArrayOf(161, 5795, 5805, 5815),
            intArrayOf(165, 5815, 5825, 5835)
    )

    // centre frequency -> row in CHANNEL_TABLE
    private val frequencyIndex = HashMap<Int, Int>()

    /**
     * Each row's centre frequency (column 2) becomes a key, so lookups only succeed for exact
     * centre frequencies; row 0 maps frequency 0 to channel 0.
     */
    init {
        frequencyIndex.clear()
        for (row in 0 until CHANNEL_TABLE.size) {
            frequencyIndex[CHANNEL_TABLE[row][2]] = row
        }
    }

    fun ipToLong(ip_addr: String): Long {

        val (p1, p2, p3, p4) = ip_addr.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        return (p1.toLong() shl 24) + (p2.toLong() shl 16) + (p3.toLong() shl 8) + (p4.toLong() shl 0)
    }

    // counts the leading set bits of a netmask octet
    private fun bitLength(value: Int): Int {
        var v = value
        var bits = 0
        // Values above one octet count as 0 bits. The loop shifts left until the low eight bits
        // are all zero, so 0xFF gives 8 and 0xF0 (240) gives 4.
        if (v > 0xFF) return 0
        while (v and 0xFF != 0) {
            bits++
            v = v shl 1
            v = v and 0xFF
        }
        return bits
    }

    /**
     * On little-endian hardware the bytes are reversed, so 0x0A01A8C0 becomes 0xC0A8010A. The
     * sign-extended Long may be negative, which formatIpAddress handles because it masks each
     * octet.
     */
    fun toBigEndian(x: Int): Long = if (ByteOrder.nativeOrder() === ByteOrder.LITTLE_ENDIAN) Integer.reverseBytes(x).toLong() else x.toLong()

    /**
     * Shifting right and then left zeroes the low bits; for example, 3232235786 with 8 gives
     * 3232235776, which prints as 192.168.1.0.
     */
    fun clearLowBits(x: Long, howMany: Int): Long = x shr howMany shl howMany

    fun formatIpAddress(x: Long): String = String.format(Locale.US, "%d.%d.%d.%d",
            x shr 24 and 0xFF, x shr 16 and 0xFF, x shr 8 and 0xFF, x and 0xFF)

    @SuppressLint("HardwareIds")
    fun getMacAddress(wifiInfo: WifiInfo): String {
        // Before Android M the address comes straight from WifiInfo; from M on it is read from the
        // network interface named wlan0, matched in any case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return wifiInfo.macAddress
        }
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue

                // An interface with no hardware address ends the search with an empty string.
                val macBytes = nif.hardwareAddress ?: return ""

                val macText = StringBuilder()
                for (b in macBytes) {
                    // Each byte is written as two hex digits plus a colon, and the trailing colon
                    // is removed below.
                    macText.append(String.format("%02x:", b))
                }

                if (macText.isNotEmpty()) {
                    macText.deleteCharAt(macText.length - 1)
                }
                return macText.toString()
            }
        } catch (ex: Exception) {
        }

        // This fixed value is returned when no wlan0 interface is found or when enumerating the
        // interfaces throws.
        return "02:00:00:00:00:00"
    }

    /** The ARP table file: /proc/net/arp, or the file that the system property wificls.arp.file names. */
    val arpTable: String
        get() = System.getProperty("wificls.arp.file", "/proc/net/arp")

    fun getMacForIp(ip: String): String {
        var mac = ""
        var bReader: BufferedReader? = null
        try {
            // Matches ARP table lines whose type and flags columns read 0x1 and 0x2 and whose
            // device name begins with wlan; group 1 is the IP address and group 2 is the MAC.
            val re = Pattern.compile("([.:0-9]+)\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+wlan.*")
            bReader = BufferedReader(FileReader(arpTable))
            while (true) {
                val line = bReader.readLine() ?: break
                val m = re.matcher(line)
                if (m.find()) {
                    val address = m.group(1)
                    // Only the first line with an exactly equal address is used; if no line
                    // matches, the result stays empty.
                    if (address == ip) {
                        mac = m.group(2)
                        break
                    }
                }
            }
        } catch (e: IOException) {
            // A missing or unreadable ARP file yields an empty string, and the finally block still
            // closes the reader.
            return ""
        } finally {
            try {
                bReader?.close()
            } catch (e: IOException) {
                Log.e("ml_tag", e.message.toString())
            }

        }
        return mac
    }

    fun netmaskToPrefix(netmask: String): Int {
        // Anything not shaped like four groups of one to three digits, separated by '.', ':' or
        // '-', falls back to prefix 24.
        if (!Regex("^(([0-9]{1,3}[\\.:-]){3})([0-9]{1,3})$").containsMatchIn(netmask))
            return 24

        var result = 24
        // These two masks give no usable prefix, so the prefix is taken from the output of the ip
        // command instead. The first line with an inet address/prefix followed later by wlan wins,
        // and 24 stays if no line matches or reading fails.
        if (netmask == "0.0.0.0" || netmask == "255.255.255.255") {
            var bReader: BufferedReader? = null
            try {
                val command = arrayOf("/system/bin/sh", "-c", "ip -f inet addr show")
                val process = ProcessBuilder(*command).start()
                val regex = Pattern.compile(".*inet [0-9.]+/([0-9]+).*wlan.*")
                val `is` = process.inputStream
                val isr = InputStreamReader(`is`)
                bReader = BufferedReader(isr)
                while (true) {
                    val line = bReader.readLine() ?: break
                    val matcher = regex.matcher(line)
                    if (matcher.matches()) {
                        val group = matcher.group(1)
                        result = Integer.parseInt(group)
                        break
                    }
                }
            } catch (e: IOException) {
                // keep the default prefix
            } finally {
                try {
                    bReader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        } else {
            val (p1, p2, p3, p4) = netmask.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            result = (bitLength(Integer.parseInt(p1)) +
                    bitLength(Integer.parseInt(p2)) +
                    bitLength(Integer.parseInt(p3)) +
                    bitLength(Integer.parseInt(p4)))
        }
        return result
    }

    fun lookupVendor(context: Context, macAddress: String): String {

        if (macAddress == "") return ""

        val projection = arrayOf("_id", "prefix", "vendor")
        val selectionArgs = arrayOf("")
        val selection = "prefix = ?"
        val sortOrder: String? = null

        var name = ""

        // The vendor key is the first six hex digits with colons removed, in upper case; for
        // example, "aa:bb:cc:11:22:33" gives "AABBCC".
        selectionArgs[0] = macAddress.replace(":", "").substring(0,6).toUpperCase(Locale.US)

        // Only the first matching row is read; a null cursor is logged and gives an empty string.
        context.contentResolver.query(NicProvider.companion.nicTableUri, projection, selection, selectionArgs, sortOrder)?.also {

            if (it.count >= 1 && it.moveToFirst()) {
                name = it.getString(it.getColumnIndex("vendor"))
            }
            it.close()
        } ?: run {
            Log.e("ml_tag", "SQL Error")
            return ""
        }

        if (name != "") {
            // Vendor names longer than two words are cut to the first two, so "Alpha Beta Gamma"
            // becomes "Alpha Beta"; any ",." sequence is then removed.
            val words = name.split("[\\s]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (words.size > 2) {
                name = words[0] + " " + words[1]
            }
            name = name.replace(",.", "")
        }

        return name
    }

    /**
     * Sets the name column of every DiscoveryProvider row whose mac equals macAddress; nothing
     * changes when no row matches.
     */
    fun updateDeviceName(context: Context, macAddress: String, name: String) {
        val selection = "mac=?"
        val selectionArgs = arrayOf(macAddress)
        val contentUri = DiscoveryProvider.contentUri
        val values = ContentValues()
        values.put("name", name)
        context.contentResolver.update(contentUri, values, selection, selectionArgs)
    }

    /**
     * Returns the stored name of the first row with this MAC, or an empty string for an empty MAC,
     * no matching row, or a null cursor.
     */
    fun getDeviceName(context: Context, macAddress: String): String {
        if (macAddress == "") return ""

        var name = ""

        val projection = arrayOf("name")
        val selection = "mac=?"
        val selectionArgs = arrayOf(macAddress)
        val sortOrder: String? = null
        context.contentResolver.query(DiscoveryProvider.contentUri, projection, selection, selectionArgs, sortOrder)?.also {

            if (it.count > 0 && it.moveToFirst())
                name = it.getString(it.getColumnIndex("name"))
            it.close()
        }
        return name
    }

    /**
     * Removes all DiscoveryProvider rows with this MAC.
     */
    fun deleteDevice(context: Context, macAddress: String) {
        val selection = "mac=?"
        val selectionArgs = arrayOf(macAddress)
        context.contentResolver.delete(DiscoveryProvider.contentUri, selection, selectionArgs)
    }

    fun isNear(channel1: Int, channel2: Int): Boolean {
        // True only within 4 channels: 1 vs 5 is near, 1 vs 6 is not.
        return channel1 > channel2 - 5 && channel1 < channel2 + 5
    }

    fun isSame(channel1: Int, channel2: Int): Boolean {
        return channel1 == channel2
    }

    /**
     * Gives the lower edge of the channel whose centre is freq; for example, 2437 gives 2426.
     * Unknown frequencies give 0, as they do in getLastFrequency and getChannel.
     */
    fun getFirstFrequency(freq: Int): Int {
        return frequencyIndex[freq]?.let { CHANNEL_TABLE[it][1] } ?: 0
    }

    fun getLastFrequency(freq: Int): Int {
        return frequencyIndex[freq]?.let { CHANNEL_TABLE[it][3] } ?: 0
    }

    /**
     * For example, 2437 gives channel 6 and 5180 gives channel 36.
     */
    fun getChannel(freq: Int): Int {
        return frequencyIndex[freq]?.let { CHANNEL_TABLE[it][0] } ?: 0
    }
}
