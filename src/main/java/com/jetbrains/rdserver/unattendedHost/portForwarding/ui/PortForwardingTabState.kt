/*
 * Holds the reactive UI state of the port-forwarding tab: three lists of forwarded ports, one per
 * port kind, plus properties for selection, saving, remote mode, unsaved changes and input errors.
 * Callers add or remove ports through methods that pick the list matching each port's runtime
 * type. Every change to those three lists rebuilds allForwardedPorts as reverse, then direct, then
 * exposed. Index-based removal treats that same order as one flat sequence. The companion object
 * builds the exception text for an unsupported port type from encoded string data.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(initial = false),
  val selectedPort: Property<ForwardedPortUiData?> = Property(initial = null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val isRemote: Property<Boolean> = Property(false),
  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(initial = false),
  var hasNoInputErrors: Property<Boolean> = Property(true),
) {
  /**
   * This order fixes both the order of allForwardedPorts and the flat indexing used by
   * removeForwardedPortAt.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> =
    listOf(reverseForwardPorts, directForwardPorts, exposedPorts)
  init {
    allListsForForwardedPorts.forEach { forwardedPortsList ->
      forwardedPortsList.advise(Lifetime.Eternal) {
        updateAllForwardedPortsList()
      }
    }
  }

  /**
   * Subtracts each list's size until the index falls inside a list. Example: reverse has 2 ports
   * and direct has 3; index 3 is not below 2 and becomes 1, which is below 3, so direct[1] is
   * removed. An index at or past the total size returns null and removes nothing.
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    var indexCopy = index
    allListsForForwardedPorts.forEach {
      if (indexCopy < it.size) {
        return it.removeAt(indexCopy)
      }
      indexCopy -= it.size
    }
    return null
  }
  fun addForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).add(portData)
  }
  /**
   * Each port is routed on its own, so each one causes a separate list change and a full rebuild
   * of the combined list.
   */
  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    portsData.forEach { portData ->
      addForwardedPort(portData)
    }
  }
  fun removeForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).remove(portData)
  }
  /**
   * Dispatches on runtime type. Any other ForwardedPortUiData subtype throws IllegalStateException
   * with the type's simple name appended, so adding or removing such a port fails.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
    return when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> throw IllegalStateException(decodeString(1781896650 - 37231, -1781896650 + 32810, 102540562306814L.toInt()) + portUiData::class.java.simpleName)
    }
  }
  /**
   * Clears and refills instead of updating in place, so observers of allForwardedPorts see a clear
   * followed by three bulk adds.
   */
  private fun updateAllForwardedPortsList() {
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  companion object {
    // Per-position masks used when unpacking the encoded string blocks
    private val chunkMask = intArrayOf(46, 127, 53, 104, 112, 81, 32)

    /**
     * decodeString looks up this table with the low byte of an encoded string's first character.
     */
    private val decodeTable = intArrayOf(223, 11, 232, 54, 116, 218, 243, 85, 248, 66, 15, 134, 162, 37, 154, 8, 246, 72, 229, 132, 252, 160, 199, 120, 90, 213, 166, 121, 103, 1, 238, 38, 61, 139, 89, 250, 96, 196, 35, 216, 241, 169, 14, 65, 156, 64, 4, 24, 34, 12, 191, 6, 107, 155, 101, 240, 91, 52, 206, 21, 137, 161, 212, 163, 44, 186, 150, 83, 18, 3, 71, 217, 39, 177, 110, 26, 136, 77, 201, 215, 88, 181, 159, 92, 25, 149, 82, 142, 205, 78, 124, 219, 131, 27, 182, 104, 237, 112, 239, 172, 145, 236, 20, 242, 47, 118, 2, 50, 40, 75, 123, 170, 193, 255, 28, 68, 211, 53, 194, 49, 230, 209, 254, 46, 9, 253, 19, 113, 57, 153, 122, 86, 183, 76, 31, 152, 99, 188, 225, 22, 235, 175, 51, 174, 176, 227, 7, 144, 135, 94, 190, 109, 102, 115, 97, 167, 58, 222, 197, 224, 119, 202, 45, 108, 192, 30, 143, 168, 43, 195, 233, 141, 69, 148, 29, 220, 251, 200, 140, 70, 111, 60, 87, 74, 203, 184, 221, 158, 63, 114, 173, 247, 126, 81, 56, 13, 5, 93, 178, 127, 62, 180, 80, 147, 226, 128, 32, 100, 187, 249, 10, 106, 23, 67, 179, 244, 36, 98, 245, 138, 210, 16, 95, 198, 105, 41, 130, 231, 42, 171, 0, 79, 189, 129, 125, 84, 73, 59, 228, 185, 204, 117, 133, 208, 234, 48, 157, 17, 164, 207, 214, 151, 165, 33, 146, 55)

    private val encodedStrings: Array<String?>
    /**
     * Cache parallel to encodedStrings. A slot is filled on first use and then reused.
     */
    private val decodedStrings = arrayOfNulls<String>(34)

    init {
      val strings = arrayOfNulls<String>(34)
      // Two blocks, each a sequence of length-prefixed encrypted chunks
      val count = readEncodedBlock("'v<ayX)'\u0001'\u0001'\u0001'\u0001'\u0001'\u0001'\u0001'\u0001'\u0001'\u0001'\u0001'\u0001'", 8, 113, strings, 0)
      readEncodedBlock("r~\u00d5z\u00fa8bE\u001b\u00ec\u0017B]\u0017\u000d\u00ec\u009d\u00a1s", 19, 85, strings, count)
      encodedStrings = strings
    }

    /**
     * Chunks are length-prefixed. The first chunk, of firstLength chars, starts at index 0, and
     * the char right after each chunk gives the next chunk's length. Example: firstLength 8 reads
     * data[0..8), data[8] holds the next length, and that chunk starts at 9. Returns the next free
     * slot, so the second block continues where the first ended.
     */
    private fun readEncodedBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        position++
        target[count++] = decryptChunk(data.substring(position, position + length), key)
        position += length
        if (position >= data.length) return count
        length = data[position].code
      }
    }

    /**
     * XORs each char with key combined with the mask at i mod 7. The do-while touches chars[0]
     * before checking the size, so an empty chunk throws.
     */
    private fun decryptChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var i = 0
      do {
        chars[i] = (chars[i].code xor (key xor chunkMask[i % 7])).toChar()
        i++
      } while (i < chars.size)
      return String(chars).intern()
    }

    /**
     * The slot is the low 16 bits of index xor seed xor a constant. Even and odd positions use
     * separate running keys. Each key starts from one byte of key xor seed minus a table value,
     * and after each char it is shifted, mixed with the decoded char and masked to 8 bits.
     */
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0xffff92a8.toInt()) and 0xffff

      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val t = decodeTable[chars[0].code and 0xff]
        val k = key xor seed

        // Adding 256 keeps a negative difference inside 0..255.
        var evenKey = ((k and 0xff) - t).let { if (it < 0) it + 256 else it }
        var oddKey = (((k ushr 8) and 0xff) - t).let { if (it < 0) it + 256 else it }

        for (i in 0..chars.lastIndex) {
          if (i % 2 == 0) {
            chars[i] = chars[i].code.xor(evenKey).toChar()
            evenKey = (evenKey.shl(5) or (evenKey.ushr(3))) xor chars[i].code and 0xff
          }
          else {
            chars[i] = chars[i].code.xor(oddKey).toChar()
            oddKey = (oddKey.shl(5) or (oddKey.ushr(3))) xor chars[i].code and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
