/*
 * Keeps the port-forwarding tab's rows in step with per-client port events. Each callback first
 * ignores ports that ForwardedPortUtil.isNonUserTcpPort rejects. It then finds the matching row
 * with findForwardedPortUiDataForPort and copies the event's new value into that row's properties.
 * Rows are created only in portAdded and removed only in portRemoved, so every other callback does
 * nothing for a port that has no row. Log text comes from decodeString, which decodes each
 * companion entry once and keeps it.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to every row created in portAdded; state is the shared tab model that all
 * callbacks read and change.
 */
class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) : PerClientPortListener {
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    // A port reported while the tab state is saving gets no row, and nothing in this class adds it
    // later.
    if (state.isSaving) {
      return
    }

    // Repeated add events are ignored, whether the existing row matches by stored port or by
    // remote port number, so this path gives a port at most one row.
    if (findForwardedPortUiDataForPort(port) != null) {
      return
    }

    val uiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    state.addForwardedPort(uiData)
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val uiData = findForwardedPortUiDataForPort(port)
    // Removing a port that has no row only logs; it is not treated as an error.
    if (uiData == null) {
      logger.info(decodeString(-1832200689, -1832194452, -1832194256))
      return
    }

    state.removeForwardedPort(uiData)
  }


  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
    // A null name is written as an empty string, so this property never receives null here;
    // descriptions follow the same rule below.
    forwardedPortUiData.nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
    forwardedPortUiData.descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    // A null icon keeps the current icon instead of clearing it.
    if (newIcon == null) {
      return
    }

    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
    forwardedPortUiData.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
    // Unlike name and description, the tooltip may be set to null, which clears it.
    forwardedPortUiData.tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val uiData = findForwardedPortUiDataForPort(port)
    if (uiData == null) {
      logger.info(decodeString(-2039616951, -2039635115, -2039622793))
      return
    }

    // Nothing in this class sets the flag back to false; the reason replaces any tooltip, and a
    // null reason clears it.
    uiData.isReadOnlyProperty.set(true)
    uiData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val uiData = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL goes into the local port value, so for exposed ports that column shows the
    // URL instead of a number.
    uiData.localPortValueProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    // A port with no row is ignored without logging.
    findForwardedPortUiDataForPort(port)?.updateStateDependentData(newState)
  }

  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    // Per-client reversed is tested first, so a configuration that is also exposed is looked up in
    // reverseForwardPorts; all other ports use directForwardPorts.
    val uiCollection = when {
      port.configuration.isPerClientReversedForwardedPort -> state.reverseForwardPorts
      port.configuration.isExposedPort -> state.exposedPorts
      else -> state.directForwardPorts
    }

    // A row matches if its stored port equals the given one, or if it has no stored port and its
    // remote port text parses to targetPortNumber. For example, a row with no port and text "8080"
    // matches a port targeting 8080, while text "abc" parses to null and return@firstOrNull false
    // skips that row.
    val result = uiCollection.firstOrNull {
      it.forwardedPortProperty.value?.equals(port) == true ||
      it.forwardedPortProperty.value == null && (it.remotePortValueProperty.value.toIntOrNull() ?: return@firstOrNull false) == port.targetPortNumber
    }
    // Every lookup is logged, misses included, in which case both interpolated values print as
    // null.
    logger.info("${decodeString(-1472604726, -1472624865, -1472598791)}${result?.name}${decodeString(-1472604725, 1472598475, -1472598791)}${result?.forwardedPortProperty?.value}")
    return result
  }

  companion object {
    // Encoded log messages, split out of the packed sources when the class is loaded
    private val encodedStrings: Array<String?> = arrayOfNulls(13)

    // Decoded log messages, filled on first use
    private val decodedStrings: Array<String?> = arrayOfNulls(13)

    init {
      // Character i of a segment is XORed with key xor segmentMasks[i % 7], so index 9 uses
      // segmentMasks[2].
      val segmentMasks = intArrayOf(108, 21, 58, 122, 3, 75, 125)
      var count = 0
      var source = "}\u0004+k\u0012Zl}\u0001}\u0001}\u0001}\u0001}\u0001}!r\u00cd\u001a\u00d5\u0008\u00b1\u00fa\u0088\u00ea=-\u0018f\u00d4\u00c6\u00bc\u0089C}\u00b7\u00b3\u000c\u00c9#\u0003\u00d2\u00c7\u00dfP\u009d\u00b2#\u00a0/\u00bcV\u00c3\u00a63\u00df\u009dE\u0006\u0084\u00b0/\u00d52\u00b0`G\u00d8\u00a4\u00c4\u0088`\u00a4\u00f3\u00feb\u0011Y\u00f8\u00c4\u0081\u009cq\u009e\u00df\u00f0-\u000d\u0082\u00e0M\u00e8\u0088d\u0004\u00feZ"
      // Only the first segment has a fixed length; each later one takes its length from the
      // character just before it.
      var segmentLength = 8
      var key = 105
      var position = -1
      var lastSource = false
      while (true) {
        // Starting at -1, this increment lands on 0 for the first segment and steps past the
        // length character before every later one.
        position++
        val chars = source.substring(position, position + segmentLength).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor segmentMasks[i % 7])).toChar()
        }
        // count keeps rising across both sources, so the second source's entries follow the
        // first's in encodedStrings.
        encodedStrings[count++] = String(chars).intern()
        position += segmentLength
        if (position < source.length) {
          // Each following segment is prefixed by its length
          segmentLength = source[position].code
          continue
        }
        // lastSource makes the second source run exactly once before the loop ends.
        if (lastSource) {
          break
        }
        source = "<Ej*S\u001b-<Ej*S\u001b\u0001<\u000bk\u00bc\u000c\u008eW{@\u000c\u00d4\u00a3\u00d6\u0012\u00f1yk\u0091\u00dc\u00ee\u00f6\u001e`\u0000u\u0080\u001fk\u00c7\u000cd\u00ae"
        segmentLength = 13
        key = 40
        position = -1
        lastSource = true
      }
    }

    /**
     * Indexed by the low byte of a message's first encoded character; the value is subtracted from
     * both starting keys in decodeString.
     */
    private val decodeShifts = intArrayOf(
      113, 206, 36, 134, 7, 222, 196, 21, 89, 119, 176, 122, 60, 130, 22, 202,
      78, 4, 75, 133, 165, 157, 204, 72, 97, 154, 247, 105, 135, 209, 231, 252,
      207, 114, 76, 244, 235, 90, 234, 205, 53, 236, 249, 107, 77, 224, 216, 125,
      142, 67, 237, 103, 70, 6, 138, 255, 48, 0, 182, 229, 129, 183, 49, 127,
      143, 239, 186, 131, 199, 190, 228, 147, 95, 69, 169, 30, 233, 1, 68, 111,
      56, 42, 45, 85, 179, 210, 203, 26, 9, 174, 99, 173, 108, 218, 41, 115,
      132, 19, 140, 178, 241, 253, 79, 23, 243, 38, 197, 104, 170, 20, 112, 14,
      57, 177, 109, 54, 64, 120, 172, 35, 167, 18, 211, 106, 81, 117, 15, 12,
      152, 240, 82, 137, 83, 27, 91, 195, 55, 149, 40, 223, 168, 52, 242, 251,
      5, 102, 163, 208, 144, 192, 16, 110, 3, 187, 100, 71, 171, 248, 98, 221,
      155, 66, 198, 148, 181, 80, 93, 230, 145, 175, 180, 116, 58, 156, 17, 246,
      121, 13, 213, 220, 194, 153, 162, 8, 2, 43, 59, 219, 96, 150, 84, 65,
      11, 74, 189, 46, 34, 124, 126, 214, 191, 185, 92, 118, 201, 10, 88, 146,
      232, 62, 166, 200, 217, 50, 24, 212, 238, 47, 139, 37, 215, 28, 136, 151,
      94, 25, 250, 254, 39, 73, 29, 188, 226, 184, 101, 51, 159, 63, 123, 87,
      31, 193, 128, 160, 32, 44, 245, 86, 164, 33, 141, 227, 158, 61, 225, 161
    )

    // Decodes the message selected by id and key once and caches the result
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must fall within the 13 array slots or the
      // lookups below throw.
      val index = (id xor key xor 0x3939) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = decodeShifts[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even key comes from the low byte of seed xor key and the odd key from the next byte,
        // each minus shift and wrapped into 0..255; a low byte of 10 with shift 20 gives -10, then
        // 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right 3 bits within a byte and XORed with the character just
            // decoded, so each even character depends on the one two places before it; a key of 1
            // becomes 32 before that XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            // Odd positions run their own chain, so even and odd characters are decoded
            // independently.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so later calls with the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * This is declared after the init block, so it is created after the encoded table is built.
     */
    private val logger = Logger.getInstance(PortForwardingTabStateUpdater.Companion::class.java)
  }
}
