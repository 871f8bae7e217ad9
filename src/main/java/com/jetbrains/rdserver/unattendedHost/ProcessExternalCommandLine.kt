/*
 * Handles one dialog request: invoke compares the requested name with a few names kept encoded,
 * then edits settings on the default project, runs an action through the ShowDialogStarter, or
 * reports the name in an error dialog and returns exit code 1. When the companion initialises,
 * loadEncodedStrings unmasks the stored blobs into 17 entries; decodeString then decodes one entry
 * on first use and caches it, so later calls with the same arguments return the same interned
 * string without decoding again.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

internal class ProcessExternalCommandLine(private val requestedDialog: String?, private val starter: ShowDialogStarter) {
  suspend operator fun invoke(): CliResult {
    // Branches are tested top to bottom with equals; a null requestedDialog, from a command with
    // no name argument, matches none of them and ends in showError.
    return when (requestedDialog) {
      decodeString(275378070 - 4181, -275378070 - -2331, STRING_KEY.toInt()) -> {
        // getServiceAsync suspends until ProjectManager is available, which is why invoke is a
        // suspend function; settings are edited on the default project, not on any open one.
        val defaultProject = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
        val configurable = PluginManagerConfigurable()
        // editConfigurable shows a single page built from the plugin manager configurable.
        try {
          ShowSettingsUtil.getInstance()
            .editConfigurable(defaultProject, configurable)
        }
        finally {
          // Runs even when the editor throws, so the configurable's UI resources are released on
          // every path.
          configurable.disposeUIResources()
        }
        CliResult.OK
      }

      decodeString(275378070 - 4180, 275378070 - 16404, STRING_KEY.toInt()) -> {
        // The action id comes from the same decoder; invokeAction throws IllegalStateException if
        // no action has that id, and the CliResult.OK below is then never returned.
        starter.invokeAction(decodeString(275378070 - 4173, -275378070 - -16850, STRING_KEY.toInt()))
        CliResult.OK
      }

      decodeString(275378070 - 4179, 275378070 + 2066, STRING_KEY.toInt()) -> {
        starter.invokeAction(decodeString(275378070 - 4172, 275378070 - 23854, STRING_KEY.toInt()))
        CliResult.OK
      }

      decodeString(275378070 - 4178, -275378070 - -15389, STRING_KEY.toInt()) -> {
        starter.invokeAction(decodeString(275378070 - 4171, -275378070 - -15879, STRING_KEY.toInt()))
        CliResult.OK
      }

      decodeString(275378070 - 4182, 275378070 - 16913, STRING_KEY.toInt()) -> {
        val defaultProject = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
        // Spreads every configurable group of the default project into showSettingsDialog, so the
        // whole settings tree opens rather than one page.
        ShowSettingsUtil.getInstance().showSettingsDialog(defaultProject, *ShowSettingsUtilImpl.getConfigurableGroups(defaultProject, true))
        CliResult.OK
      }

      else -> showError()
    }
  }

  private fun showError(): CliResult {
    // Both the message key and the fallback text for a null name are decoded entries; the bundle
    // formats the requested name, or that fallback, into the message.
    val errorMessage = CodeWithMeUnattendedHostBundle.message(decodeString(275378070 - 4170, 275378070 - 620, STRING_KEY.toInt()), requestedDialog ?: decodeString(275378070 - 4169, -275378070 - -16030, STRING_KEY.toInt()))
    Messages.showErrorDialog(errorMessage, CommonBundle.message(decodeString(275378070 - 4168, 275378070 - 23873, STRING_KEY.toInt())))
    // The error dialog is shown before returning, and the caller gets exit code 1 together with
    // the same message.
    return CliResult(1, errorMessage)
  }

  private companion object {
    /**
     * Passed to every decodeString call; toInt keeps only its low 32 bits.
     */
    private const val STRING_KEY = 127341209996393L

    // per-position masks applied to every segment of the encoded string blobs
    private val segmentMasks: IntArray = intArrayOf(106, 110, 31, 125, 78, 85, 8)

    // key offsets selected by the low byte of an entry's first character
    private val firstCharKeys: IntArray = intArrayOf(
      83, 86, 252, 130, 209, 90, 233, 44, 85, 119, 129, 21, 51, 206, 146, 93,
      221, 3, 213, 149, 139, 165, 208, 33, 245, 215, 133, 99, 105, 214, 24, 224,
      186, 74, 127, 125, 128, 143, 134, 52, 63, 249, 193, 65, 40, 78, 30, 198,
      111, 161, 14, 27, 104, 158, 241, 53, 88, 177, 244, 42, 29, 212, 217, 238,
      191, 171, 192, 115, 58, 0, 157, 9, 132, 180, 148, 60, 25, 117, 54, 197,
      219, 41, 243, 43, 140, 110, 96, 230, 113, 190, 114, 234, 151, 167, 49, 15,
      17, 254, 250, 126, 223, 205, 116, 38, 26, 71, 211, 145, 8, 183, 64, 202,
      47, 80, 68, 163, 100, 159, 232, 216, 138, 168, 59, 108, 77, 50, 141, 175,
      150, 20, 239, 32, 22, 153, 247, 242, 164, 16, 36, 31, 2, 12, 162, 135,
      204, 1, 62, 246, 28, 136, 69, 131, 91, 92, 184, 201, 152, 203, 251, 182,
      39, 255, 229, 207, 7, 107, 227, 248, 35, 195, 106, 144, 48, 19, 109, 253,
      118, 6, 70, 178, 13, 174, 23, 121, 196, 5, 103, 57, 226, 101, 137, 181,
      179, 194, 73, 67, 37, 55, 160, 11, 56, 173, 200, 61, 10, 34, 97, 45,
      187, 188, 66, 169, 220, 81, 222, 95, 235, 120, 123, 189, 154, 237, 84, 94,
      156, 4, 87, 82, 18, 102, 228, 98, 75, 225, 46, 236, 166, 176, 112, 124,
      155, 199, 185, 231, 170, 142, 210, 89, 147, 172, 122, 218, 76, 79, 72, 240
    )

    /**
     * Must stay declared after segmentMasks: companion properties initialise in order, and
     * loadEncodedStrings already reads segmentMasks through unmaskSegment. Both arrays have 17
     * slots, so every index decodeString computes must fall in 0 to 16.
     */
    private val encodedStrings: Array<String?> = loadEncodedStrings()
    /**
     * Cache filled lazily by decodeString; a null slot means that entry has not been decoded yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls<String?>(17)

    // Each blob is a sequence of segments; a segment's length is stored in the character before it.
    private fun loadEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = "\u0019\u001c\u0022\u00b4@\u00c2\u00d0r\u0007\u00b6\u0005\u00b5\u00ac\u0093\u00b0\u00be\u0005\u008e\u0081\u009b\u00e1\u0012\u0007;0\u00b0\u0093\u001d\u009a\u00d1\u0011\u00b6\u00cb\u00eck\u00c6\u00e8\u00c7-`\u00fc\u007f\u00b2g\u0089\u0083N\u00e9\u0001\u000b\u0001\u000b\u0001\u000b\u0001\u000b\u0005\u00fc\u0082\u00f1\u0081_\u000e\u00de\u00d4\u00fd\u0016\u008aK\u00c3o\u00fa\u00c9N\u00b1\u0095\u00e5\u0015\u0024\u000fL\u00f7\u0008\u00b1\u008cT\u0008\u00a7o\u00a9\u00e0\u00ff\u001f\u0010\u00c3\u00acz\u007fE\u001ej\u00d3\u009f']\u00bb\u00c4 \u000b\u00e0\u000c\u000b\u00c5\u008c\u00b4\u00f7`\u00f6\u00126\u009b\u00ba\u008a\u00c1^\u001f\u00c6q\u00f6\u0097\u0007!\u0002\u009asp\u00a91\u000b4\u00cb`\u00db\u0004t\u00d7\u00ed\u0014\u0086F"
      var blobKey = 25
      var segmentLength = 8
      // Each pass first steps over one character, the length of the next segment; the first
      // segment has no length character before it, so position starts at -1 and its length is set
      // to 8. Trace: the first segment covers characters 0 to 7, character 8 holds the next
      // length, and the next segment starts at 9.
      var position = -1
      var onSecondBlob = false
      while (true) {
        position++
        strings[count++] = unmaskSegment(blob.substring(position, position + segmentLength), blobKey)
        position += segmentLength
        if (position < blob.length) {
          segmentLength = blob[position].code
          continue
        }
        // The end of the first blob switches to the second; only the end of the second returns.
        if (onSecondBlob) {
          return strings
        }
        // the remaining entries come from a second blob with its own key
        blob = "#'"
        // The second blob is a single segment of two characters, unmasked with its own key.
        blobKey = 49
        segmentLength = 2
        position = -1
        onSecondBlob = true
      }
    }

    /**
     * Masks character i with blobKey xor segmentMasks[i % 7], so the masks repeat every seven
     * characters: character 9 uses segmentMasks[2]. The do-while touches index 0 before testing,
     * so the segment must not be empty.
     */
    private fun unmaskSegment(segment: String, blobKey: Int): String {
      val chars = segment.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (blobKey xor segmentMasks[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      // Interning makes equal decoded texts share one String instance.
      return String(chars).intern()
    }

    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits survive, and the result must be a filled slot from 0 to 16; selector
      // and seed are fixed at each call site.
      val index: Int = (selector xor key xor 0xffff9329.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val charArray: CharArray = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character picks the shift, so firstCharKeys needs all
        // 256 entries.
        val shift: Int = firstCharKeys[charArray[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed xor key, minus the shift, wrapped into 0 to 255: a low byte of 10
        // with a shift of 30 gives -20, and adding 256 gives 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key comes the same way from bits 8 to 15 of seed xor key.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in charArray.indices) {
          val c = charArray[position]
          // Even and odd positions use separate running keys. After decoding a character, its key
          // is rotated right by 3 within 8 bits and xored with the decoded character, so each
          // character depends on all earlier ones at the same parity; a key of 1 rotates to 32
          // before the xor.
          if (position % 2 == 0) {
            charArray[position] = (c.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[position].code) and 0xff
          }
          else {
            charArray[position] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[position].code) and 0xff
          }
        }
        // Stored once per index; later calls skip decoding and return this instance.
        decodedStrings[index] = String(charArray).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
